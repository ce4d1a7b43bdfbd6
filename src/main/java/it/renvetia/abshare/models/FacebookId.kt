/*
 * Holds one Facebook id; the two-argument form joins the user and post ids, so "12" and "34" give
 * "12_34".
 */
package it.renvetia.abshare.models

class FacebookId(val facebook_id: String) {
    constructor(userId: String, postId: String) : this(userId + "_" + postId)
}
