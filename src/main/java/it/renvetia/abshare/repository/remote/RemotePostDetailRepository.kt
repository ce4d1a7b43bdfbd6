/*
 * Sends a user's feedback on a Content item to the remote post service. The request is addressed
 * by the content's company, campaign and content ids, and the value is wrapped in a PostFeedback
 * body. It is subscribed through the network extension with the caller's CompositeDisposable, and
 * completion or failure is reported through the two callbacks.
 */
package it.renvetia.abshare.repository.remote

import co.evmevan.eggoid.ServiceFactory
import co.evmevan.eggoid.extension.network

import io.reactivex.disposables.CompositeDisposable

import it.renvetia.abshare.models.Content
import it.renvetia.abshare.network.PostFeedback
import it.renvetia.abshare.network.PostServices

class RemotePostDetailRepository {

    fun updatePostFeedback(
            token: String?,
            content: Content,
            feedback: Int,
            disposable: CompositeDisposable,
            onDataReady: () -> Unit,
            onError: (Throwable) -> Unit
    ) {

        val service = ServiceFactory().with(PostServices::class)
        service.updatePostFeedback(token,
                content.companyId,
                content.campaignId,
                content.id,
                PostFeedback(feedback)
        ).network(
                disposable,
                {
                    // The response body is ignored, and only success is signalled.
                    onDataReady()
                },
                {
                    onError(it)
                }
        )
    }
}
