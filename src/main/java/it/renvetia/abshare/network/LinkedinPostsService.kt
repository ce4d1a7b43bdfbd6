/*
 * A Retrofit interface that POSTs a LinkedinPost body to the relative linkedin_posts path,
 * resolved against the Retrofit base URL, for a company, campaign and post, and emits a
 * LinkedinDataWrapper.
 */
package it.renvetia.abshare.network

import io.reactivex.Observable
import it.renvetia.abshare.models.LinkedinPost
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface LinkedinPostsService {
    /**
     * Unlike the Instagram call, this one takes a non-null token.
     */
    @POST("v1/companies/{company_id}/campaigns/{campaign_id}/posts/{post_id}/linkedin_posts")
    fun sendPost(
        @Header("Authorization") token: String,
        @Path("company_id") companyId: Int,
        @Path("campaign_id") campaignId: Int,
        @Path("post_id") postId: Int,
        @Body linkedinPost: LinkedinPost
    ) : Observable<LinkedinDataWrapper>
}
