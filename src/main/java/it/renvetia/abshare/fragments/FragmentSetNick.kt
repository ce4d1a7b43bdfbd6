/*
 * Lets the user pick a nickname, either when first setting up or when coming from the settings
 * screen. onCreate reads the old nickname and the source screen's ID from the arguments.
 * onViewCreated pre-fills the field and sends the keyboard action and the confirm button to the
 * same setNickname routine. setNickname trims and checks the text, then shows a progress dialog
 * and calls the activity-scoped view model. Its success callback returns to settings or moves on
 * to avatar setup, depending on the source screen. onPause closes a progress dialog that is still
 * showing.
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
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import co.evmevan.eggoid.extension.toast

import it.renvetia.abshare.R
import it.renvetia.abshare.activities.MainActivity
import it.renvetia.abshare.interfaces.IMainViewModel
import it.renvetia.abshare.views.CustomerProgressDialog

class FragmentSetNick : BaseFragment() {

    // Shared with the host activity; the factory builds the model with this fragment's disposables
    private val mainViewModel: IMainViewModel by createViewModelLazy(
        IMainViewModel::class,
        { requireActivity().viewModelStore },
        {
            object : ViewModelProvider.NewInstanceFactory() {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    IMainViewModel.get(requireContext(), disposables) as T
            }
        }
    )

    private var ctx: Context? = null
    private var act: FragmentActivity? = null
    private var pd: CustomerProgressDialog? = null

    /**
     * Both come from the fragment arguments. They may be null if the arguments or keys are
     * missing, and null source means the avatar flow is used.
     */
    private var oldNickname : String? = null
    private var sourceFragmentName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.let{
            ctx = it
        }

        activity?.let{
            act = it
        }

        this.oldNickname = arguments?.getString("oldNickname")
        this.sourceFragmentName = arguments?.getString("sourceFragmentName")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_set_nick, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Blank or null old values leave the field empty rather than filling it with spaces.
        if(!oldNickname.isNullOrBlank()) {
            requireView().findViewById<AppCompatEditText>(R.id.nickname_et).setText(oldNickname)
        }

        requireView().findViewById<AppCompatEditText>(R.id.nickname_et).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) {
                // An IME action gives a null event. A hardware Enter gives a down and an up. Since
                // true consumes both, only the up calls setNickname, so one press makes one
                // request.
                if (event == null || event.action == KeyEvent.ACTION_UP) {
                    setNickname()
                }
                true
            } else {
                false
            }
        }

        requireView().findViewById<AppCompatButton>(R.id.confirm_btn).setOnClickListener {
            setNickname()
        }

        // The cancel button is shown and wired only when the user came from settings. Any other
        // source hides it, so the user cannot skip choosing a nickname.
        if(this.sourceFragmentName == FragmentSettings.ID)
            requireView().findViewById<AppCompatButton>(R.id.cancel_btn).setOnClickListener {
                gotoSettings()
            }
        else
            requireView().findViewById<AppCompatButton>(R.id.cancel_btn).visibility = View.GONE
    }

    /**
     * Trims and validates the text, then saves it through the view model. Navigation happens only
     * in the success callback.
     */
    private fun setNickname() {
        var nickname = requireView().findViewById<AppCompatEditText>(R.id.nickname_et).text.toString()
        nickname = nickname.trim()

        // Lengths are counted after trimming. For example, "  ab  " becomes "ab" with length 2 and
        // is rejected, and 3 to 20 characters pass.
        if(nickname.length < 3) {
            R.string.achievement_nickname_too_short.toast(requireContext(), Toast.LENGTH_SHORT, true)
            return
        }

        if(nickname.length > 20) {
            R.string.achievement_nickname_too_long.toast(requireContext(), Toast.LENGTH_SHORT, true)
            return
        }

        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)

        // The dialog is held in pd so both callbacks and onPause can dismiss it.
        pd = CustomerProgressDialog.show(requireContext(), null, getString(R.string.default_loading))

        mainViewModel.setNickname(nickname, {
                pd?.dismiss()

            if(this.sourceFragmentName == FragmentSettings.ID)
                gotoSettings()
            else
                gotoSetAvatar()

            }, { throwable ->
                throwable.printStackTrace()
                pd?.dismiss()
                R.string.error.toast(requireContext(), Toast.LENGTH_SHORT, true)
            })
    }

    private fun gotoSettings() {
        (requireActivity() as MainActivity).startFragment(Fragments.SETTINGS, true, setBarIcon = true)
    }

    private fun gotoSetAvatar() {
        (requireActivity() as MainActivity).startFragment(Fragments.SET_AVATAR, true)
    }

    /**
     * If the fragment pauses while a request runs, the dialog is closed at once. The callback's
     * own pd?.dismiss() still runs later.
     */
    override fun onPause() {
        super.onPause()
        if (pd != null) {
            if (pd!!.isShowing) {
                pd?.dismissNow()
            }
        }
    }
}
