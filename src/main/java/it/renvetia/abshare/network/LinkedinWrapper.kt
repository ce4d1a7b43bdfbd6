package it.renvetia.abshare.network

import it.renvetia.abshare.models.LinkedinPost

/**
 * Nests one LinkedinPost, defaulting to one built with its no-argument constructor.
 */
data class LinkedinWrapper (
    val linkedinPost: LinkedinPost = LinkedinPost()
)
