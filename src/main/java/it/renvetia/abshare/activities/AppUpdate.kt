/*
 * Holds whether the update check has finished and its result.
 */
package it.renvetia.abshare.activities

data class AppUpdate(
    var checked: Boolean = false, var shouldUpdate: Boolean = false)
