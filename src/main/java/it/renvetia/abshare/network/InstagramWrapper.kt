/*
 * Wraps one InstagramPost, defaulting to a newly constructed Realm object.
 */
package it.renvetia.abshare.network

data class InstagramWrapper (
    val instagramPost: InstagramPost = InstagramPost()
)
