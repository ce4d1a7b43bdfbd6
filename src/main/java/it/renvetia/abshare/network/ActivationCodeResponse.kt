/*
 * Wraps the activation-code reply's data, defaulting to a fresh empty instance.
 */
package it.renvetia.abshare.network

data class ActivationCodeResponse (
        val data : ActivationCodeResponseData = ActivationCodeResponseData()
)
