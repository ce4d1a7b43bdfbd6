/*
 * Body of sendSmsVerificationCode; every field defaults to an empty string.
 */
package it.renvetia.abshare.network

data class RequestSmsRequest (
        val username: String = "",
        val activation_key: String = "",
        val phone: String = ""
)
