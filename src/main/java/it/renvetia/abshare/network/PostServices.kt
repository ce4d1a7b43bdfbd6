package it.renvetia.abshare.network

import io.reactivex.Observable

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The interface that provides posts related methods.
 */
interface PostServices {

    /**
     * Updates the feedback for the post.
     *
     * @param feedback the feedback for the post.
     */
    @POST("v1/companies/{company_id}/campaigns/{campaign_id}/posts/{id}/feedback")
    fun updatePostFeedback(
        @Header("Authorization") token: String?,
        @Path("company_id") companyId: Int? = null,
        @Path("campaign_id") campaignId: Int? = null,
        @Path("id") postId: Int? = null,
        @Body feedback: PostFeedback? = null
    ): Observable<ResponseBody>

}
