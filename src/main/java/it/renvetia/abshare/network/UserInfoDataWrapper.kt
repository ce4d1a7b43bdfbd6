/*
 * Outer envelope returned by updateUserData, so the user sits at data.user.
 */
package it.renvetia.abshare.network

data class UserInfoDataWrapper(
    val data: UserInfoWrapper = UserInfoWrapper()
)
