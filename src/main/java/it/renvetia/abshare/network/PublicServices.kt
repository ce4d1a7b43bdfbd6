package it.renvetia.abshare.network

import io.reactivex.Observable

import retrofit2.http.GET

/**
 * The interface that provides public methods.
 */
interface PublicServices {

    /**
     * Gets the last published app version on the server.
     */
    @GET("v1/published_version")
    fun getPublishedAppVersion(): Observable<PublishedAppVersion>
}
