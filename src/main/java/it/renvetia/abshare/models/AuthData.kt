/*
 * Holds the signed-in user's token, ids and profile. Jackson maps the snake_case JSON keys onto
 * these fields, and Realm stores the record keyed by username.
 */
package it.renvetia.abshare.models

import com.fasterxml.jackson.annotation.JsonProperty

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Prefix placed before the access token to build the value returned by token.
 */
private const val BEARER = "bearer "

open class AuthData : RealmObject() {
    @PrimaryKey
    var username: String? = null

    @JsonProperty("access_token")
    var accessToken: String? = null

    @JsonProperty("company_id")
    var companyId: Int? = null

    @JsonProperty("user_id")
    var userId: Int? = null

    /**
     * The engagement_index value from JSON is kept here under the name score.
     */
    @JsonProperty("engagement_index")
    var score: Int? = null

    @JsonProperty("instagram_nick")
    var instagramHandle: String? = null

    var nickname: String? = null
    var email: String? = null

    var avatar: Int? = null
    var ranking: Int? = null

    /**
     * Starts as true, so a record is treated as new until a false value is assigned.
     */
    @JsonProperty("is_new")
    var isNew: Boolean? = true

    /**
     * Shows only the identity and token fields; profile fields such as email, nickname and score
     * are left out.
     */
    override fun toString(): String {
        return "username: $username, accessToken: $accessToken, userId: $userId, companyId: $companyId"
    }

    // Authorization header value, or null when there is no usable access token
    val token
        get() = accessToken?.takeIf { it.isNotBlank() }?.let { BEARER + it }
}
