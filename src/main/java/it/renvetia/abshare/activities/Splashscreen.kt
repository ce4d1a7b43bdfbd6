/*
 * Picks the screen that follows the splash from locally stored session state. On each resume a
 * one-time local achievement cleanup may run first, and then checkCurrentStatus branches. A stored
 * last user with a token leads to a connectivity check and a server-side token check before the
 * main screen opens. Without a user, a pending password-reset username opens the reset screen, and
 * anything else opens login. A successful token check also re-subscribes the push token when it
 * changed and refreshes stats.
 */
package it.renvetia.abshare.activities

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import co.evmevan.eggoid.ServiceFactory
import co.evmevan.eggoid.extension.error
import co.evmevan.eggoid.extension.network
import com.google.firebase.iid.FirebaseInstanceId
import io.realm.Realm
import it.renvetia.abshare.extensions.getAuthData
import it.renvetia.abshare.extensions.getToken
import it.renvetia.abshare.extensions.isAuthorizationError
import it.renvetia.abshare.extensions.logout
import it.renvetia.abshare.interfaces.IMainViewModel
import it.renvetia.abshare.network.AuthServices
import it.renvetia.abshare.network.UserServices
import it.renvetia.abshare.util.NetManager
import it.renvetia.abshare.util.Shared
import it.renvetia.abshare.viewModels.viewModel
import java.net.SocketTimeoutException

class Splashscreen : BaseAppActivity() {

    private lateinit var shared: Shared

    /**
     * Lazily built through a factory that ignores modelClass and always returns IMainViewModel.get
     * bound to this activity's disposables.
     */
    private val mainViewModel: IMainViewModel by viewModel {
        object : ViewModelProvider.NewInstanceFactory() {
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                return IMainViewModel.get(this@Splashscreen, disposables) as T
            }
        }.create(IMainViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be set here because onResume, which runs after onCreate, reads shared.
        shared = Shared.get(this)
    }

    override fun onResume() {
        super.onResume()
        if (shouldClearSomeData()) {
            // The status check waits until the clearing LiveData emits, so navigation never starts
            // before the cleanup answers.
            clearSomeData { checkCurrentStatus() }
        } else {
            checkCurrentStatus()
        }
    }

    private fun checkCurrentStatus() {
        val lastUser = shared.lastUser
        if (lastUser != null) {
            // A user with no stored token is treated like a signed-out user.
            val token = realm.getToken(lastUser)
            if (token != null) {
                checkConnection(token)
            } else {
                gotoLogin()
            }
        } else {
            val usernameForPasswordReset = shared.usernameForPasswordReset
            // Null, empty or whitespace-only usernames all fall through to login.
            if (usernameForPasswordReset.isNullOrBlank().not()) {
                startActivity(Intent(this, PasswordResetActivity::class.java))
                finish()
            } else {
                gotoLogin()
            }
        }
    }

    private fun checkConnection(token: String) {
        NetManager(applicationContext).isConnectedToInternet()?.let {
            if (it) {
                checkLogin(token)
            } else {
                // When offline, the stored token is trusted without validation and the main screen
                // opens.
                gotoMainActivity()
            }
        }
    }

    private fun checkLogin(token: String) {
        ServiceFactory().with(AuthServices::class.java).tokenInfo(token).network(disposables, {
            // The token sync and stats fetch are only started here. Navigation does not wait for
            // them, and they share the same disposables.
            checkFirebaseToken()
            updateAnalytics()
            gotoMainActivity()
        }, {
            // A timeout reports an error and closes the splash without opening another screen.
            // Authorization errors go to realm.logout, and any other failure opens login.
            when (it) {

                is SocketTimeoutException -> {
                    error("non c'è internet", "no_internet")
                    finish()
                }
                else -> {
                    if (it.isAuthorizationError()) {
                        realm.logout(this, disposables)
                    } else {
                        gotoLogin()
                    }
                }
            }
        })
    }


    private fun updateAnalytics() {
        mainViewModel.fetchMyStats()
    }

    private fun checkFirebaseToken() {
        val shared = Shared.get(this)
        val firebaseToken = shared.notificationToken
        // Runs only when the Firebase token differs from the saved one.
        FirebaseInstanceId.getInstance().token?.let { newToken ->
            if (firebaseToken != newToken) {
                val realm = Realm.getDefaultInstance()
                val token = realm.getAuthData(Shared.get(this).lastUser)?.token
                realm.close()


                if (token != null) {
                    ServiceFactory()
                        .with(UserServices::class.java)
                        .subscribeNotifications(token, newToken)
                        .network(disposables, {
                            // The saved token changes only after the server accepts it, so a
                            // failed call is retried on a later check.
                            shared.notificationToken = newToken
                        }, {
                            error(it, "checkFirebaseToken")
                        })
                }
            }
        }
    }


    private fun gotoMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun gotoLogin() {
        // When the last user has no stored auth data, the token is null and no subscription is
        // sent.
        checkFirebaseToken()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    // Locally stored achievements are cleared once, until version 438 has been recorded
    private fun shouldClearSomeData(): Boolean = shared.lastClearedVersion < 438

    private fun clearSomeData(callback: () -> Unit) {
        mainViewModel.clearAchievementsLocally().observe(this) {
            if (it) {
                // The version is recorded only on success, so a false result repeats the clearing
                // on the next resume. The callback runs in both cases.
                shared.lastClearedVersion = 438
            }
            callback.invoke()
        }
    }
}
