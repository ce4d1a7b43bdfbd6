/*
 * Carries per-post Facebook like, reaction, comment and share counts with both post ids.
 */
package it.renvetia.abshare.models

class FacebookPostAnalytics(var postId: String, var fbPostId: String, var likes: Int, var reactions: Int, var comments: Int, var shares: Int)
