/*
 * Lets the user enter an Instagram nickname, prefilled from the oldInstagramNickname argument, and
 * saves it through the view model scoped to the host activity. Both the confirm button and the
 * keyboard's done or enter action lead to setInstagramNickname. That method validates the text
 * before showing a progress dialog and calling the view model. A successful save always returns to
 * settings; sourceFragmentName only decides whether cancel is offered.
 */
package it.renvetia.abshare.fragments

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.createViewModelLazy
import co.evmevan.eggoid.extension.toast
import it.renvetia.abshare.R
import it.renvetia.abshare.activities.MainActivity
import it.renvetia.abshare.interfaces.IMainViewModel
import it.renvetia.abshare.views.CustomerProgressDialog

class FragmentSetInstagramNick : BaseFragment() {

    private var ctx: Context? = null
    private var act: FragmentActivity? = null
    private var oldInstagramNickname: String? = null
    private var sourceFragmentName: String? = null
    private var pd: CustomerProgressDialog? = null

    // View model shared with the host activity
    private val mainViewModel: IMainViewModel by createViewModelLazy(
        IMainViewModel::class,
        { requireActivity().viewModelStore }
    ) { NicknameViewModelFactory(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.run {ctx = this}
        activity?.run {act = this}

        arguments?.getString("oldInstagramNickname").let { oldInstagramNickname = it }
        arguments?.getString("sourceFragmentName").let { sourceFragmentName = it }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_set_instagram_nick, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null or blank argument leaves the field at its layout default.
        if (!oldInstagramNickname.isNullOrBlank()) {
            requireView().findViewById<AppCompatEditText>(R.id.nickname_et).setText(oldInstagramNickname)
        }

        // Soft keyboards report DONE with a null event, while a hardware enter arrives as
        // UNSPECIFIED twice, key down then key up; acting only on a null event or ACTION_UP saves
        // once, and returning true consumes both events.
        requireView().findViewById<AppCompatEditText>(R.id.nickname_et).setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) {
                if (event == null || event.action == KeyEvent.ACTION_UP) {
                    setInstagramNickname()
                }
                true
            } else {
                false
            }
        }

        requireView().findViewById<AppCompatButton>(R.id.confirm_btn).setOnClickListener {
            setInstagramNickname()
        }

        if (sourceFragmentName == FragmentSettings.ID) {
            requireView().findViewById<AppCompatButton>(R.id.cancel_btn).setOnClickListener {
                gotoSettings()
            }
        } else {
            requireView().findViewById<AppCompatButton>(R.id.cancel_btn).visibility = View.GONE
        }
    }

    private fun setInstagramNickname() {
        val newNickname = requireView().findViewById<AppCompatEditText>(R.id.nickname_et).text.toString()
            .trim()
            .removePrefix("@")

        if (newNickname.length < 3) {
            R.string.achievement_nickname_too_short.toast(requireContext(), Toast.LENGTH_SHORT, true)

            return
        }

        if (newNickname.length > 30) {
            R.string.achievement_nickname_too_long.toast(requireContext(), Toast.LENGTH_SHORT, true)

            return
        }

        // Hides the soft keyboard opened by the field before the progress dialog covers the
        // screen.
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)

        pd = CustomerProgressDialog.show(requireContext(), null, getString(R.string.default_loading))

        mainViewModel.setInstagramNickname(
            newNickname,
            {
                pd?.dismiss()
                gotoSettings()
            },
            {
                // On failure the dialog closes and the entered text stays in the field for another
                // try.
                it.printStackTrace()
                pd?.dismiss()
                R.string.error.toast(requireContext(), Toast.LENGTH_SHORT, true)
            }
        )
    }

    private fun gotoSettings() {
        (requireActivity() as MainActivity).startFragment(Fragments.SETTINGS, true, setBarIcon = true)
    }

    /**
     * Dismisses a still-showing dialog immediately so it is not left on screen when the fragment
     * pauses mid-save.
     */
    override fun onPause() {
        super.onPause()

        if (pd != null && pd?.isShowing == true) pd?.dismissNow()
    }

}
