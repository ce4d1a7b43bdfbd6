/*
 * Looks up news details by id from the local store only, with no network path.
 */
package it.renvetia.abshare.repository

import it.renvetia.abshare.repository.local.LocalNewsDetailRepository

class NewsDetailRepository {

    private val localRepository = LocalNewsDetailRepository()

    fun find(id: Int) = localRepository.find(id)


}
