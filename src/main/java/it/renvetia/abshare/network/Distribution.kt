/*
 * Has one field, linkedInDistributionTarget, whose Unit type admits only the Unit value.
 */
package it.renvetia.abshare.network

class Distribution(
    val linkedInDistributionTarget: Unit = Unit
)
