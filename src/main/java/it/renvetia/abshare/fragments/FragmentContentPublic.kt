/*
 * Marks the content fragment as showing public, not private, content.
 */
package it.renvetia.abshare.fragments

class FragmentContentPublic : FragmentContent() {
    override val isPrivate: Boolean = false
}
