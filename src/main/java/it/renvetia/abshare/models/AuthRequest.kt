/*
 * Login credentials for the password grant; grant_type defaults to "password".
 */
package it.renvetia.abshare.models

data class AuthRequest(
        val username: String,
        val password: String,
        val grant_type: String = "password"
)
