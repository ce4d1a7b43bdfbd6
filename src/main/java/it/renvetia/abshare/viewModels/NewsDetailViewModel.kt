/*
 * Thin view model that looks up a single Content by id through a NewsDetailRepository it creates
 * itself.
 */
package it.renvetia.abshare.viewModels

import it.renvetia.abshare.interfaces.INewsDetailViewModel
import it.renvetia.abshare.models.Content
import it.renvetia.abshare.repository.NewsDetailRepository

class NewsDetailViewModel private constructor() : INewsDetailViewModel() {

    private val repo = NewsDetailRepository()

    override fun find(id: Int): Content? {
        return repo.find(id)
    }

    companion object {

        /**
         * Returns a fresh instance each time.
         */
        fun get(): NewsDetailViewModel {
            return NewsDetailViewModel()
        }
    }
}
