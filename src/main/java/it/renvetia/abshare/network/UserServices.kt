/*
 * Declares the Retrofit endpoints for feeds, achievements, leaderboard, analytics, passwords and
 * profile settings, each returning an RxJava Observable that sends its request only when
 * subscribed and emits one parsed body or an error. Callers pass the token for the Authorization
 * header, which Retrofit omits when null. Null @Query values are dropped, so getPublicContents
 * with only companyId sends no posted or page, while a null @Path or @Body makes Retrofit throw
 * before sending.
 */
package it.renvetia.abshare.network

import io.reactivex.Observable

import it.renvetia.abshare.models.UserInfo

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The interface that provides user related methods.
 */
interface UserServices {

    /**
     * gets the user contents to be shared
     *
     * @param companyId the company's id.
     * @param campaignId the campaign's id.
     * @param posted flag
     * @param page the page number.
     */
    @POST("v1/userposts")
    fun getPublicContents(
        @Header("Authorization") token: String?,
        @Query("company_id") companyId: Int? = null,
        @Query("campaign_id") campaignId: Int? = null,
        @Query("posted") posted: Boolean? = null,
        @Query("page") page: Long? = null
    ): Observable<ContentListDataWrapper>

    /**
     * gets the latest private news.
     *
     * @param companyId the company's id.
     * @param page the page number.
     */
    @POST("v1/usernews")
    fun getPrivateContents(
        @Header("Authorization") token: String?,
        @Query("company_id") companyId: Int? = null,
        @Query("page") page: Long? = null
    ): Observable<ContentListDataWrapper>


    /**
     * gets all the current user achievements
     *
     * @param companyId the company's id.
     */
    @GET("v1/companies/{company_id}/myachievements")
    fun getMyAchievements(
        @Header("Authorization") token: String?,
        @Path("company_id") companyId: Int?
    ): Observable<AchievementWrapper>

    /**
     * resets the user password
     *
     * @param passwordResetRequest the password reset request.
     */
    @POST("v1/passwordreset")
    fun passwordReset(@Body passwordResetRequest: PasswordResetRequest): Observable<ResponseBody>

    /**
     * gets the leaderboard
     *
     * @param companyId the company's id.
     */
    @GET("v1/companies/{company_id}/leaderboard")
    fun getLeaderboard(
        @Header("Authorization") token: String?, @Path("company_id") companyId: Int?
    ): Observable<LeaderboardWrapper>

    /**
     * gets the user statistics via analytics.
     *
     * @param companyId the company's id.
     */
    @GET("v1/companies/{company_id}/myanalytics")
    fun getMyStats(
        @Header("Authorization") token: String?,
        @Path("company_id") companyId: Int?
    ): Observable<UserAnalyticsDataWrapper>

    /**
     * Form-encoded POST with no Authorization header: the secret travels as a form field, and any
     * null argument is left out of the body.
     */
    @FormUrlEncoded
    @POST("v1/passwordupdate")
    fun updatePassword(
        @Field("username") username: String? = null,
        @Field("secret") secret: String? = null,
        @Field("password") password: String? = null
    ): Observable<ResponseBody>

    /**
     * Sends registration_id as a URL query on a POST with no body parameter; a null id drops the
     * parameter entirely.
     */
    @POST("v1/subscribenotifications")
    fun subscribeNotifications(
            @Header("Authorization") token: String?,
            @Query("registration_id") registration_id: String?
    ): Observable<ResponseBody>

    /**
     * Both ids and the body are non-nullable here, so the compiler rules out the null path values
     * Retrofit would reject.
     */
    @PATCH("v1/companies/{company_id}/users/{id}")
    fun updateUserData(
            @Header("Authorization") token: String?,
            @Path("company_id") companyId: Int,
            @Path("id") userId: Int,
            @Body user_info: UserInfo
    ): Observable<it.renvetia.abshare.network.UserInfoDataWrapper>

    /**
     * Though nullable in the signature, companyId, userId and nickname must be non-null at call
     * time, since Retrofit rejects null path or body values.
     */
    @POST("v1/companies/{company_id}/users/{id}/setnickname")
    fun setNickname(
            @Header("Authorization") token: String?,
            @Path("company_id") companyId: Int?,
            @Path("id") userId: Int?,
            @Body nickname: Nickname?
    ): Observable<ResponseBody>

    /**
     * Same shape and preconditions as setNickname, posting to the setinstagram path.
     */
    @POST("v1/companies/{company_id}/users/{id}/setinstagram")
    fun setInstagramNickname(
        @Header("Authorization") token: String?,
        @Path("company_id") companyId: Int?,
        @Path("id") userId: Int?,
        @Body instagramNickname: InstagramNickname?
    ): Observable<ResponseBody>

    /**
     * Same contract for the avatar; only a raw ResponseBody returns, signalling success or error.
     */
    @POST("v1/companies/{company_id}/users/{id}/setavatar")
    fun setAvatar(
            @Header("Authorization") token: String?,
            @Path("company_id") companyId: Int?,
            @Path("id") userId: Int?,
            @Body avatar: Avatar?
    ): Observable<ResponseBody>

}
