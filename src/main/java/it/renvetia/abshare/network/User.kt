/*
 * User record nested in UserInfoWrapper; every field is nullable and defaults to null.
 */
package it.renvetia.abshare.network

data class User(
    val id: Int? = null,
    val nickname: String? = null,
    val avatar: Int? = null
)
