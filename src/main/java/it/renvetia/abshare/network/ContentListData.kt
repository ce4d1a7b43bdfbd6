/*
 * One page of posts plus previous and next page numbers, both null by default.
 */
package it.renvetia.abshare.network

import it.renvetia.abshare.models.Content

data class ContentListData(
    val posts: ArrayList<Content> = ArrayList(),
    val prevPage: Long? = null,
    val nextPage: Long? = null
)
