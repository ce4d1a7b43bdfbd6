package it.renvetia.abshare

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import backend.Account
import backend.StubBackend
import com.facebook.internal.FacebookInitProvider
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import it.renvetia.abshare.activities.AppUpdate
import it.renvetia.abshare.activities.LoginActivity
import it.renvetia.abshare.activities.MainActivity
import it.renvetia.abshare.util.Shared
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowToast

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
        System.setProperty("abshare.api.url", backend.start())
        beforeApp()
        // Requests run on the calling thread; their results still reach the main looper as in the app
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        Init.appUpdate = AppUpdate()
        RuntimeEnvironment.getApplication()
        // Android starts the manifest's providers; Robolectric does not
        Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer::class.java, "it.renvetia.abshare.lifecycle-process")
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "it.renvetia.abshare.FacebookInitProvider")
        idle()
    }

    /** Runs once the backend is up, before the app is created (and reads e.g. the published version). */
    open fun beforeApp() {}

    @After
    fun stopBackend() {
        RxJavaPlugins.reset()
        backend.shutdown()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent()): ActivityController<T> =
            Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().also { idle() }

    /** The activity [from] started last, checked to be of [cls]. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): Intent {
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
        return launch(MainActivity::class.java, next(login, MainActivity::class.java)).get()
    }
}
