/*
 * Wraps a Content and keeps its ogImage as resolvedUrl, or "" when null, fixed at construction.
 */
package it.renvetia.abshare.network

import it.renvetia.abshare.models.Content

class Thumbnail constructor(content: Content) {
    val resolvedUrl: String = content.ogImage ?: ""
}
