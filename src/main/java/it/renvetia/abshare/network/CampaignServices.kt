/*
 * Fetches a company's campaigns through Retrofit, putting companyId into the path and the token
 * into the Authorization header.
 */
package it.renvetia.abshare.network

import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path

interface CampaignServices {

    @GET("v1/companies/{company_id}/campaigns")
    fun getCampaigns(@Header("Authorization") token: String, @Path("company_id") companyId : Int): Observable<CampaignDataWrapper>
}
