/*
 * Retrofit calls that go straight to the LinkedIn v2 API: getMe fetches the member id, which a
 * caller can pass to LinkedinPostV2 for its owner URN before shareContent posts it.
 */
package it.renvetia.abshare.network

import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface LinkedinService {
    @GET("https://api.linkedin.com/v2/me")
    fun getMe(
        @Header("Authorization") token: String
    ): Observable<LinkedinV2Id>

    /**
     * Unless a caller overrides it, the X-Restli-Protocol-Version header is sent as 2.0.0, and the
     * reply is parsed as a LinkedinV2Id.
     */
    @POST("https://api.linkedin.com/v2/shares")
    fun shareContent(
        @Header("Authorization") token: String,
        @Header("X-Restli-Protocol-Version") restVersion: String = "2.0.0",
        @Body post: LinkedinPostV2
    ): Observable<LinkedinV2Id>
}
