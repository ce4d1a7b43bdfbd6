/*
 * Declares Retrofit calls as RxJava Observables. One posts an AuthRequest to oauth/token for
 * AuthData, and the other queries oauth/token/info with the Authorization header and returns the
 * raw body unparsed.
 */
package it.renvetia.abshare.network

import io.reactivex.Observable
import it.renvetia.abshare.models.AuthData
import it.renvetia.abshare.models.AuthRequest
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Modulo di chiamate verso il Network per Autenticare l'utente
 */
interface AuthServices {

    @POST("oauth/token")
    fun auth(@Body authData: AuthRequest): Observable<AuthData>

    @GET("oauth/token/info")
    fun tokenInfo(@Header("Authorization") token: String): Observable<ResponseBody>
}
