/*
 * Abstract news-detail view model whose companion returns NewsDetailViewModel's instance; find
 * looks up a Content by id and may return null.
 */
package it.renvetia.abshare.interfaces

import androidx.lifecycle.ViewModel
import it.renvetia.abshare.models.Content
import it.renvetia.abshare.viewModels.NewsDetailViewModel

abstract class INewsDetailViewModel : ViewModel(){

    companion object {
        fun get(): INewsDetailViewModel {
            return NewsDetailViewModel.get()
        }
    }

    abstract fun find(id : Int) : Content?
}
