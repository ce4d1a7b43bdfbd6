/*
 * The request body for LinkedinService.shareContent, built from a user id, a Content and the
 * comment text.
 */
package it.renvetia.abshare.network

import it.renvetia.abshare.models.Content

class LinkedinPostV2 (
    userId:String,
    post: Content,
    comment: String,
    val content: LinkedinShareContent = LinkedinShareContent(post),
    val distribution: Distribution = Distribution(),
    val subject: String = "-SUBJECT-",
    val text: SimpleShareText = SimpleShareText(comment)
) {
    /**
     * Turns the raw user id into a person URN, so an id of abc gives urn:li:person:abc.
     */
    val owner = "urn:li:person:$userId"
}
