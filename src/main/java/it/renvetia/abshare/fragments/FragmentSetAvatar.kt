/*
 * Lets the user pick an avatar from a grid and saves it through the view model scoped to the host
 * activity. Arguments read in onCreate set the preselected item. The sourceFragmentName argument
 * decides whether cancel is offered and where a successful save navigates. Confirming shows a
 * progress dialog that the save callbacks dismiss. onPause also dismisses the dialog, so it is not
 * left showing when the screen pauses.
 */
package it.renvetia.abshare.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.createViewModelLazy
import androidx.recyclerview.widget.RecyclerView
import co.evmevan.eggoid.extension.toast
import it.renvetia.abshare.R
import it.renvetia.abshare.activities.MainActivity
import it.renvetia.abshare.adapters.AvatarAdapter
import it.renvetia.abshare.adapters.GridSpacingItemDecoration
import it.renvetia.abshare.interfaces.IMainViewModel
import it.renvetia.abshare.views.CustomerProgressDialog

class FragmentSetAvatar : BaseFragment() {

    private lateinit var ctx: Context
    private var act: FragmentActivity? = null
    private var sourceFragmentName: String? = null
    private lateinit var avatarAdapter: AvatarAdapter
    private var pd: CustomerProgressDialog? = null

    // View model shared with the host activity
    private val mainViewModel: IMainViewModel by createViewModelLazy(
        IMainViewModel::class,
        { requireActivity().viewModelStore }
    ) { AvatarViewModelFactory(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        context?.let { ctx = it }
        activity?.let { act = it }

        arguments?.getString("sourceFragmentName").also { sourceFragmentName = it }

        avatarAdapter = AvatarAdapter(ctx)

        // Bundle.getInt returns 0 when oldAvatar is absent, so in that case selectedId is set to
        // 0; only a negative value leaves selectedId untouched.
        arguments?.getInt("oldAvatar").also {
            val avatarId = if (it != null && it < 0) null else it
            
            if (avatarId != null && avatarId >= 0) {
                avatarAdapter.selectedId = avatarId
                avatarAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_set_avatar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.avatar_list).apply {
            adapter = avatarAdapter
        }

        requireView().findViewById<RecyclerView>(R.id.avatar_list).apply {
            addItemDecoration(GridSpacingItemDecoration(4, 50, false))
        }

        requireView().findViewById<AppCompatButton>(R.id.confirm_btn).setOnClickListener {
            setAvatar()
        }

        // Cancel is only usable when the screen was opened from settings; from any other source
        // the button is hidden.
        if (sourceFragmentName == FragmentSettings.ID) {
            requireView().findViewById<AppCompatButton>(R.id.cancel_btn).setOnClickListener {
                gotoSettings()
            }
        } else {
            requireView().findViewById<AppCompatButton>(R.id.cancel_btn).visibility = View.GONE
        }
    }

    /**
     * Without a selection it only toasts and returns, so no dialog is shown; otherwise the dialog
     * stays up until one of the two callbacks runs. Success goes back to settings when that was
     * the source, or else to the MAIN_ACHIEVEMENT fragment; failure logs, toasts and keeps the
     * user on this screen to retry.
     */
    private fun setAvatar() {
        val selectedAvatarId = avatarAdapter.selectedId ?: run  {
            R.string.achievement_must_select_avatar.toast(requireContext(), Toast.LENGTH_SHORT, true)

            return
        }

        pd = CustomerProgressDialog.show(requireContext(), null, getString(R.string.default_loading))

        mainViewModel.setAvatar(
            selectedAvatarId,
            {
                pd?.dismiss()

                if (sourceFragmentName == FragmentSettings.ID) {
                    gotoSettings()
                } else {
                    gotoBadge()
                }
            },
            {
                it.printStackTrace()
                pd?.dismiss()
                R.string.error.toast(requireContext(), Toast.LENGTH_SHORT, true)
            }
        )
    }

    private fun gotoSettings() {
        (requireActivity() as MainActivity).startFragment(Fragments.SETTINGS, true, setBarIcon = true)
    }

    private fun gotoBadge() {
        (requireActivity() as MainActivity).startFragment(Fragments.MAIN_ACHIEVEMENT, true)
    }

    /**
     * dismissNow removes a still-showing dialog immediately when the fragment pauses, so a pending
     * save does not leave it on screen.
     */
    override fun onPause() {
        super.onPause()

        if (pd != null && pd?.isShowing == true) pd?.dismissNow()
    }

}
