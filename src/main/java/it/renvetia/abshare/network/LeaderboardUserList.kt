/*
 * Holds the leaderboard users, defaulting to an empty list when none are given.
 */
package it.renvetia.abshare.network

import it.renvetia.abshare.models.LeaderboardUser

data class LeaderboardUserList (
    val users:List<LeaderboardUser> = emptyList()
)
