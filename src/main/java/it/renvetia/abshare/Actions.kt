/*
 * Intent action strings; Init broadcasts the force-update action when the server reports a newer
 * version.
 */
package it.renvetia.abshare

const val ACTION_FORCE_UPDATE = "it.renvetia.abshare.ACTION_FORCE_UPDATE"
const val ACTION_GO_TO_BADGE = "it.renvetia.abshare.BADGE"
const val ACTION_GO_TO_PUBLIC_CONTENT = "it.renvetia.abshare.PUBLIC_CONTENT"
const val ACTION_GO_TO_PRIVATE_CONTENT = "it.renvetia.abshare.PRIVATE_CONTENT"
