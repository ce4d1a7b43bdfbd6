package it.renvetia.abshare.network

/**
 * Holds the id and activity from LinkedIn replies; both default to empty strings.
 */
data class LinkedinV2Id (
    val id: String = "",
    val activity: String = ""
)
