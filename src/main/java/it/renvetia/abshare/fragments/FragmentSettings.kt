/*
 * Runs the settings screen, where each row is a Groupie built from an icon and a label, and each
 * row opens a password dialog, one of the profile editors, the logout confirmation or the privacy
 * policy. The activity-scoped view model's myStats feeds cached current values into the nickname,
 * avatar and Instagram fields, and hides any row whose value is null. Those cached values are
 * later handed to the editor fragments in a Bundle. The password flow runs from the dialog through
 * updatePassword to UserServices, with pd visible until a callback finishes. onPause dismisses
 * whichever dialogs are still open.
 */
package it.renvetia.abshare.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import co.evmevan.eggoid.Groupie
import co.evmevan.eggoid.Nil
import co.evmevan.eggoid.ServiceFactory
import co.evmevan.eggoid.extension.error
import co.evmevan.eggoid.extension.network
import co.evmevan.eggoid.extension.toast

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.textfield.TextInputEditText
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.Observable
import io.reactivex.functions.Function3
import io.reactivex.rxkotlin.addTo
import io.realm.Realm

import it.renvetia.abshare.Init
import it.renvetia.abshare.R
import it.renvetia.abshare.activities.MainActivity
import it.renvetia.abshare.extensions.getAuthData
import it.renvetia.abshare.extensions.isAuthorizationError
import it.renvetia.abshare.extensions.logEvent
import it.renvetia.abshare.extensions.logout
import it.renvetia.abshare.extensions.openPrivacyPolicy
import it.renvetia.abshare.interfaces.IMainViewModel
import it.renvetia.abshare.models.UserAnalytics
import it.renvetia.abshare.models.UserInfo
import it.renvetia.abshare.network.UserServices
import it.renvetia.abshare.util.Shared
import it.renvetia.abshare.views.CustomerProgressDialog

import retrofit2.HttpException

import java.net.SocketTimeoutException

/**
 * Listeners are bound in onViewCreated, and the rows' visibility is driven by the view model's
 * data afterwards.
 */
class FragmentSettings : BaseFragment() {
    companion object {
        const val ID = "FragmentSettings"
    }

