/*
 * Applies one click listener or one visibility value to every view in a fixed group.
 */
package co.evmevan.eggoid

import android.view.View

class Groupie(private vararg val views: View) {
    fun setOnClickListener(listener: View.OnClickListener) = views.forEach { it.setOnClickListener(listener) }

    fun setVisibility(visibility: Int) = views.forEach { it.visibility = visibility }
}
