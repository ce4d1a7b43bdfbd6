/*
 * Holds one FacebookPost, a default-constructed one unless supplied.
 */
package it.renvetia.abshare.network

import it.renvetia.abshare.models.FacebookPost

data class FacebookWrapper(
    val facebookPost: FacebookPost = FacebookPost()
)
