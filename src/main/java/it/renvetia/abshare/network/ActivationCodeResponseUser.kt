/*
 * Holds a user's id, name and surname, each with an empty default.
 */
package it.renvetia.abshare.network

data class ActivationCodeResponseUser(
        val id: String = "",
        val name: String = "",
        val surname: String = ""
)
