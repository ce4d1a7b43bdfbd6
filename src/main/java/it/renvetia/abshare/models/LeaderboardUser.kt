/*
 * Holds one leaderboard entry stored in Realm, which Jackson can also fill from JSON: user_id
 * feeds userId and engagement_index feeds score.
 */
package it.renvetia.abshare.models

import com.fasterxml.jackson.annotation.JsonProperty
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Every parameter has a default, so Kotlin also generates the no-argument constructor Realm
 * requires.
 */
open class LeaderboardUser(
        @PrimaryKey @field:JsonProperty("user_id") var userId:Int = -1,
        var nickname:String? = null,
        var companyId:Int = -1,
        @field:JsonProperty("engagement_index") var score:Int = 0,
        var ranking: Int? = null,
        var avatar:Int? = null
):RealmObject()
