/*
 * Holds a list of campaigns, which is empty unless one is given.
 */
package it.renvetia.abshare.network

import it.renvetia.abshare.models.Campaign

data class CampaignWrapper (
    val campaigns: List<Campaign> = emptyList()
)
