/*
 * Holds one content record that is stored in Realm and also read from JSON with Jackson. Plain
 * fields map to JSON keys by name, and two flags are mapped to JSON keys that start with "is". The
 * two timestamps are converted to and from fixed-format strings. Related Facebook post ids and
 * attachments are kept as Realm lists.
 */
package it.renvetia.abshare.models

import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonProperty
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class Content : RealmObject() {

    @PrimaryKey
    var id: Int? = null

    var campaignId: Int? = null
    var companyId: Int? = null
    var message: String? = null
    var link: String? = null

    var complex: Boolean = true

    /**
     * The JSON key "isActive" is bound to this field. The annotation targets the backing field, so
     * Jackson uses that name instead of one derived from the property.
     */
    @field:JsonProperty("isActive")
    var active: Boolean = true

    var page: Long = 1

    /**
     * Dates use strings with millisecond precision and a literal trailing Z. They are parsed and
     * formatted in GMT, so that Z really does mean UTC.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", timezone = "GMT")
    var publishedTime: Date? = null
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", timezone = "GMT")
    var releaseTime: Date? = null

    var excerpt: String? = null
    var ogTitle: String? = null
    var ogDescription: String? = null
    var ogImage: String? = null

    var shares: Int? = null
    var sharesCount: Int? = null
    var likes: Int? = null
    var comments: Int? = null

    var surveyCollectorHash: String? = null
    var feedback: Int? = null

    /**
     * Both lists start empty rather than null, so code can iterate over them or add to them
     * straight away.
     */
    var sharesFacebookIds: RealmList<FacebookPostId> = RealmList()
    var attachments: RealmList<ContentAttachment> = RealmList()

    /**
     * The JSON key "isPrivate" is bound explicitly at the field level.
     */
    @field:JsonProperty("isPrivate")
    var isPrivate: Boolean = false

    var enableFacebook: Boolean = false
    var enableInstagram: Boolean = false
    var enableLinkedin: Boolean = false

}
