/*
 * Base for fragments that share one CompositeDisposable, with a reflective factory that attaches
 * an optional argument bundle.
 */
package it.renvetia.abshare.fragments

import android.os.Bundle
import androidx.fragment.app.Fragment
import io.reactivex.disposables.CompositeDisposable
import kotlin.reflect.KClass

abstract class BaseFragment : Fragment() {

    var disposables = CompositeDisposable()

    override fun onDestroy() {
        super.onDestroy()
        // clear, not dispose, so the same container still accepts new subscriptions afterwards;
        // onDetach repeats it.
        disposables.clear()
    }

    override fun onDetach() {
        super.onDetach()
        disposables.clear()
    }

    companion object {
        fun <T : BaseFragment> newInstance(kClass: KClass<T>, bundle: Bundle? = null): T {
            // Requires a public no-argument constructor.
            val fragment = kClass.java.newInstance()
            bundle?.let {
                fragment.arguments = it
            }
            return fragment
        }
    }
}
