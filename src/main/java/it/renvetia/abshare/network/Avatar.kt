/*
 * Carries a single avatar number as a non-nullable Int with no default.
 */
package it.renvetia.abshare.network

data class Avatar(val avatar: Int )
