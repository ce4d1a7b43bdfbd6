/*
 * Plain, unpersisted holder for a list of Reactions under a data field.
 */
package it.renvetia.abshare.models

class ReactionsWrapper(
        var data:ArrayList<Reactions>
)
