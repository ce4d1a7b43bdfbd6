/*
 * Envelope returned by getMyStats; data defaults to a default-constructed UserAnalytics.
 */
package it.renvetia.abshare.network

import it.renvetia.abshare.models.UserAnalytics

data class UserAnalyticsDataWrapper(
    val data: UserAnalytics = UserAnalytics()
)
