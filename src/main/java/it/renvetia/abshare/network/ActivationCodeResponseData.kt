/*
 * Holds the user returned for an activation code, defaulting to an empty user.
 */
package it.renvetia.abshare.network

data class ActivationCodeResponseData(
        val user: ActivationCodeResponseUser = ActivationCodeResponseUser()
)
