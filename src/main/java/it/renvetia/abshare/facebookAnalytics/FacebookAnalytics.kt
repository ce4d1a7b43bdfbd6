/*
 * Gathers engagement figures for shared Facebook posts from the Graph API and uploads them to the
 * app's backend. retrieveFacebookAnalytics keeps only content with Facebook share ids and starts
 * one asynchronous Graph request per non-null id through retrieveAnalytics. Each parsed result
 * goes into two lists that all the callbacks share. A counter bumped in every completion callback
 * starts both uploads once the last request has finished, whether it succeeded or failed.
 * sendAnalytics and sendAnalyticsDetails each post one list through FacebookPostsService and clear
 * their disposables when the call completes.
 */
package it.renvetia.abshare.facebookAnalytics

import android.content.Context

import co.evmevan.eggoid.ServiceFactory
import co.evmevan.eggoid.extension.error
import co.evmevan.eggoid.extension.network

import com.facebook.AccessToken
import com.facebook.FacebookRequestError
import com.facebook.GraphRequest
import com.facebook.HttpMethod

import io.reactivex.disposables.CompositeDisposable

import it.renvetia.abshare.Init
import it.renvetia.abshare.extensions.getAuthData
import it.renvetia.abshare.models.Comments
import it.renvetia.abshare.models.CommentsWrapper
import it.renvetia.abshare.models.Content
import it.renvetia.abshare.models.FacebookFullAnalytics
import it.renvetia.abshare.models.FacebookFullAnalyticsWrapper
import it.renvetia.abshare.models.FacebookPostAnalytics
import it.renvetia.abshare.models.FromUser
import it.renvetia.abshare.models.Reactions
import it.renvetia.abshare.models.ReactionsWrapper
import it.renvetia.abshare.network.FacebookAnalyticsWrapper
import it.renvetia.abshare.network.FacebookPostsService
import it.renvetia.abshare.util.FacebookUtils
import it.renvetia.abshare.util.Shared

class FacebookAnalytics(private val context: Context) {

    /**
     * Read once when the object is built, so a later change in the SDK's state is not seen by this
     * instance.
     */
    private var sdkInitialized = FacebookUtils.sdkInitialized(context)

    fun retrieveFacebookAnalytics(contents: List<Content>) {
        // Without an initialised SDK, nothing is requested and nothing is uploaded.
        if (!sdkInitialized)
            return
        val authData = Init.realmInstance.getAuthData(Shared.get(context).lastUser)
        // The !! throws if no auth data is stored for the last user or its token is null, and this
        // happens before any request starts.
        val token = authData?.token!!
        val analytics = ArrayList<FacebookPostAnalytics>()
        val analyticsDetails = ArrayList<FacebookFullAnalytics>()
        val list = contents.filter {
            it.sharesFacebookIds.isNotEmpty()
        }
        // One request per Facebook id; the upload waits for all of them, in whatever order they end
        val requests = list.sumOf { content -> content.sharesFacebookIds.count { it.facebookId != null } }
        // Example: contents with ids [a, null] and [b, c] give requests = 3, so both uploads run
        // in the third callback. If no id is non-null, requests is 0, no callback runs and nothing
        // is sent.
        var completed = 0
        list.forEach { content ->
            content.sharesFacebookIds.forEach { postId ->
                postId.facebookId?.let { fbId ->
                    retrieveAnalytics(fbId, { likes, reactions, comments, shares, reactionArray, commentArray ->
                        analytics.add(FacebookPostAnalytics(content.id.toString(), fbId, likes, reactions, comments, shares))
                        // Both lists fill in the order the responses arrive, not in content order.
                        // A failed request adds to neither list but still counts toward
                        // completion.
                        analyticsDetails.add(FacebookFullAnalytics(content.id.toString(), fbId, ReactionsWrapper(reactionArray), CommentsWrapper(commentArray)))
                    }, {

                    }, {
                        // Upload the collected data once every request has completed
                        if (++completed == requests) {
                            sendAnalytics(token, analytics)
                            sendAnalyticsDetails(token, analyticsDetails)
                        }
                    })
                }
            }
        }

    }

