/*
 * Abstract contract for one post's detail view model, obtained through the companion get for a
 * post id, Context and CompositeDisposable; content is nullable and writable, and updateFeedback
 * reports through onComplete or onError.
 */
package it.renvetia.abshare.interfaces

import android.content.Context
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import it.renvetia.abshare.models.Content
import it.renvetia.abshare.viewModels.PostDetailViewModel

abstract class IPostDetailViewModel : ViewModel() {

    abstract var content : Content?

    abstract val userToken : String

    companion object {
        fun get(ctx: Context, disposable: CompositeDisposable, postId: Int) : IPostDetailViewModel {
            return PostDetailViewModel.get(ctx, disposable, postId)
        }
    }
    abstract fun refreshContent()

    abstract fun updateFeedback(feedback : Int, onComplete : () -> Unit, onError : (Throwable) -> Unit)

}
