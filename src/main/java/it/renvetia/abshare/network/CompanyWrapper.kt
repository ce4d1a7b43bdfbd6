/*
 * Mutable list of companies, a new empty ArrayList unless one is supplied.
 */
package it.renvetia.abshare.network

import it.renvetia.abshare.models.Company

class CompanyWrapper (
    var companies: ArrayList<Company> = ArrayList()
)
