// Stands in for the company's backend server: the REST API of network/*Services.kt, in memory, on a local MockWebServer.
package backend

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility
import com.fasterxml.jackson.annotation.PropertyAccessor
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.node.MissingNode
import it.renvetia.abshare.models.Achievement
import it.renvetia.abshare.models.AuthData
import it.renvetia.abshare.models.Campaign
import it.renvetia.abshare.models.Content
import it.renvetia.abshare.models.FacebookPostId
import it.renvetia.abshare.models.UserAnalytics
import it.renvetia.abshare.network.ContentListData
import it.renvetia.abshare.network.ContentListDataWrapper
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import kotlin.random.Random

const val PAGE_SIZE = 10

// JSON through the models' fields and their @JsonProperty names, as the app reads them
internal val mapper: ObjectMapper = ObjectMapper()
    .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
    .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)

internal fun iso(date: Date): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("GMT") }.format(date)

class Account(
    val id: Int, val username: String, var password: String?, val name: String, val surname: String, val companyId: Int,
    var nickname: String?, var avatar: Int?, var instagramNick: String?, var isNew: Boolean, var phone: String?,
    var activationCode: String?
) {
    var smsCode: String? = null
    var resetCode: String? = null
}

/** A code "sent by SMS": registration code or password reset code. */
data class Sms(val phone: String?, val code: String)

/** A post shared by a user on "facebook", "instagram" or "linkedin" (externalId: that network's post id). */
class Share(val id: Int, val network: String, val userId: Int, val postId: Int, val externalId: String?, val time: Date)

internal class Status(val code: Int) : Exception()

internal fun fail(code: Int): Nothing = throw Status(code)

internal class Route(val method: String, pattern: String, val auth: Boolean = false, val handle: StubBackend.Call.() -> Any?) {
    private val parts = pattern.split('/')

    fun params(method: String, path: List<String>) =
        if (method == this.method && path.size == parts.size && parts.indices.all { parts[it].startsWith("{") || parts[it] == path[it] })
            path.filterIndexed { i, _ -> parts[i].startsWith("{") } else null
}

class StubBackend {
    val users = mutableListOf<Account>()
    val tokens = mutableMapOf<String, Account>()
    val posts = mutableListOf<Content>()
    val campaigns = mutableListOf<Campaign>()
    val companyNames = mutableMapOf<Int, String>()
    /** Achievement -> the engagement index that earns it. */
    val achievements = mutableMapOf<Achievement, Int>()
    /** (userId, postId) -> rating. */
    val feedbacks = mutableMapOf<Pair<Int, Int>, Int>()
    val shares = mutableListOf<Share>()
    /** Facebook post id -> last counts uploaded (postId, fbPostId, likes, reactions, comments, shares). */
    val fbAnalytics = mutableMapOf<String, JsonNode>()
    val fbData = mutableListOf<JsonNode>()
    /** userId -> push registration id. */
    val notificationTokens = mutableMapOf<Int, String>()
    val sentSms = mutableListOf<Sms>()
    var publishedVersion = "0"
    var secret = "YOUR_API_KEY"

    private val server = MockWebServer()
    private val routes = endpoints()

    @Synchronized
    fun addUser(
        username: String, password: String?, name: String = "", surname: String = "", companyId: Int = 1,
        nickname: String? = null, avatar: Int? = null, instagramNick: String? = null, isNew: Boolean = false,
        phone: String? = null, activationCode: String? = null
    ) = Account(users.size + 1, username, password, name, surname, companyId, nickname, avatar, instagramNick, isNew, phone, activationCode)
        .also { users += it }

    /** Gives the post the next id when it has none. */
    @Synchronized
    fun addPost(post: Content) = post.also { it.id = it.id ?: (posts.size + 1); posts += it }

    @Synchronized
    fun expireToken(token: String) {
        tokens.remove(token.substringAfter(' '))
    }

    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(this@StubBackend) { answer(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/").toString()
    }

    fun shutdown() = server.shutdown()

    private fun answer(req: RecordedRequest): MockResponse = try {
        val path = req.requestUrl.encodedPath().trim('/').split('/')
        val (route, params) = routes.asSequence().mapNotNull { r -> r.params(req.method, path)?.let { r to it } }.firstOrNull() ?: fail(404)
        val user = if (route.auth) req.getHeader("Authorization")?.let { Regex("(?i)bearer (.+)").matchEntire(it) }
            ?.let { tokens[it.groupValues[1]] } ?: fail(401) else null
        MockResponse().setHeader("Content-Type", "application/json")
            .setBody(mapper.writeValueAsString(route.handle(Call(req, params, user)) ?: Unit))
    } catch (e: Exception) {
        val code = (e as? Status)?.code ?: if (e is JsonProcessingException) 400 else 500.also { e.printStackTrace() }
        MockResponse().setResponseCode(code).setBody("{\"status\":$code}")
    }

    internal fun findUser(username: String?) = users.find { it.username.equals(username, ignoreCase = true) }

    internal fun newToken(user: Account) = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = user }

