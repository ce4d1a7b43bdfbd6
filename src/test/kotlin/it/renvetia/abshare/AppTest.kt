/*
 * Base for the app tests. Each test starts a stub backend and points the app's API at it through a
 * system property. Only then does Robolectric create the lazily loaded application, so startup
 * reads the stub's URL. The helpers drive the real screens: launching activities and following the
 * ones started, logging in through the login form, seeding posts, laying lists out, switching
 * connectivity and waiting on other threads. Each helper that touches the UI idles the main looper
 * so posted work is done before assertions.
 */
package it.renvetia.abshare

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import backend.Account
import backend.StubBackend
import com.facebook.internal.FacebookInitProvider
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import it.renvetia.abshare.activities.AppUpdate
import it.renvetia.abshare.activities.LoginActivity
import it.renvetia.abshare.activities.MainActivity
import it.renvetia.abshare.activities.PublicContentDetailsActivity
import it.renvetia.abshare.models.Content
import it.renvetia.abshare.util.Shared
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.util.Date

/**
 * Every test runs the app against a fresh stub backend; the app is created only once the backend is up.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
abstract class AppTest {
    lateinit var backend: StubBackend

    @Before
    fun startApp() {
        backend = StubBackend()
        // Must come before the application exists; the lazy application is created only at the
        // getApplication call below.
        System.setProperty("abshare.api.url", backend.start())
        beforeApp()
        // Requests run on the calling thread; their results still reach the main looper as in the app
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        Init.appUpdate = AppUpdate()
        RuntimeEnvironment.getApplication()
        // Android starts the manifest's providers; Robolectric does not
        Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer::class.java, "it.renvetia.abshare.lifecycle-process")
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "it.renvetia.abshare.FacebookInitProvider")
        // Runs what startup posted to the main looper.
        idle()
    }

    /** Runs once the backend is up, before the app is created (and reads e.g. the published version). */
    open fun beforeApp() {}

    @After
    fun stopBackend() {
        // Restores the real io scheduler so the trampoline cannot reach another test.
        RxJavaPlugins.reset()
        backend.shutdown()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() takes the activity through create, start and resume; the intent's target class is
     * set here.
     */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent()): ActivityController<T> =
            Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().also { idle() }

    /** The activity [from] started last, checked to be of [cls]. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): Intent {
        // Idling first lets a start posted by a click happen; nextStartedActivity also removes
        // that intent from the recorded ones.
        idle()
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent?.component?.className)
        return intent
    }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    fun string(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

    val shared: Shared get() = Shared.get(RuntimeEnvironment.getApplication())

    fun user(name: String = "mario", password: String = "password1", nickname: String? = "mario", avatar: Int? = 3): Account =
            backend.addUser(name, password, "Mario", "Rossi", nickname = nickname, avatar = avatar)

    /** Logs [name] in through LoginActivity and opens the MainActivity it starts. */
    fun login(name: String = "mario", password: String = "password1"): MainActivity {
        val login = launch(LoginActivity::class.java).get()
        login.findViewById<EditText>(R.id.username_tv).setText(name)
        login.findViewById<EditText>(R.id.psw_et).setText(password)
        login.findViewById<Button>(R.id.login_btn).performClick()
        // Robolectric only records the start, so the recorded intent is launched as a real
        // activity.
        return launch(MainActivity::class.java, next(login, MainActivity::class.java)).get()
    }

    /** A post of company 1, campaign 1, titled "P<id>", released [day] days after 1970. */
    fun post(id: Int, day: Int, block: Content.() -> Unit = {}): Content = backend.addPost(Content().apply {
        this.id = id; companyId = 1; campaignId = 1; ogTitle = "P$id"; link = "http://127.0.0.1/p$id"
        // E.g. day 3 gives 3 × 86 400 000 ms, i.e. Date(259 200 000).
        releaseTime = Date(day * 86_400_000L); block()
    })

    /** Lays the list out tall enough to bind every row (as scrolling to its end would) and gives the rows' titles. */
    fun titles(rv: RecyclerView): List<String> {
        idle()
        // Exact specs of 1000 by 100 000 px make the layout manager bind every row instead of only
        // the few that fit a screen.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 100000)
        // Only attached children are read, and each must have a title_tv view.
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.title_tv).text.toString() }
    }

    /**
     * A null active network reads as offline, and a connected wifi network reads as online.
     */
    fun online(on: Boolean) = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
            .setActiveNetworkInfo(if (on) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) else null)

    /** Idles the main looper until [done] holds, for work on other threads (Glide, the Facebook SDK); 10 s at most. */
    fun until(done: () -> Boolean) {
        // 200 rounds of 50 ms give the 10 s limit; done is checked after each idle.
        repeat(200) { idle(); if (done()) return; Thread.sleep(50) }
        fail("timed out")
    }

    /** [account] logged in, then the details of post 1 (set up by [block]). */
    fun details(account: Account = user(), block: Content.() -> Unit = {}): PublicContentDetailsActivity {
        // block runs inside post's setup after the message is set, so it can override anything
        // before the backend stores the post.
        post(1, 1) { message = "Read this"; block() }
        login(account.username)
        // The details screen takes the post id from the content_id extra.
        return launch(PublicContentDetailsActivity::class.java, Intent().putExtra("content_id", 1)).get()
    }
}
