/*
 * Holds one post for the detail screen: at construction it resolves the signed-in user, builds a
 * PostDetailRepository and loads the post for postId into content, which refreshContent reloads
 * and updateFeedback sends feedback for.
 */
package it.renvetia.abshare.viewModels

import android.content.Context
import co.evmevan.eggoid.extension.error
import io.reactivex.disposables.CompositeDisposable
import it.renvetia.abshare.Init
import it.renvetia.abshare.extensions.getAuthData
import it.renvetia.abshare.interfaces.IPostDetailViewModel
import it.renvetia.abshare.models.AuthData
import it.renvetia.abshare.models.Content
import it.renvetia.abshare.repository.PostDetailRepository
import it.renvetia.abshare.util.NetManager
import it.renvetia.abshare.util.Shared

class PostDetailViewModel private constructor(
    ctx: Context,
    private val disposable: CompositeDisposable,
    private val postId: Int
) : IPostDetailViewModel() {

    private val netManager: NetManager
    private val repo: PostDetailRepository
    private val loggedUser: AuthData?

    override var content: Content? = null
    /**
     * Falls back to a fixed placeholder string when no user is signed in, so callers always get a
     * non-null value.
     */
    override val userToken: String
        get() = loggedUser?.token ?: "missing-token!"

    override fun refreshContent() {
        this.content = repo.find(postId)
    }

    override fun updateFeedback(
        feedback: Int,
        onComplete: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // Copying the mutable property into a local lets the null check hold for the call below.
        val content = this.content
        if (content != null) {
            repo.updatePostFeedback(loggedUser?.token, content, feedback, disposable, onComplete, onError)
        } else {
            // Without content there is nothing to rate: a log line, then onError.
            "Content is null, can't update feedback".error()
            onError(IllegalStateException("Content is null, can't update feedback"))
        }
    }

    companion object {

        fun get(ctx: Context, disposable: CompositeDisposable, postId: Int): PostDetailViewModel {
            return PostDetailViewModel(ctx, disposable, postId)
        }
    }

    init {
        this.netManager = NetManager(ctx.applicationContext)
        this.repo = PostDetailRepository(netManager)
        this.loggedUser = Init.realmInstance.getAuthData(Shared.get(ctx).lastUser)
        // Must come after repo is assigned, since refreshContent reads it; content then stays as
        // loaded here until refreshContent runs again.
        refreshContent()
    }
}
