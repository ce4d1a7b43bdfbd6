/*
 * Nests a ContentListData under data, defaulting to an empty page.
 */
package it.renvetia.abshare.network

data class ContentListDataWrapper(
    val data: ContentListData = ContentListData()
)
