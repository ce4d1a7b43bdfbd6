/*
 * The reply type of LinkedinPostsService.sendPost, nesting a LinkedinWrapper under data.
 */
package it.renvetia.abshare.network

data class LinkedinDataWrapper (
    val data: LinkedinWrapper = LinkedinWrapper()
)
