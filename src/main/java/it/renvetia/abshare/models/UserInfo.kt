/*
 * Holds the current, new and confirmed password for a change, each optional.
 */
package it.renvetia.abshare.models

class UserInfo(
        var current_password: String? = null,
        var password: String? = null,
        var password_confirmation: String? = null)
