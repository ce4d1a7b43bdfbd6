/*
 * Request body for a password reset; serviceType defaults to "phone" when omitted.
 */
package it.renvetia.abshare.network

data class PasswordResetRequest(
    val username: String,
    val serviceType: String = "phone"
)
