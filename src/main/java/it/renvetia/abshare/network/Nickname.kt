package it.renvetia.abshare.network

/**
 * Carries a single nickname string in the nickname field.
 */
data class Nickname(
    val nickname: String
)
