/*
 * Private variant of the content list, with isPrivate fixed to true.
 */
package it.renvetia.abshare.fragments

class FragmentContentPrivate : FragmentContent() {
    override val isPrivate: Boolean
        get() = true
}
