package it.renvetia.abshare

/**
 * Version string of the API, shared as a constant.
 */
const val API_VERSION = "v1"
