/*
 * Shows the user's shared posts in a paged list with pull-to-refresh. Loading starts in
 * refreshData, which goes to fetchUserPosts and then to the view model's fetchPublicContent. The
 * list itself does not come from those callbacks: it arrives through the view model's
 * sharedContent, which is filtered to active items and passed to the adapter. The callbacks only
 * stop the spinner, scroll back to the top, or report errors. When offline, an indefinite snackbar
 * offers a retry.
 */
package it.renvetia.abshare.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.Observer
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
import it.renvetia.abshare.adapters.SharedPostsAdapter
import it.renvetia.abshare.extensions.isAuthorizationError
import it.renvetia.abshare.extensions.logEvent
import it.renvetia.abshare.extensions.logout
import it.renvetia.abshare.interfaces.IMainViewModel
import it.renvetia.abshare.models.Content
import it.renvetia.abshare.util.NetManager
import it.renvetia.abshare.views.swiperefreshlayout.CustomSwipeRefreshLayout
import kotlinx.android.synthetic.main.fragment_archive.*
import java.net.SocketTimeoutException
import retrofit2.HttpException

class FragmentArchive : BaseFragment(), CustomSwipeRefreshLayout.OnRefreshListener {

    private var mAdapter: SharedPostsAdapter? = null
    /**
     * The view model is scoped to the activity's store, so it is shared with other fragments of
     * that activity, and the factory builds it through IMainViewModel.get using this fragment's
     * disposables.
     */
    private val mainViewModel by createViewModelLazy(IMainViewModel::class, { requireActivity().viewModelStore }) {
        object : ViewModelProvider.NewInstanceFactory() {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return IMainViewModel.get(requireContext(), disposables) as T
            }
        }
    }
    private var snackBar: Snackbar? = null
    private lateinit var ctx: Context
    private lateinit var act: FragmentActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_archive, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ctx and act are only set here, so ctx, netManager and mController must not be touched
        // before onCreate.
        context?.let { ctx = it }
        activity?.let { act = it }
    }

    private val realm: Realm by lazy { Init.realmInstance }

    private val netManager: NetManager by lazy {
        NetManager(act)
    }

    /**
     * Holds the last filtered list and seeds the adapter when it is created.
     */
    private var userContents = listOf<Content>()

    private val mController: LayoutAnimationController by lazy {
        AnimationUtils.loadLayoutAnimation(ctx, R.anim.layout_animation_fall_down)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logEvent("SectionOpened", context, "Archive")
        initRecyclerView()
        swipe_refresh_layout.setOnRefreshListener(this)
        // The RecyclerView is set up first so mAdapter exists before any observed data reaches
        // updateUI.
        refreshData(firstPage = true)
        observeData()
    }

    override fun onResume() {
        super.onResume()
        swipe_refresh_layout.requestLayout()
    }

    override fun onRefresh() {
        refreshData(firstPage = true)
    }

    private fun observeData() {
        mainViewModel.sharedContent.observe(viewLifecycleOwner, Observer {
            // Only items with active set to true are shown; a null emission is ignored.
            it?.filter { it.active }?.let { updateUI(it) }
        })
    }

    private fun updateUI(contents: List<Content>) {
        userContents = contents
        mAdapter?.updateData(contents)
    }

    private fun initRecyclerView() {
        post_container_rv.apply {
            isNestedScrollingEnabled = false
            mAdapter = SharedPostsAdapter(context, userContents)
            // The adapter calls this with the next page number to load more items.
            mAdapter?.onPageChanged = { refreshData(it) }
            layoutAnimation = mController
            adapter = mAdapter
        }
    }

    /**
     * firstPage wins over nextPage; if firstPage is not true and nextPage is null, nothing is
     * fetched.
     */
    private fun refreshData(nextPage: Long? = null, firstPage: Boolean? = false) {
        if (firstPage == true) {
            // Starts the spinner only when a swipe gesture has not already started it, which
            // happens when this is reached through onRefresh.
            if (!swipe_refresh_layout.isRefreshing) swipe_refresh_layout.startRefresh()
            fetchUserPosts(nextPage, true)
        } else if (nextPage != null) {
            fetchUserPosts(nextPage)
        }
    }

    private fun fetchUserPosts(nextPage: Long? = null, firstPage: Boolean? = false) {
        if (netManager.isConnectedToInternet() == true) {
            // Clears any earlier offline snackbar once the connection is back.
            snackBar?.dismiss()
            mainViewModel.fetchPublicContent(nextPage, true, {
                // On success, only a first-page load stops the spinner and scrolls to the top, and
                // only when the list is not being scrolled.
                if (firstPage == true) {
                    // The view may already be gone when the callback runs, so the views are
                    // null-checked.
                    if (swipe_refresh_layout != null && swipe_refresh_layout.isRefreshing) swipe_refresh_layout?.refreshComplete()
                    if (post_container_rv != null && post_container_rv.scrollState == RecyclerView.SCROLL_STATE_IDLE) post_container_rv?.smoothScrollToPosition(0)
                }
            }, {
                // Errors are reported only while the fragment is still attached. Authorization
                // errors log the user out, server and timeout errors show a toast, and anything
                // else shows a dialog.
                if (activity != null && isAdded) {
                    if (it.isAuthorizationError()) {
                        realm.logout(ctx, disposables)
                    } else if (it is HttpException || it is SocketTimeoutException) {
                        toast(R.string.error_server, ctx, Toast.LENGTH_SHORT, true)
                        it.error("fetchPublicContent")
                    } else {
                        MaterialDialog.Builder(ctx)
                                .title(R.string.error)
                                .content(R.string.unknown_error_desc)
                                .positiveText(R.string.default_ok)
                                .show()

                        it.error("RealmException")
                    }
                    if (swipe_refresh_layout != null && swipe_refresh_layout.isRefreshing) swipe_refresh_layout?.refreshComplete()
                }
            })
        } else {
            // Offline: stop the spinner and show a snackbar that stays until dismissed. It is kept
            // in snackBar so a later connected fetch can dismiss it, and its retry restarts from
            // the first page.
            if (swipe_refresh_layout != null && swipe_refresh_layout.isRefreshing) swipe_refresh_layout?.refreshComplete()
            snackBar = Snackbar.make(archive_root, getString(R.string.error_connectionErrorTitle), Snackbar.LENGTH_INDEFINITE)
            snackBar?.setAction(getString(R.string.default_retry)) { refreshData(firstPage = true) }?.show()
        }
    }
}
