/*
 * Bundles the username, activation key, phone, SMS code and password for user activation, each
 * with an empty default.
 */
package it.renvetia.abshare.network

data class ActivateUserRequest(
        val username: String = "",
        val activation_key: String = "",
        val phone: String = "",
        val sms_verification_code: String = "",
        val password: String = ""
)
