/*
 * Carries the username, activation key, phone and SMS code, each defaulting to empty.
 */
package it.renvetia.abshare.network

data class CheckSmsCodeRequest (
    val username: String = "",
    val activation_key: String = "",
    val phone: String = "",
    val sms_verification_code: String = ""
)
