/*
 * Retrofit calls that post Facebook data to the backend, each taking a nullable token as the
 * Authorization header and returning an RxJava Observable. Only sendPost yields a typed wrapper,
 * while the two analytics uploads hand back the raw ResponseBody.
 */
package it.renvetia.abshare.network

import io.reactivex.Observable

import it.renvetia.abshare.models.FacebookFullAnalyticsWrapper
import it.renvetia.abshare.models.FacebookId

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface FacebookPostsService {
    /**
     * The three ids fill the URL path, and the FacebookId object is sent as the body.
     */
    @POST("v1/companies/{company_id}/campaigns/{campaign_id}/posts/{post_id}/facebook_posts")
    fun sendPost(@Header("Authorization") token: String?,
                 @Path("company_id") companyId: Int,
                 @Path("campaign_id") campaignId: Int,
                 @Path("post_id") postId: Int,
                 @Body facebookId: FacebookId): Observable<FacebookDataWrapper>
    @POST("v1/fbanalyticsupdate")
    fun sendAnalytics(@Header("Authorization") token: String?,
                 @Body body: FacebookAnalyticsWrapper): Observable<ResponseBody>
    @POST("v1/fbdatacollector")
    fun sendData(@Header("Authorization") token: String?,
                 @Body body: FacebookFullAnalyticsWrapper): Observable<ResponseBody>
}
