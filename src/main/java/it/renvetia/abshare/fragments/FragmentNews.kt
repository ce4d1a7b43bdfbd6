/*
 * Shows the active items of a paged private-content feed in a RecyclerView with pull-to-refresh,
 * and opens a details screen for a tapped item with shared-element transitions. Each load, whether
 * first page, pull-to-refresh, retry or an adapter paging callback, passes through refreshData to
 * fetchCompanyNews, which asks the activity-scoped view model to fetch. The list is never filled
 * from the fetch callbacks: it changes only when the observed privateContent data emits, and
 * updateUI then stores the list, feeds the adapter and works out the next page. Fetch errors are
 * split into authorization, server or timeout, and other kinds, while being offline shows a
 * snackbar with a retry action.
 */
package it.renvetia.abshare.fragments

import android.content.Context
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
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.createViewModelLazy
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
import it.renvetia.abshare.adapters.NewsAdapter
import it.renvetia.abshare.extensions.isAuthorizationError
import it.renvetia.abshare.extensions.logEvent
import it.renvetia.abshare.extensions.logout
import it.renvetia.abshare.interfaces.IMainViewModel
import it.renvetia.abshare.models.Content
import it.renvetia.abshare.util.NetManager
import it.renvetia.abshare.views.swiperefreshlayout.CustomSwipeRefreshLayout

import java.net.SocketTimeoutException

import retrofit2.HttpException

class FragmentNews : BaseFragment(), CustomSwipeRefreshLayout.OnRefreshListener {

    /**
     * Stays null until initRecyclerView runs, so updateUI's safe call does nothing before then.
     */
    private var mAdapter: NewsAdapter? = null

    // View model shared with the hosting activity
    private val mainViewModel: IMainViewModel by createViewModelLazy(
        IMainViewModel::class,
        { requireActivity().viewModelStore },
        {
            // The factory ignores modelClass and always builds the model with IMainViewModel.get.
            // Because the store is the activity's, the factory only runs when that store holds no
            // instance yet.
            object : ViewModelProvider.NewInstanceFactory() {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    IMainViewModel.get(requireContext(), disposables) as T
            }
        }
    )
    /**
     * Used only to log out after an authorization error.
     */
    private val realm: Realm by lazy { Init.realmInstance }
    /**
     * Latest filtered list; the initial empty list is what the adapter is built with.
     */
    private var companyNews: List<Content> = listOf()
    /**
     * Lazy and built from act, so it must not be touched before onCreate has assigned act.
     */
    private val netManager: NetManager by lazy { NetManager(act.applicationContext) }
    /**
     * Assigned only in onCreate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ctx: Context
    private lateinit var act: FragmentActivity
    private var snackBar: Snackbar? = null

    /**
     * Lazy for the same reason as netManager: it needs act.
     */
    private val mController: LayoutAnimationController by lazy {
        AnimationUtils.loadLayoutAnimation(act, R.anim.layout_animation_fall_down)
    }

