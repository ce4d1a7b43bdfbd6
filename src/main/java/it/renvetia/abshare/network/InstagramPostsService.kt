/*
 * A Retrofit interface that sends a bodiless POST to the instagram_posts path for a given company,
 * campaign and post, passing the token in the Authorization header and emitting the wrapped reply.
 */
package it.renvetia.abshare.network

import io.reactivex.Observable
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface InstagramPostsService {
    @POST("v1/companies/{company_id}/campaigns/{campaign_id}/posts/{post_id}/instagram_posts")
    fun sendPost(
        @Header("Authorization") token: String?,
        @Path("company_id") companyId: Int,
        @Path("campaign_id") campaignId: Int,
        @Path("post_id") postId: Int
    ) : Observable<InstagramDataWrapper>
}
