/*
 * A company entry with name, id and user role; both numbers default to 0.
 */
package it.renvetia.abshare.models

class Company(
        var name: String? = null,
        var companyId: Int? = 0,
        var userRole: Int? = 0)
