package it.renvetia.abshare.extensions

import android.content.Context
import co.evmevan.eggoid.extension.clearTask
import co.evmevan.eggoid.extension.error
import co.evmevan.eggoid.extension.network
import co.evmevan.eggoid.extension.safeExec
import com.facebook.login.LoginManager
import com.google.firebase.iid.FirebaseInstanceId
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.realm.Case
import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmResults
import it.renvetia.abshare.activities.Splashscreen
import it.renvetia.abshare.models.AuthData
import it.renvetia.abshare.util.Shared

/**
 * A [Realm] class extensions which offers some utility functions
 */

//Gets the [AuthData] entity from the database from a given username
fun Realm?.getAuthData(username: String?): AuthData? = this?.where(AuthData::class.java)?.equalTo("username", username, Case.INSENSITIVE)?.findFirst()

/**
 * Gets the token of the authentication stored for the given username
 * @return The token of the user or null if none is found or it is blank
 */
fun Realm?.getToken(username: String?): String? = getAuthData(username)?.token.let { if (it.isNullOrBlank()) null else it }

/**
 * Allows the current user to logout, clearing the entity cache database and removing the instance
 * id token on Firebase
 * @param context The caller context
 */
fun Realm?.logout(context: Context, disposables: CompositeDisposable, onPositive: (() -> Unit)? = null, onNegative: (() -> Unit)? = null) {
    // defer holds back the blocking deleteInstanceId call until subscription, instead of running
    // it when logout is called.
    Observable.defer {
        FirebaseInstanceId.getInstance().deleteInstanceId()
        Observable.just(Unit)
    }.network(disposables, {
        // Local data is wiped only after the instance id deletion succeeds. A Realm failure is
        // only logged, and neither callback runs.
        safeExec { it.deleteAll() }.then {
            onPositive?.invoke()

            Shared.get(context).clear()
            LoginManager.getInstance().logOut()
            FirebaseInstanceId.getInstance()

            // Restarting at the splash screen comes last, after the database, preferences and
            // Facebook session are cleared.
            context.clearTask(Splashscreen::class)
        }.onError { it.error("RealmError") }
    }, {
        // Reached when deleting the instance id fails, and local data is left untouched.
        it.error("LogoutError")
        onNegative?.invoke()
    })
}

fun <T : RealmModel> RealmResults<T>.asLiveData() = RealmLiveData(this)
