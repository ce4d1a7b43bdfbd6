/*
 * Holds fixed sample data for the mock view models: posts, public and private contents, a
 * leaderboard, one user's stats and achievements. Every list is built once, in declaration order,
 * when the object is first touched. Each getter then hands back that same instance, so edits to a
 * Content are seen by every later caller. Content and attachment ids come from MockGen's shared
 * counter, so they run on from whatever earlier code drew.
 */
package it.renvetia.abshare.mock

import io.realm.RealmList
import it.renvetia.abshare.models.Achievement
import it.renvetia.abshare.models.Content
import it.renvetia.abshare.models.ContentAttachment
import it.renvetia.abshare.models.LeaderboardUser
import it.renvetia.abshare.models.UserAnalytics
import it.renvetia.abshare.util.Avatars
import it.renvetia.abshare.util.Shared

object MockDataHolder {
    /**
     * 2 until 4 yields two posts; the lambda never uses the range value, only the count.
     */
    private val sharedPosts: List<Content> = (2 until 4).map {
        Content().apply {
            id = MockGen.nextId()
            message = MockGen.randomString()
            link = "https://www.androidpolice.com/2020/08/02/five-changes-we-would-make-to-the-oneplus-nord/"
            releaseTime = MockGen.randomDate()
            campaignId = MockGen.randomInt()
            companyId = MockGen.randomInt()
            shares = MockGen.randomInt()
            sharesCount = MockGen.randomInt()
            likes = MockGen.randomInt()
            comments = MockGen.randomInt()
            publishedTime = MockGen.randomDate()
            ogTitle = MockGen.randomString()
            ogDescription = MockGen.randomString()
            ogImage = MockGen.randomImageUrl()
            isPrivate = false
            feedback = 0
        }
    }
    private val publicContents: List<Content> = (1 until 5).map {
        Content().apply {
            id = MockGen.nextId()
            message = MockGen.randomString()
            link = "https://www.androidpolice.com/2020/08/02/five-changes-we-would-make-to-the-oneplus-nord/"
            releaseTime = MockGen.randomDate()
            campaignId = MockGen.randomInt()
            companyId = MockGen.randomInt()
            shares = MockGen.randomInt()
            sharesCount = MockGen.randomInt()
            likes = MockGen.randomInt()
            comments = MockGen.randomInt()
            publishedTime = MockGen.randomDate()
            ogTitle = MockGen.randomString()
            ogDescription = MockGen.randomString()
            ogImage = MockGen.randomImageUrl()
            isPrivate = false
            feedback = 0
        }
    }
    /**
     * Each private content draws two ids, its own and then its attachment's, so content ids step
     * by two: with the counter at 6, contents get 7, 9, 11, 13 and attachments 8, 10, 12, 14.
     */
    private val privateContents: List<Content> = (1 until 5).map {
        Content().apply {
            id = MockGen.nextId()
            message = MockGen.randomString()
            link = "https://www.androidpolice.com/2020/08/02/five-changes-we-would-make-to-the-oneplus-nord/"
            releaseTime = MockGen.randomDate()
            campaignId = MockGen.randomInt()
            companyId = MockGen.randomInt()
            shares = MockGen.randomInt()
            sharesCount = MockGen.randomInt()
            likes = MockGen.randomInt()
            comments = MockGen.randomInt()
            publishedTime = MockGen.randomDate()
            ogTitle = MockGen.randomString()
            ogDescription = MockGen.randomString()
            ogImage = MockGen.randomImageUrl()
            isPrivate = true
            feedback = 0

            val attachment = ContentAttachment().apply {
                id = MockGen.nextId()
                link = "https://www.w3.org/WAI/ER/tests/xhtml/testfiles/resources/pdf/dummy.pdf"
            }
            attachments = RealmList(attachment)
        }
    }
    /**
     * A new list over the same eight Content objects; shared posts are left out, so a lookup by id
     * here never finds them.
     */
    private val allContents = publicContents + privateContents
    /**
     * 0..100 gives 101 users. Nicknames count from 1 and are set before sorting, so they do not
     * follow list position; ranking counts from 0 in score order.
     */
    private val leaderboardUsers = (0..100).mapIndexed {
        i, _ ->
        LeaderboardUser().apply {
            nickname = "User ${i + 1}"
            // Scores fall in 0..999 because the upper bound of randomInt is exclusive; the
            // descending sort is stable, so tied users keep their nickname order.
            score = MockGen.randomInt(0, 1000)
            avatar = Avatars.values()[MockGen.randomInt(0, Avatars.values().size - 1)].serverId
        }
    }.sortedByDescending { it.score }.onEachIndexed { i, user -> user.ranking = i }
    /**
     * Fixed counters for the current user; the nickname is read once from Shared when the object
     * initialises and is not refreshed afterwards.
     */
    private val userStats = UserAnalytics().apply {
        userId = 0
        likes = 10
        comments = 20
        shares = 30
        nickname = Shared.get(null).lastUser
        ranking = 1
        avatar = Avatars.AVATAR_0.serverId
        engagement_index = 0
    }
    /**
     * Eleven achievements whose ids are the range values 0..10 rather than counter ids, so
     * building them does not advance MockGen.
     */
    private val achievements = (0..10).map {
        Achievement().apply {
            id = it
            title = "Achievement $it"
            description = "Achievement description $it"
            image = "https://cdn.iconscout.com/icon/premium/png-256-thumb/hexagon-37-632342.png"
        }
    }

    /**
     * Getters return the stored read-only lists, never copies, so repeated calls yield identical
     * objects.
     */
    fun getSharedPosts() = sharedPosts
    fun getPublicContents() = publicContents
    fun getPrivateContents() = privateContents
    fun getAllContents() = allContents
    fun getLeaderboardUsers() = leaderboardUsers
    fun getUserStats() = userStats
    fun getAchievements() = achievements
}
