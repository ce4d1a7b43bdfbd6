/*
 * Reply of getPublishedAppVersion; app_version is "0" when built without arguments.
 */
package it.renvetia.abshare.network

data class PublishedAppVersion(val app_version: String = "0")
