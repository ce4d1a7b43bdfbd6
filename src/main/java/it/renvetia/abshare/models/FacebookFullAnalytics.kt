/*
 * Pairs a post id and its Facebook post id with reaction and comment wrappers.
 */
package it.renvetia.abshare.models

class FacebookFullAnalytics(var postId: String, var fbPostId: String, var reactions: ReactionsWrapper, var comments: CommentsWrapper)
