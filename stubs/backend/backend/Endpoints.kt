// Stands in for the company's backend server: each endpoint of network/*Services.kt with its rules.
package backend

import it.renvetia.abshare.models.Company
import it.renvetia.abshare.models.FacebookPost
import it.renvetia.abshare.models.LeaderboardUser
import it.renvetia.abshare.models.LinkedinPost
import it.renvetia.abshare.network.AchievementList
import it.renvetia.abshare.network.AchievementWrapper
import it.renvetia.abshare.network.ActivationCodeResponse
import it.renvetia.abshare.network.ActivationCodeResponseData
import it.renvetia.abshare.network.ActivationCodeResponseUser
import it.renvetia.abshare.network.CampaignDataWrapper
import it.renvetia.abshare.network.CampaignWrapper
import it.renvetia.abshare.network.CompanyDataWrapper
import it.renvetia.abshare.network.CompanyWrapper
import it.renvetia.abshare.network.FacebookDataWrapper
import it.renvetia.abshare.network.FacebookWrapper
import it.renvetia.abshare.network.InstagramDataWrapper
import it.renvetia.abshare.network.InstagramPost
import it.renvetia.abshare.network.InstagramWrapper
import it.renvetia.abshare.network.LeaderboardUserList
import it.renvetia.abshare.network.LeaderboardWrapper
import it.renvetia.abshare.network.LinkedinDataWrapper
import it.renvetia.abshare.network.LinkedinWrapper
import it.renvetia.abshare.network.PublishedAppVersion
import it.renvetia.abshare.network.User
import it.renvetia.abshare.network.UserAnalyticsDataWrapper
import it.renvetia.abshare.network.UserInfoDataWrapper
import it.renvetia.abshare.network.UserInfoWrapper

private const val POST = "v1/companies/{company_id}/campaigns/{campaign_id}/posts/{id}"
private const val USER = "v1/companies/{company_id}/users/{id}"

