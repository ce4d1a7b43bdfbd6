/*
 * Reads post details from the local store and sends post feedback to the remote service, saving
 * that feedback locally only after the remote call succeeds.
 */
package it.renvetia.abshare.repository

import io.reactivex.disposables.CompositeDisposable

import it.renvetia.abshare.models.Content
import it.renvetia.abshare.repository.local.LocalPostDetailRepository
import it.renvetia.abshare.repository.remote.RemotePostDetailRepository
import it.renvetia.abshare.util.NetManager

class PostDetailRepository(private val netManager: NetManager) {

    private val localRepository = LocalPostDetailRepository()
    private val remoteRepository = RemotePostDetailRepository()

    fun find(id: Int) = localRepository.find(id)

    fun updatePostFeedback(
        token: String?,
        content: Content,
        feedback: Int,
        disposable: CompositeDisposable,
        onDataReady: ()->Unit,
        onError: (error: Throwable) -> Unit
    ) {

        // When offline nothing runs and neither callback fires, so the caller gets no signal.
        if (netManager.isConnectedToInternet() == true) {

            remoteRepository.updatePostFeedback(
                token,
                content,
                feedback,
                disposable,
                {
                    // The local save happens before onDataReady, and only on remote success.
                    localRepository.savePostFeedback(content, feedback)
                    onDataReady()
                }, { onError(it) }
            )
        }

    }
}
