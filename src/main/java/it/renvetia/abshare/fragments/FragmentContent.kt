/*
 * Shows a pull-to-refresh, paged list of content items, public or private depending on the
 * subclass's isPrivate value. onViewCreated starts a first-page fetch, builds the RecyclerView and
 * then observes the view model's LiveData. Every fetch goes through fetchUserPosts, which calls
 * the view model with success and failure callbacks, while the observer filters each emitted list
 * to active items and hands it to the adapter. The success callback and the observer share
 * loadedFirstPage, so Facebook analytics run once after each first-page load. Tapping an item
 * opens a details activity with a shared-element transition.
 */
package it.renvetia.abshare.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import co.evmevan.eggoid.extension.error
import co.evmevan.eggoid.extension.toast

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.Snackbar

import io.realm.Realm

import it.renvetia.abshare.Init
import it.renvetia.abshare.R
import it.renvetia.abshare.activities.PrivateContentDetailsActivity
import it.renvetia.abshare.activities.PublicContentDetailsActivity
import it.renvetia.abshare.adapters.ContentAdapter
import it.renvetia.abshare.extensions.isAuthorizationError
import it.renvetia.abshare.extensions.logEvent
import it.renvetia.abshare.extensions.logout
import it.renvetia.abshare.facebookAnalytics.FacebookAnalytics
import it.renvetia.abshare.interfaces.IMainViewModel
import it.renvetia.abshare.models.Content
import it.renvetia.abshare.util.FacebookUtils
import it.renvetia.abshare.util.NetManager
import it.renvetia.abshare.views.swiperefreshlayout.CustomSwipeRefreshLayout

import java.net.SocketTimeoutException

import retrofit2.HttpException

abstract class FragmentContent : BaseFragment(), CustomSwipeRefreshLayout.OnRefreshListener {