    internal fun newCode(phone: String?) = Random.nextInt(100000, 1000000).toString().also { sentSms += Sms(phone, it) }

    private fun fbCount(shared: List<Share>, field: String) =
        shared.sumOf { s -> s.externalId?.let { fbAnalytics[it] }?.path(field)?.asInt() ?: 0 }

    /** Stats of the company's users, best engagement first, ranked from 1. */
    internal fun ranked(companyId: Int) = users.filter { it.companyId == companyId }.map { u ->
        val shared = shares.filter { it.userId == u.id }
        val likes = fbCount(shared, "likes")
        val comments = fbCount(shared, "comments")
        UserAnalytics(u.id, likes, comments, shared.size, u.nickname, u.instagramNick, null, u.avatar, likes + comments + shared.size)
    }.sortedByDescending { it.engagement_index }.onEachIndexed { i, s -> s.ranking = i + 1 }

    internal fun stats(user: Account) = ranked(user.companyId).first { it.userId == user.id }

    internal fun authData(user: Account, token: String) = AuthData().apply {
        val stats = stats(user)
        username = user.username
        accessToken = token
        companyId = user.companyId
        userId = user.id
        score = stats.engagement_index
        instagramHandle = user.instagramNick
        nickname = user.nickname
        avatar = user.avatar
        ranking = stats.ranking
        isNew = user.isNew
    }

    /** The request at hand: path parameters ({...} in route order), query, JSON or form body, the token's user. */
    inner class Call(private val req: RecordedRequest, private val params: List<String>, private val user: Account?) {
        val me get() = user!!
        val body: JsonNode by lazy { mapper.readTree(req.body.readUtf8()) ?: MissingNode.getInstance() }

        fun q(name: String): String? = req.requestUrl.queryParameter(name)

        /** A field of a form-encoded body. */
        fun form(name: String): String? = formBody.queryParameter(name)

        private val formBody: HttpUrl by lazy { HttpUrl.get("http://form/?" + req.body.readUtf8()) }

        fun str(field: String): String = body.path(field).textValue().orEmpty()

        fun int(field: String) = body.path(field).takeIf { it.isInt }?.intValue() ?: fail(400)

        private fun param(i: Int) = params[i].toIntOrNull() ?: fail(404)

        /** The company in the path (or given) must be the user's. */
        fun company(id: Int? = param(0)) {
            if (id != null && id != me.companyId) fail(403)
        }

        /** companies/{company_id}/users/{id}: only the user's own record. */
        fun self() = me.also { company(); if (param(1) != it.id) fail(403) }

        /** companies/{company_id}/campaigns/{campaign_id}/posts/{id} */
        fun post(): Content {
            company()
            return posts.find { it.id == param(2) && it.companyId == param(0) && it.campaignId == param(1) } ?: fail(404)
        }

        fun share(network: String, externalId: String?) =
            Share(shares.size + 1, network, me.id, post().id!!, externalId, Date()).also { shares += it }

        /** Registration steps: the secret header, then the username with its pending activation code. */
        fun activation(unknown: Int): Account {
            if (req.getHeader("secret") != secret) fail(401)
            if (str("username").isBlank() || str("activation_key").isBlank()) fail(400)
            return findUser(str("username"))?.takeIf { it.activationCode == str("activation_key") } ?: fail(unknown)
        }

        fun smsChecked() = activation(400).also {
            if (it.smsCode == null || str("phone") != it.phone || str("sms_verification_code") != it.smsCode) fail(400)
        }

        fun visible(private: Boolean) = posts.filter { it.companyId == me.companyId && it.isPrivate == private }

        fun shared(post: Content) = shares.filter { it.userId == me.id && it.postId == post.id }

        /** Newest first in pages of PAGE_SIZE: the newest page has the highest number and is sent when `page` is
         *  missing; nextPage is the older page, prevPage the newer. */
        fun page(all: List<Content>): ContentListDataWrapper {
            val sorted = all.sortedWith(compareByDescending<Content> { it.releaseTime }.thenByDescending { it.id })
            val last = maxOf(1, (sorted.size + PAGE_SIZE - 1) / PAGE_SIZE).toLong()
            val page = q("page")?.toLongOrNull() ?: last
            val items = if (page in 1..last) sorted.drop(((last - page) * PAGE_SIZE).toInt()).take(PAGE_SIZE) else emptyList()
            val near = { p: Long -> p.takeIf { it in 1..last } }
            return ContentListDataWrapper(ContentListData(ArrayList(items.map(::forMe)), near(page + 1), near(page - 1)))
        }

        /** A copy of the post with this user's rating, shares and their counts. */
        private fun forMe(post: Content) = mapper.convertValue(post, Content::class.java).apply {
            val mine = shared(post)
            feedback = feedbacks[me.id to post.id!!]
            publishedTime = mine.firstOrNull()?.time
            sharesCount = mine.size
            likes = fbCount(mine, "likes")
            comments = fbCount(mine, "comments")
            sharesFacebookIds.clear()
            mine.filter { it.network == "facebook" }.forEach { sharesFacebookIds.add(FacebookPostId(it.externalId)) }
        }
    }
}
