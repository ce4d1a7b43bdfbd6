/*
 * Wraps a CampaignWrapper under data, defaulting to a fresh instance.
 */
package it.renvetia.abshare.network

data class CampaignDataWrapper(
        val data : CampaignWrapper = CampaignWrapper()
)
