/*
 * Middle layer of UserInfoDataWrapper; user defaults to an all-null User.
 */
package it.renvetia.abshare.network

data class UserInfoWrapper(
    val user: User = User()
)
