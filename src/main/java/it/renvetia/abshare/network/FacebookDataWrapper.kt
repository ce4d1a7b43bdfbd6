/*
 * Response of sendPost, nesting a FacebookWrapper under data.
 */
package it.renvetia.abshare.network

data class FacebookDataWrapper(
    val data: FacebookWrapper = FacebookWrapper()
)
