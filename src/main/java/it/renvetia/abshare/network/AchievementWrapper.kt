/*
 * Wraps an AchievementList under data, defaulting to an empty list.
 */
package it.renvetia.abshare.network

data class AchievementWrapper(
        val data : AchievementList  = AchievementList()
)
