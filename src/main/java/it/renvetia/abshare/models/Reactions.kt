/*
 * Plain holder for a reaction's id, name and type strings.
 */
package it.renvetia.abshare.models

class Reactions(
        var id: String,
        var name: String,
        var type: String)
