/*
 * Response type of getUserCompanies, nesting the company list one level under data.
 */
package it.renvetia.abshare.network

class CompanyDataWrapper(
    var data: CompanyWrapper = CompanyWrapper()
)
