/*
 * Body sent by PostServices.updatePostFeedback, carrying one integer feedback value.
 */
package it.renvetia.abshare.network

data class PostFeedback(

    val feedback: Int
)
