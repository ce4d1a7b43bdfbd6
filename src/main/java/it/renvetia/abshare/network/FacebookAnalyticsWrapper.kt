/*
 * Request body for sendAnalytics, holding a list of Facebook post analytics.
 */
package it.renvetia.abshare.network

import it.renvetia.abshare.models.FacebookPostAnalytics

data class FacebookAnalyticsWrapper (
    val fbPostsAnalytics: ArrayList<FacebookPostAnalytics> = ArrayList()
)
