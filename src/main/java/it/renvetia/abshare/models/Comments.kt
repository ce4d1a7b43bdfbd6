/*
 * One comment: its creation time as text, author, message and id.
 */
package it.renvetia.abshare.models

class Comments(
        var createdTime: String,
        var from: FromUser,
        var message: String,
        var id: String)