    /**
     * The factory ignores modelClass and always returns IMainViewModel.get with this fragment's
     * disposables, so the cast to T is unchecked.
     */
    private val mainViewModel by viewModels<IMainViewModel> {
        object : ViewModelProvider.NewInstanceFactory() {
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                return IMainViewModel.get(requireContext(), disposables) as T
            }
        }
    }

    private val realm: Realm by lazy { Init.realmInstance }
    /**
     * A successful fetch sets this to its firstPage value, so a later-page success clears it. The
     * next LiveData emission resets it and runs the analytics once.
     */
    private var loadedFirstPage: Boolean = false
    /**
     * This is the current filtered list, replaced as a whole in updateUI and used to seed a newly
     * created adapter.
     */
    private var userContents = listOf<Content>()
    private val netManager: NetManager by lazy { NetManager(requireActivity().applicationContext) }
    private val mController: LayoutAnimationController by lazy {
        AnimationUtils.loadLayoutAnimation(
            requireActivity(), R.anim.layout_animation_fall_down
        )
    }
    private var mAdapter: ContentAdapter? = null
    /**
     * Kept so that the next online fetch can dismiss the offline snackbar.
     */
    private var snackBar: Snackbar? = null
    /**
     * This flag selects the LiveData, the fetch call, the analytics label and the details
     * activity.
     */
    internal abstract val isPrivate: Boolean
    private val facebookUtils: FacebookUtils by lazy {
        FacebookUtils(
            requireContext(), netManager, disposables
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logEvent("SectionOpened", context, if (isPrivate) "Private" else "Home")

        requireView().findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout)
            .setOnRefreshListener(this)

        // The fetch starts before the adapter and observer exist. This works because updateUI
        // reaches the adapter only through a safe call.
        refreshData(firstPage = true)
        initRecyclerView()
        observeData()
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout)
            .requestLayout()
    }

    override fun onRefresh() {
        refreshData(firstPage = true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        facebookUtils.onActivityResult(requestCode, resultCode, data)
    }

    private fun observeData() {
        val dataLiveData =
            if (isPrivate) mainViewModel.privateContent else mainViewModel.publicContent
        // The observer is tied to the view lifecycle. A null list is skipped. For example, an
        // emission of three items with one inactive shows two.
        dataLiveData.observe(viewLifecycleOwner) { list ->
            // Analytics are retrieved once after each first-page load
            if (loadedFirstPage) {
                loadedFirstPage = false
                facebookUtils.checkPermissions {
                    FacebookAnalytics(requireContext()).retrieveFacebookAnalytics(list)
                }
            }
            list?.let { updateUI(it.filter { content -> content.active }) }
        }
    }

    private fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.post_container_rv).apply {
            isNestedScrollingEnabled = false
            // This is empty on the first creation, but it holds the last shown list when the view
            // is recreated.
            mAdapter = ContentAdapter(context, userContents)
            mAdapter?.apply {
                readOnClickListener = {
                    logEvent("ArticleRead", context, it.id.toString())
                    makeSceneTransitionAnimation(it.id)
                }
                // A null page from the adapter is ignored, because refreshData then runs its
                // non-first-page branch, which needs a page.
                onPageChanged = { page: Long? ->
                    refreshData(page)
                }
            }
            layoutAnimation = mController
            adapter = mAdapter
        }
    }

    /**
     * If filtering leaves nothing, for example a page whose items are all inactive, the next page
     * is requested at once. This can repeat page after page until an active item appears.
     */
    internal fun updateUI(contents: List<Content>) {
        userContents = contents

        mAdapter?.updateData(userContents)
        if (userContents.isEmpty()) {
            mainViewModel.fetchNextContentPage(isPrivate)
        }
    }

    /**
     * When firstPage is true, the spinner is started unless a pull gesture already shows it, and
     * page is passed on as given (null from every caller shown). Otherwise the fetch needs a
     * non-null page.
     */
    private fun refreshData(page: Long? = null, firstPage: Boolean = false) {
        if (firstPage) {
            if (!requireView().findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing) {
                requireView().findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout)
                    .startRefresh()
            }
            fetchUserPosts(netManager, page, true)
        } else {
            page?.let { fetchUserPosts(netManager, page) }
        }
    }

    private fun fetchUserPosts(netManager: NetManager, page: Long? = null, firstPage: Boolean = false) {
        // The check compares with true, so a null connectivity result is treated as offline.
        if (netManager.isConnectedToInternet() == true) {
            snackBar?.dismiss()
            // Marks whether this was a first-page load for the observer. On a first page it also
            // stops the spinner and returns to the top.
            val onSuccess: () -> Unit = {
                loadedFirstPage = firstPage
                // The view is gone when the user left the screen before the data came
                if (firstPage) {
                    if (view?.findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout)
                            ?.isRefreshing == true
                    ) {
                        view?.findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout)
                            ?.refreshComplete()
                    }
                    view?.findViewById<RecyclerView>(R.id.post_container_rv)
                        ?.run {
                            // The list scrolls to the top only while the user isn't dragging or
                            // flinging it.
                            if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                                this.smoothScrollToPosition(0)
                            }
                        }
                }
            }
            // This does nothing once the fragment is detached, because requireContext would throw.
            val onFail: (Throwable) -> Unit = {
                if (activity != null && isAdded) {

                    // Errors are checked in order. Authorization errors log the user out, HTTP
                    // errors and timeouts show a toast, and anything else shows a dialog.
                    when {
                        it.isAuthorizationError() -> realm.logout(requireContext(), disposables)
                        it is HttpException || it is SocketTimeoutException -> {
                            toast(R.string.error_server, requireContext(), Toast.LENGTH_SHORT, true)
                            error(it, "fetchPublicContent-1")
                        }
                        else -> {
                            context?.run {
                                MaterialDialog.Builder(this)
                                    .title(R.string.error)
                                    .content(R.string.unknown_error_desc)
                                    .positiveText(R.string.default_ok).show()
                            }
                            error(it, "fetchPublicContent-2")
                        }
                    }

                    // The spinner is stopped on every failure, whichever branch ran above, while
                    // the fragment still has its view.
                    if (view?.findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout)
                            ?.isRefreshing == true
                    ) {
                        view?.findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout)
                            ?.refreshComplete()
                    }
                }
            }

            if (isPrivate) {
                mainViewModel.fetchPrivateContent(page, onSuccess, onFail)
            } else {
                mainViewModel.fetchPublicContent(page, null, onSuccess, onFail)
            }
        } else {
            // Offline, the spinner stops and an indefinite snackbar appears whose Retry action
            // reruns a first-page refresh. The new snackbar replaces the stored reference.
            if (requireView().findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing) {
                requireView().findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout)
                    .refreshComplete()
            }
            val snackbarMessage = getString(R.string.error_connectionErrorTitle)
            snackBar = Snackbar.make(
                requireView().findViewById<ConstraintLayout>(R.id.home_root),
                snackbarMessage,
                Snackbar.LENGTH_INDEFINITE
            )
            snackBar?.setAction(
                getString(R.string.default_retry)
            ) { refreshData(firstPage = true) }?.show()
        }
    }

    internal fun makeSceneTransitionAnimation(contentId: Int?) {
        val activity = requireActivity()
        val navigationBackground =
            activity.findViewById<View>(android.R.id.navigationBarBackground)
        val statusBackground = activity.findViewById<View>(android.R.id.statusBarBackground)
        val toolBar = activity.findViewById<View>(R.id.toolbar)

        // Each of the three lookups may return null, so only the views found are added as shared
        // elements. With no toolbar, for example, two pairs are passed.
        val pairs = mutableListOf<Pair<View, String>>()
        if (statusBackground != null) {
            pairs.add(Pair(statusBackground, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME))
        }
        if (toolBar != null) {
            pairs.add(Pair(toolBar, "toolBar"))
        }
        if (navigationBackground != null) {
            pairs.add(Pair(navigationBackground, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME))
        }

        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, *pairs.toTypedArray())

        // The content id goes in the "content_id" extra, and a null id is stored as a null
        // Integer.
        val intentClass =
            if (isPrivate) PrivateContentDetailsActivity::class.java else PublicContentDetailsActivity::class.java
        startActivity(
            Intent(
                activity, intentClass
            ).putExtra("content_id", contentId),
            options.toBundle()
        )
    }
}
