/*
 * Mock post detail view model that looks its post up in MockDataHolder and reports feedback
 * updates as successful without storing them.
 */
package it.renvetia.abshare.mock

import it.renvetia.abshare.interfaces.IPostDetailViewModel
import it.renvetia.abshare.models.Content

class PostDetailViewModelMock private constructor(
    contentId: Int
) : IPostDetailViewModel() {
    private val postId = contentId
    override var content: Content? = null

    override val userToken: String get() {
        return "mocked token"
    }

    override fun updateFeedback(feedback: Int, onComplete: () -> Unit, onError: (Throwable) -> Unit) {
        onComplete.invoke()
    }

    /**
     * Searches public and private contents only; an unknown id or a shared post's id leaves
     * content null.
     */
    override fun refreshContent() {
        this.content = MockDataHolder.getAllContents().firstOrNull { it.id == postId }
    }

    companion object {
        fun get(postId: Int) = PostDetailViewModelMock(postId)
    }
}
