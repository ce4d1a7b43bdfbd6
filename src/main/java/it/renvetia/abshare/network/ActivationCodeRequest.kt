/*
 * Pairs a username with an activation key, both with empty defaults.
 */
package it.renvetia.abshare.network

data class ActivationCodeRequest(val username: String = "", val activation_key: String = "")
