/*
 * Nests the leaderboard user list under data, defaulting to an empty list.
 */
package it.renvetia.abshare.network

data class LeaderboardWrapper (
    val data: LeaderboardUserList = LeaderboardUserList()
)
