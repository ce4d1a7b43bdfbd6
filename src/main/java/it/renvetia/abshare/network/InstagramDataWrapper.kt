/*
 * Nests an InstagramWrapper under data, defaulting to a fresh instance.
 */
package it.renvetia.abshare.network

data class InstagramDataWrapper(
    val data: InstagramWrapper = InstagramWrapper()
)
