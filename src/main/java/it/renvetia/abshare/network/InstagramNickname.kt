/*
 * Carries one Instagram nickname string in the field named instagram_nick.
 */
package it.renvetia.abshare.network

data class InstagramNickname (
    val instagram_nick: String
)
