/*
 * Retrofit declaration that fetches a user's companies as an RxJava Observable.
 */
package it.renvetia.abshare.network

import io.reactivex.Observable

import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface CompaniesServices {
    /**
     * The token goes in the Authorization header and user_id goes in the query string.
     */
    @POST("v1/usercompanies")
    fun getUserCompanies(
        @Header("Authorization") token: String,
        @Query("user_id") user_id: String
    ): Observable<CompanyDataWrapper>
}