    // View model shared with the hosting activity
    private val mainViewModel: IMainViewModel by createViewModelLazy(IMainViewModel::class, { requireActivity().viewModelStore }, {
        // ViewModelProvider calls this factory only when the activity's store holds no
        // IMainViewModel yet, so the instance from IMainViewModel.get is shared with the activity
        // and its other fragments.
        object : ViewModelProvider.NewInstanceFactory() {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = IMainViewModel.get(requireContext(), disposables) as T
        }
    })
    /**
     * The Realm instance is taken from Init only on first access; updatePassword and logout both
     * reach it through this property.
     */
    internal val realm: Realm by lazy { Init.realmInstance }
    /**
     * Null until myStats first emits; changeAvatar sends -1 in place of null.
     */
    private var oldAvatar: Int? = null
    /**
     * Cached from myStats; null also keeps the nickname row hidden.
     */
    private var oldNickname: String? = null
    private var oldInstagramNickname: String? = null
    /**
     * Kept so that onPause can dismiss the dialog and so that its dismiss listener can drop the
     * button-enabling subscription.
     */
    private var changePasswordDialog: MaterialDialog? = null
    /**
     * Shared by updatePassword and logout; onPause may null it, which turns later pd?.dismiss()
     * calls in network callbacks into no-ops.
     */
    var pd: CustomerProgressDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logEvent("SectionOpened", context, "Settings")
        requireView().findViewById<TextView>(R.id.app_version_tv).text = getString(R.string.settings_appVersion, "0.43.8")
        // The same click action is attached through a Groupie of the row's icon and label.
        Groupie(requireView().findViewById<ImageView>(R.id.change_password_iv), requireView().findViewById<TextView>(R.id.change_password_tv)).setOnClickListener { changePassword() }
        Groupie(requireView().findViewById<ImageView>(R.id.change_nickname_iv), requireView().findViewById<TextView>(R.id.change_nickname_tv)).setOnClickListener { changeNickname() }
        Groupie(requireView().findViewById<ImageView>(R.id.change_avatar_iv), requireView().findViewById<TextView>(R.id.change_avatar_tv)).setOnClickListener { changeAvatar() }
        Groupie(requireView().findViewById<ImageView>(R.id.change_instagram_nickname_iv), requireView().findViewById<TextView>(R.id.change_instagram_nickname_tv)).setOnClickListener { changeInstagramNickname() }
        Groupie(requireView().findViewById<ImageView>(R.id.logout_iv), requireView().findViewById<TextView>(R.id.logout_tv)).setOnClickListener { logout() }
        requireView().findViewById<TextView>(R.id.privacy_policy_label).setOnClickListener { context?.openPrivacyPolicy() }
        // Must run after the view exists, because the observer uses viewLifecycleOwner and
        // requireView().
        observeData()
    }

    private fun observeData() {
        // Every emission overwrites all three cached values and reapplies visibility; for example,
        // instagram_nick null gives View.GONE for that row and null for the cached value.
        mainViewModel.myStats.observe(viewLifecycleOwner, Observer<UserAnalytics> {
            oldNickname = it.nickname
            Groupie(requireView().findViewById<ImageView>(R.id.change_nickname_iv), requireView().findViewById<TextView>(R.id.change_nickname_tv)).setVisibility(if (oldNickname == null) View.GONE else View.VISIBLE)
            oldAvatar = it.avatar
            Groupie(requireView().findViewById<ImageView>(R.id.change_avatar_iv), requireView().findViewById<TextView>(R.id.change_avatar_tv)).setVisibility(if (oldAvatar == null) View.GONE else View.VISIBLE)
            oldInstagramNickname = it.instagram_nick
            Groupie(requireView().findViewById<ImageView>(R.id.change_instagram_nickname_iv), requireView().findViewById<TextView>(R.id.change_instagram_nickname_tv)).setVisibility(if (oldInstagramNickname == null) View.GONE else View.VISIBLE)
        })
    }

    override fun onResume() {
        super.onResume()
        // Each resume makes the root view focusable in touch mode and gives it focus.
        view?.let {
            it.isFocusableInTouchMode = true
            it.requestFocus()
        }
    }

    override fun onPause() {
        super.onPause()
        // Dismissing here keeps dialogs from outliving the paused fragment, and clearing the
        // reference prevents a later dismiss on a stale dialog.
        if (pd != null && pd!!.isShowing) {
            pd!!.dismissNow()
            pd = null
        }
        if (changePasswordDialog != null && changePasswordDialog!!.isShowing) {
            changePasswordDialog!!.dismiss()
            changePasswordDialog = null
        }
    }

    private fun changePassword() {
        // onPositive checks are ordered blank, then mismatch, then length; for example, new
        // "abcdefgh" with repeat "abcdefgx" shows the different-passwords toast before any length
        // check.
        changePasswordDialog = MaterialDialog.Builder(requireContext()).title(R.string.settings_changePassword).titleColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary)).customView(R.layout.dialog_change_password, true).positiveText(R.string.default_ok).negativeText(R.string.default_cancel).onPositive { dialog, _ ->
            val oldpassword = dialog.customView?.findViewById<TextInputEditText>(R.id.old_password_et)?.text.toString().trim()
            val newpassword = dialog.customView?.findViewById<TextInputEditText>(R.id.new_password_et)?.text.toString().trim()
            val confirmpassword = dialog.customView?.findViewById<TextInputEditText>(R.id.repeat_password_et)?.text.toString().trim()
            if (newpassword.isBlank() || oldpassword.isBlank() || confirmpassword.isBlank()) {
                R.string.error_missingField.toast(requireContext(), Toast.LENGTH_SHORT, true)
            } else if (newpassword != confirmpassword) {
                R.string.error_passwordsAreDifferent.toast(requireContext(), Toast.LENGTH_SHORT, true)
            } else if (newpassword.length < 8) {
                R.string.password_too_short.toast(requireContext(), Toast.LENGTH_SHORT, true)
            } else {
                updatePassword(oldpassword, newpassword)
            }
        }.show()

        // OK starts disabled and is enabled only by the combineLatest result below.
        val okBtn = changePasswordDialog!!.getActionButton(DialogAction.POSITIVE)
        okBtn.isEnabled = false
        changePasswordDialog?.customView?.let {
            // combineLatest emits only after all three fields have emitted; textChanges emits the
            // current text on subscribe. The raw length must be above 7, so "   abc  " (8 chars)
            // enables OK, but after trimming it is "abc" and the length check shows
            // password_too_short. The subscription is removed from disposables when the dialog is
            // dismissed.
            Observable.combineLatest(RxTextView.textChanges(it.findViewById(R.id.new_password_et)).map { text -> text.length > 7 }, RxTextView.textChanges(it.findViewById(R.id.old_password_et)).map { text -> text.length > 7 }, RxTextView.textChanges(it.findViewById(R.id.repeat_password_et)).map { text -> text.length > 7 },
                    Function3<Boolean, Boolean, Boolean, Boolean> { isNewValid, isOldValid, isRepeatValid -> isNewValid && isOldValid && isRepeatValid }).subscribe { enable ->
                        okBtn.isEnabled = enable
                    }.also { sub -> changePasswordDialog?.setOnDismissListener { disposables.remove(sub) } }.addTo(disposables)
        }
    }

    private fun updatePassword(oldPassword: String, newPassword: String) {
        // The progress dialog is shown before the lookup, so the else branch at the end must
        // dismiss it.
        pd = CustomerProgressDialog.show(requireContext(), null, getString(R.string.default_loading))
        // lastUser selects which stored auth record supplies the token, company and user ids.
        val lastUser = Shared.get(requireContext()).lastUser

        val data = UserInfo()
        val authData = realm.getAuthData(lastUser)

        // The request is sent only when both ids from authData are non-null; otherwise the user
        // sees only the progress dialog closing.
        val (companyId, userId) = Nil(authData?.companyId, authData?.userId)

        if (companyId != null && userId != null) {
            data.apply {
                current_password = oldPassword
                password = newPassword
                // The confirmation is sent as newPassword because equality was already checked in
                // the dialog.
                password_confirmation = newPassword
            }

            ServiceFactory().with(UserServices::class).updateUserData(authData?.token, companyId, userId, data).network(
                    disposables,
                    { myUserResponse ->
                        pd?.dismiss()
                        R.string.data_updated.toast(requireContext(), Toast.LENGTH_SHORT, true)
                    }, { error ->
                if (error is HttpException && error.code() == 400) {
                    R.string.error_wrongParameters.toast(requireContext(), Toast.LENGTH_SHORT, true)
                    pd?.dismiss()
                } else if (error.isAuthorizationError()) {
                    // An authorization error logs the user out, and both logout callbacks close
                    // the progress dialog.
                    realm.logout(requireContext(), disposables,
                            {
                                pd?.dismiss()
                            }, {
                        pd?.dismiss()
                    })
                } else if (error is HttpException || error is SocketTimeoutException) {
                    R.string.error_server.toast(requireContext(), Toast.LENGTH_SHORT, true)
                    pd?.dismiss()
                    error(error, "updateUserData")
                } else {
                    // Any other error gets a blocking dialog and is logged under the
                    // "RealmException" tag.
                    MaterialDialog.Builder(requireContext())
                            .title(R.string.error)
                            .content(R.string.unknown_error_desc)
                            .positiveText(R.string.default_ok)
                            .show()
                    error(error, "RealmException")
                    pd?.dismiss()
                }
            })
        } else {
            pd?.dismiss()
        }
    }

    private fun changeNickname() {
        // Assumes the host is MainActivity; startFragment receives this fragment's ID as the
        // source plus the cached value, which may be null.
        with(requireActivity() as MainActivity) {
            val toSend = Bundle().apply {
                putString("sourceFragmentName", ID)
                putString("oldNickname", oldNickname)
            }
            startFragment(Fragments.SET_NICK, true, toSend, true)
        }
    }

    private fun changeAvatar() {
        with(requireActivity() as MainActivity) {
            val toSend = Bundle().apply {
                putString("sourceFragmentName", ID)
                // -1 marks a missing avatar, because a Bundle int cannot hold null.
                putInt("oldAvatar", oldAvatar ?: -1)
            }
            startFragment(Fragments.SET_AVATAR, true, toSend, true)
        }
    }

    private fun changeInstagramNickname() {
        with(requireActivity() as MainActivity) {
            val toSend = Bundle().apply {
                putString("sourceFragmentName", ID)
                putString("oldInstagramNickname", oldInstagramNickname)
            }
            startFragment(Fragments.SET_INSTAGRAM_NICK, true, toSend, true)
        }
    }

    private fun logout() {
        // Logout happens only after confirmation; the progress dialog is shown on OK, and both
        // completion callbacks of realm.logout dismiss it.
        MaterialDialog.Builder(requireContext())
                .title(R.string.settings_logout)
                .content(R.string.settings_logout_message)
                .positiveText(R.string.default_ok)
                .negativeText(R.string.default_cancel)
                .onPositive { _, _ ->
                    pd = CustomerProgressDialog.show(requireActivity(), null, getString(R.string.default_loading))
                    realm.logout(requireContext(), disposables,
                            {
                                pd?.dismiss()
                            }, {
                        pd?.dismiss()
                    })
                }.show()
    }
}
