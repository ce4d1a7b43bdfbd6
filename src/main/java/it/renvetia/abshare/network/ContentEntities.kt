/*
 * Builds a location and one thumbnail from a Content, turning a null link into an empty string.
 */
package it.renvetia.abshare.network

import it.renvetia.abshare.models.Content

class ContentEntities(content: Content) {
    val entityLocation: String = content.link ?: ""
    val thumbnails: List<Thumbnail> = listOf(Thumbnail(content))
}
