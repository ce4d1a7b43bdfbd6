/*
 * Gives every Transition.TransitionListener callback an empty default body, so an implementer
 * overrides only the callbacks it needs, such as onTransitionEnd.
 */
package it.renvetia.abshare.interfaces

import android.transition.Transition

interface CustomTransitionListener : Transition.TransitionListener {
    override fun onTransitionEnd(transition: Transition) {}
    override fun onTransitionResume(transition: Transition) {}
    override fun onTransitionPause(transition: Transition) {}
    override fun onTransitionCancel(transition: Transition) {}
    override fun onTransitionStart(transition: Transition) {}
}
