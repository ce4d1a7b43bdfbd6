/*
 * Plain holder for a user's name and id, both required.
 */
package it.renvetia.abshare.models

class FromUser(
        var name: String,
        var id: String)
