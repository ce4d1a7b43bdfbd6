/*
 * Base activity that opens the default Realm before super.onCreate and closes it when destroyed.
 */
package co.evmevan.eggoid

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm

abstract class RealmActivity : AppCompatActivity() {
    var realm: Realm? = null
    val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        realm = Realm.getDefaultInstance()
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // Disposing first keeps subscription callbacks from touching the Realm after it closes.
        disposables.clear()
        realm?.close()
        super.onDestroy()
    }

    /**
     * By default the factory yields no dialog for any context and strings.
     */
    open fun getCustomLoadingDialog(): (Context, String?, String?) -> Dialog? = { _, _, _ -> null }
}
