package it.renvetia.abshare.network

import io.reactivex.Observable

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * The interface that provides the registration related methods.
 */
interface RegistrationServices {

    /**
     * Request a registration code by phone number
     *
     * @param secret the secret header.
     * @param body the username, activation key and phone number to send back a SMS.
     */
    @POST("v1/sendsmsverificationcode")
    fun sendSmsVerificationCode(
        @Header("secret") secret: String,
        @Body body: RequestSmsRequest
    ): Observable<ResponseBody>

    /**
     * Check user verification code sent via SMS
     *
     * @param secret the secret header.
     * @param body the verification code request.
     */
    @POST("v1/checkusersmsverificationcode")
    fun checkUserSmsVerificationCode(
        @Header("secret") secret: String,
        @Body body: CheckSmsCodeRequest
    ): Observable<ResponseBody>

    /**
     * Verify activation code
     *
     * @param secret the secret header.
     * @param body the parameters.
     */
    @POST("v1/checkactivationcode")
    fun checkActivationCode(
        @Header("secret") secret: String,
        @Body body: ActivationCodeRequest
    ): Observable<ActivationCodeResponse>

    /**
     * Activate the user
     *
     * @param secret the secret header.
     * @param body the activation request.
     */
    @POST("v1/activateuserbysms")
    fun activateUserBySms(
        @Header("secret") secret: String,
        @Body body: ActivateUserRequest
    ): Observable<ResponseBody>
}
