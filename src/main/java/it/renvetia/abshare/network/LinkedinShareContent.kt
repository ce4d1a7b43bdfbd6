/*
 * Share content built from a Content, holding by default one entity wrapping that content.
 */
package it.renvetia.abshare.network

import it.renvetia.abshare.models.Content

class LinkedinShareContent(
    content: Content,
    val contentEntities:List<ContentEntities> = listOf(ContentEntities(content))
) {
    /**
     * A null ogTitle becomes an empty title.
     */
    val title = content.ogTitle ?: ""
}