internal fun StubBackend.endpoints() = listOf(
    // PublicServices, AuthServices
    Route("GET", "v1/published_version") { PublishedAppVersion(publishedVersion) },
    Route("POST", "oauth/token") {
        if (str("grant_type") != "password") fail(400)
        val user = findUser(str("username"))?.takeIf { it.password != null && it.password == str("password") } ?: fail(401)
        authData(user, newToken(user))
    },
    Route("GET", "oauth/token/info", auth = true) { mapOf("user_id" to me.id, "company_id" to me.companyId) },

    // RegistrationServices: activation code -> SMS code to the phone -> password
    Route("POST", "v1/checkactivationcode") {
        val user = activation(404)
        ActivationCodeResponse(ActivationCodeResponseData(ActivationCodeResponseUser(user.id.toString(), user.name, user.surname)))
    },
    Route("POST", "v1/sendsmsverificationcode") {
        val user = activation(400)
        user.phone = str("phone").ifBlank { fail(400) }
        user.smsCode = newCode(user.phone)
        null
    },
    Route("POST", "v1/checkusersmsverificationcode") { smsChecked(); null },
    Route("POST", "v1/activateuserbysms") {
        val user = smsChecked()
        user.password = str("password").takeIf { it.length >= 8 } ?: fail(400)
        user.isNew = false
        user.activationCode = null
        user.smsCode = null
        null
    },

    // UserServices: password reset
    Route("POST", "v1/passwordreset") {
        val user = findUser(str("username")) ?: fail(404)
        user.resetCode = newCode(user.phone)
        null
    },
    Route("POST", "v1/passwordupdate") {
        val user = findUser(form("username"))?.takeIf { it.resetCode != null && it.resetCode == form("secret") } ?: fail(401)
        user.password = form("password")?.takeIf { it.length >= 8 } ?: fail(400)
        user.resetCode = null
        null
    },

    // UserServices: posts, feedback, profile, stats
    Route("POST", "v1/userposts", auth = true) {
        company(q("company_id")?.toIntOrNull())
        val campaign = q("campaign_id")?.toIntOrNull()
        val posted = q("posted")?.toBoolean()
        page(visible(false).filter {
            (campaign == null || it.campaignId == campaign) && (posted == null || posted == shared(it).isNotEmpty())
        })
    },
    Route("POST", "v1/usernews", auth = true) { company(q("company_id")?.toIntOrNull()); page(visible(true)) },
    Route("POST", "$POST/feedback", auth = true) {
        val post = post()
        feedbacks[me.id to post.id!!] = int("feedback").takeIf { it in 0..5 } ?: fail(400)
        null
    },
    Route("POST", "$USER/setnickname", auth = true) { self().nickname = str("nickname").ifBlank { fail(400) }; null },
    Route("POST", "$USER/setavatar", auth = true) { self().avatar = int("avatar"); null },
    Route("POST", "$USER/setinstagram", auth = true) { self().instagramNick = str("instagram_nick").ifBlank { fail(400) }; null },
    Route("PATCH", USER, auth = true) {
        val user = self()
        val password = str("password")
        if (str("current_password") != user.password || password.length < 8 || password != str("password_confirmation")) fail(400)
        user.password = password
        UserInfoDataWrapper(UserInfoWrapper(User(user.id, user.nickname, user.avatar)))
    },
    Route("GET", "v1/companies/{company_id}/myanalytics", auth = true) { company(); UserAnalyticsDataWrapper(stats(me)) },
    Route("GET", "v1/companies/{company_id}/leaderboard", auth = true) {
        company()
        LeaderboardWrapper(LeaderboardUserList(ranked(me.companyId).map {
            LeaderboardUser(it.userId, it.nickname, me.companyId, it.engagement_index, it.ranking, it.avatar)
        }))
    },
    Route("GET", "v1/companies/{company_id}/myachievements", auth = true) {
        company()
        val score = stats(me).engagement_index
        AchievementWrapper(AchievementList(achievements.filterValues { it <= score }.keys.toList()))
    },
    Route("POST", "v1/subscribenotifications", auth = true) {
        notificationTokens[me.id] = q("registration_id")?.ifBlank { null } ?: fail(400)
        null
    },

    // share records: FacebookPostsService, InstagramPostsService, LinkedinPostsService
    Route("POST", "$POST/facebook_posts", auth = true) {
        val s = share("facebook", str("facebook_id").ifBlank { fail(400) })
        FacebookDataWrapper(FacebookWrapper(FacebookPost().apply {
            id = s.id; postId = s.postId; userId = s.userId; facebookId = s.externalId; creationTime = iso(s.time)
        }))
    },
    Route("POST", "$POST/instagram_posts", auth = true) {
        val s = share("instagram", null)
        InstagramDataWrapper(InstagramWrapper(InstagramPost().apply {
            id = s.id; postId = s.postId; userId = s.userId; creationTime = iso(s.time)
        }))
    },
    Route("POST", "$POST/linkedin_posts", auth = true) {
        val s = share("linkedin", str("linkedin_id").ifBlank { fail(400) })
        LinkedinDataWrapper(LinkedinWrapper(LinkedinPost(s.externalId).apply {
            id = s.id; postId = s.postId; userId = s.userId; creationTime = iso(s.time)
        }))
    },
    // counts of the user's own Facebook shares only
    Route("POST", "v1/fbanalyticsupdate", auth = true) {
        body.path("fbPostsAnalytics").forEach { a ->
            val fbPostId = a.path("fbPostId").asText()
            if (shares.any { it.userId == me.id && it.network == "facebook" && it.externalId == fbPostId }) fbAnalytics[fbPostId] = a
        }
        null
    },
    Route("POST", "v1/fbdatacollector", auth = true) { fbData.add(body); null },

    // CompaniesServices, CampaignServices
    Route("POST", "v1/usercompanies", auth = true) {
        if (q("user_id") != me.id.toString()) fail(403)
        CompanyDataWrapper(CompanyWrapper(arrayListOf(Company(companyNames[me.companyId], me.companyId))))
    },
    Route("GET", "v1/companies/{company_id}/campaigns", auth = true) {
        company()
        CampaignDataWrapper(CampaignWrapper(campaigns.filter { it.companyId == me.companyId }))
    }
)
