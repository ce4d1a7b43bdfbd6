/*
 * Holds a list of achievements, empty when built without arguments.
 */
package it.renvetia.abshare.network

import it.renvetia.abshare.models.Achievement

data class AchievementList(
        val achievements: List<Achievement> = listOf()
)
