/*
 * Plain, non-data holder for share text, with a fixed placeholder default.
 */
package it.renvetia.abshare.network

class SimpleShareText(
    val text: String = "Here's a text"
)
