/*
 * Holds a list of Comments under a field named data.
 */
package it.renvetia.abshare.models

import java.util.ArrayList

class CommentsWrapper(
        var data: ArrayList<Comments>
)