    /**
     * This holds the page after the last loaded post's. When it becomes null, a last-item callback
     * passes null to refreshData, which then fetches nothing, so paging stops.
     */
    private var pageToDownload: Long? = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (context != null) ctx = requireContext()
        if (activity != null) act = requireActivity()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_news, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        "SectionOpened".logEvent(context, "Messages")
        requireView().findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener(this)
        // The fetch starts before the observer is registered. LiveData gives a newly active
        // observer its latest value, so a result that arrives early still reaches updateUI.
        refreshData(firstPage = true)
        initRecyclerView()
        observeData()
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout).requestLayout()
    }

    override fun onRefresh() {
        // Pull-to-refresh reloads from the first page, with page left null.
        refreshData(firstPage = true)
    }


    private fun observeData() {
        // Bound to the view lifecycle, so updates stop once the view is destroyed. A null list is
        // ignored, and inactive items are filtered out before updateUI.
        mainViewModel.privateContent.observe(viewLifecycleOwner, {
            it?.let { contentList ->
                updateUI(contentList.filter { content -> content.active })
            }
        })

    }

    private fun initRecyclerView() {
        val nsvNewsContainerInnerRv = requireView().findViewById<RecyclerView>(R.id.post_container_rv)

        nsvNewsContainerInnerRv.apply {
            isNestedScrollingEnabled = false
            mAdapter = NewsAdapter(context, companyNews).apply {
                readOnClickListener = { view, clickedNews ->
                    "MessageRead".logEvent(context)
                    makeSceneTransitionAnimation(view, clickedNews)
                }
                // Reads pageToDownload as the latest updateUI left it; once it is null, this call
                // fetches nothing.
                onLastItemLoaded = {
                    refreshData(pageToDownload)
                }
                // The adapter picks the page itself; a null page is ignored by refreshData.
                onPageChanged = { page ->
                    refreshData(page)
                }
            }

            layoutAnimation = mController

            adapter = mAdapter
        }
    }

    internal fun makeSceneTransitionAnimation(view: View, news: Content?) {

        // Either system bar view can be null, for example when the window draws no bar background.
        val navigationBar = act.findViewById<View>(android.R.id.navigationBarBackground)
        val statusBar = act.findViewById<View>(android.R.id.statusBarBackground)

        val pair1 = Pair(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME)

        // Each pair links a view to the transition name the details screen uses to match shared
        // elements.
        val pair2 = Pair(act.findViewById<View>(R.id.toolbar), "toolBar")

        val pairsList = mutableListOf(pair2)

        // A window that draws no status bar background has none to share, so it is added only if present.
        if (statusBar != null)
            // With every element present, the order becomes status bar, toolbar, image, navigation
            // bar.
            pairsList.add(0, pair1)

        // The tapped view is shared as the image only when the item has an ogImage.
        if (news?.ogImage != null) {
            val pair3 = Pair(view, "imageView")
            pairsList.add(pair3)
        }

        if (navigationBar != null)
            pairsList.add(Pair(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME))


        val options =
            ActivityOptionsCompat.makeSceneTransitionAnimation(act, *pairsList.toTypedArray())

        // A null news item sends a null content_id extra.
        startActivity(
            Intent(context, PrivateContentDetailsActivity::class.java).putExtra("content_id", news?.id),
            options.toBundle()
        )
    }

    /**
     * Example: if the last item is on page 5, the next page is 4. If it is on page 1, 1 - 1 = 0
     * fails the > 0 test, so the result is null and paging ends. A list that is empty or whose
     * last item has no page also gives null.
     */
    private fun updateUI(posts: List<Content>) {
        // The page after the last loaded item's (older pages have lower numbers), none below 1
        pageToDownload = posts.lastOrNull()?.page?.minus(1)?.takeIf { it > 0 }
        companyNews = posts
        mAdapter?.updateData(posts)
    }


    /**
     * With firstPage set, page is passed through unchanged and is null from every current caller.
     * Without it, only a non-null page fetches, and a null page does nothing at all.
     */
    private fun refreshData(page: Long? = null, firstPage: Boolean = false) {
        when {
            firstPage -> {
                // Pull-to-refresh already shows the spinner, so it is started only for the other
                // callers.
                if (!requireView().findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing)
                    requireView().findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout).startRefresh()
                fetchCompanyNews(netManager, page, firstPage = true)
            }

            page != null -> {
                fetchCompanyNews(netManager, page)
            }
        }
    }

    /**
     * Get company news from server
     *
     * @param netManager [NetManager]
     */
    private fun fetchCompanyNews(
        netManager: NetManager, page: Long? = null, firstPage: Boolean = false
    ) {
        // A null result from the connectivity check is treated like being offline.
        if (netManager.isConnectedToInternet() == true) {
            snackBar?.dismiss()

            mainViewModel.fetchPrivateContent(
                page,
                onDataReady = {
                    // The view is gone when the user left the screen before the data came
                    if (firstPage == true && view != null) {
                        // Only first-page loads stop the spinner and scroll; paging loads leave
                        // the list where it is.
                        if (requireView().findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing)
                            requireView().findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout)
                                .refreshComplete()
                        // The list scrolls to the top only while it is idle, so a scroll the user
                        // is making is not interrupted.
                        if (requireView().findViewById<RecyclerView>(R.id.post_container_rv).scrollState
                            == RecyclerView.SCROLL_STATE_IDLE
                        ) {
                            requireView().findViewById<RecyclerView>(R.id.post_container_rv)
                                .smoothScrollToPosition(0)
                        }
                    }
                },
                onError = { throwable ->
                    if (activity != null && isAdded) {
                        when {
                            // Branches are tested in order, so an authorization error is handled
                            // by logging out even if it is also an HttpException.
                            throwable.isAuthorizationError() -> {
                                // Force re-login
                                realm.logout(ctx, disposables)
                            }

                            // Server and timeout failures get a short toast and a log entry.
                            throwable is HttpException || throwable is SocketTimeoutException -> {
                                R.string.error_server.toast(ctx, Toast.LENGTH_SHORT, true)
                                throwable.error("fetchPrivateContent")
                            }

                            else -> {
                                // Any other failure gets a dialog and is logged under the tag
                                // RealmException.
                                MaterialDialog.Builder(ctx)
                                    .title(R.string.error)
                                    .content(R.string.unknown_error_desc)
                                    .positiveText(R.string.default_ok)
                                    .show()

                                throwable.error("RealmException")
                            }
                        }

                        // The spinner is stopped for every error kind, after the specific handling
                        // above, while the fragment still has its view.
                        if (view != null && requireView().findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing)
                            requireView().findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout)
                                .refreshComplete()
                    }
                }
            )
        } else {
            // Offline: the spinner is stopped first so it does not keep running behind the
            // snackbar.
            if (requireView().findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing)
                requireView().findViewById<CustomSwipeRefreshLayout>(R.id.swipe_refresh_layout)
                    .refreshComplete()


            // The indefinite snackbar stays until OK is pressed or a later fetch finds a
            // connection and dismisses it.
            snackBar =
                Snackbar.make(
                    requireView().findViewById<ConstraintLayout>(R.id.news_root),
                    this.getString(R.string.error_connectionErrorDesc),
                    Snackbar.LENGTH_INDEFINITE
                )
            snackBar?.setAction(
                this.getString(R.string.default_ok)
            ) {
                // OK retries from the first page, which checks connectivity again and shows a new
                // snackbar if still offline.
                refreshData(firstPage = true)
            }?.show()
        }
    }
}