    /**
     * On both the success and the error branch, onNext runs after the result callback. The
     * completion counter in retrieveFacebookAnalytics relies on this.
     */
    private fun retrieveAnalytics(postId: String, onDataReady: (Int, Int, Int, Int, ArrayList<Reactions>, ArrayList<Comments>) -> Unit, onError: (FacebookRequestError) -> Unit, onNext: () -> Unit) {

        // Uses the SDK's current access token, not the stored auth token. Likes ask for the
        // summary only (limit 0). Reactions and comments return at most 500 entries each with
        // summary counts, and comments use the stream filter.
        var request = GraphRequest(
                AccessToken.getCurrentAccessToken(), "/$postId?fields=likes.summary(true).limit(0),reactions.summary(true).limit(500),shares,comments.summary(true).filter(stream).limit(500)", null, HttpMethod.GET,
                GraphRequest.Callback {
                    if (it.error == null) {
                        // The counts come from summary.total_count, so they can exceed the number
                        // of entries parsed below. A missing key makes getJSONObject or getInt
                        // throw instead of using a default.
                        val likes = it.jsonObject.getJSONObject("likes").getJSONObject("summary").getInt("total_count")
                        val reactions = it.jsonObject.getJSONObject("reactions").getJSONObject("summary").getInt("total_count")
                        val comments = it.jsonObject.getJSONObject("comments").getJSONObject("summary").getInt("total_count")
                        val reactionsArray = it.jsonObject.getJSONObject("reactions").getJSONArray("data")
                        val commentsArray = it.jsonObject.getJSONObject("comments").getJSONArray("data")
                        val reactionsDetails = ArrayList<Reactions>()
                        val commentsDetails = ArrayList<Comments>()
                        for (i in 0 until reactionsArray.length()) {
                            val reaction = reactionsArray.getJSONObject(i)
                            val id: String = reaction.getString("id")
                            val name: String = reaction.getString("name")
                            val type: String = reaction.getString("type")
                            reactionsDetails.add(Reactions(id, name, type))
                        }
                        for (i in 0 until commentsArray.length()) {
                            val comment = commentsArray.getJSONObject(i)
                            val time: String = comment.getString("created_time")
                            val fromName: String = comment.getJSONObject("from").getString("name")
                            val fromId: String = comment.getJSONObject("from").getString("id")
                            val fromUser = FromUser(fromName, fromId)
                            // A photo or sticker comment has no message
                            val message: String = comment.optString("message")
                            val cId: String = comment.getString("id")
                            commentsDetails.add(Comments(time, fromUser, message, cId))
                        }

                        // The shares object is optional, so a post without it reports 0 shares.
                        val shared = it.jsonObject.optJSONObject("shares")?.getInt("count") ?: 0
                        onDataReady(likes, reactions, comments, shared, reactionsDetails, commentsDetails)
                        onNext()
                    } else {
                        onError(it.error)
                        onNext()
                    }
                })
        request.executeAsync()
    }

    /**
     * The subscription lives in a local CompositeDisposable that is cleared on completion. Success
     * is ignored, and a failure goes to the error extension with this tag, with no retry.
     */
    internal fun sendAnalytics(token: String, posts: ArrayList<FacebookPostAnalytics>) {
        val disposables = CompositeDisposable()
        val service = ServiceFactory().with(FacebookPostsService::class)
        service.sendAnalytics(token, FacebookAnalyticsWrapper(posts)).network(disposables, {

        }, {
            it.error("SendAnalyticsError")
        }, {
            disposables.clear()
        })
    }

    /**
     * Same pattern as sendAnalytics, but it posts the per-reaction and per-comment details through
     * sendData.
     */
    internal fun sendAnalyticsDetails(token: String, posts: ArrayList<FacebookFullAnalytics>) {
        val disposables = CompositeDisposable()
        val service = ServiceFactory().with(FacebookPostsService::class)
        service.sendData(token, FacebookFullAnalyticsWrapper(posts)).network(disposables, {

        }, {
            it.error("SendAnalyticsDataError")
        }, {
            disposables.clear()
        })
    }

}
