/*
 * A base activity that shows a blocking update dialog when the shared update check in
 * Init.appUpdate asks for an update, and confirms before leaving on Back. In onResume a finished
 * check shows the dialog at once. A pending check instead registers a receiver that shows it when
 * ACTION_FORCE_UPDATE arrives. onPause dismisses the dialog and unregisters the receiver, so each
 * resume starts fresh.
 */
package it.renvetia.abshare.activities

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.appcompat.app.AlertDialog

import co.evmevan.eggoid.RealmActivity

import it.renvetia.abshare.ACTION_FORCE_UPDATE
import it.renvetia.abshare.Init
import it.renvetia.abshare.R
import it.renvetia.abshare.extensions.openPlayStore
import it.renvetia.abshare.views.CustomerProgressDialog

abstract class BaseAppActivity : RealmActivity() {
    private var updateAlert: AlertDialog? = null
    /**
     * Shows the alert on any ACTION_FORCE_UPDATE broadcast, without reading shouldUpdate again.
     */
    private val forceUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showUpdateAlert()
        }
    }

    override fun onResume() {
        super.onResume()
        if (Init.appUpdate.checked) {
            if (Init.appUpdate.shouldUpdate) showUpdateAlert()
        } else
            // Update check still pending: wait for its result broadcast
            registerReceiver(forceUpdateReceiver, IntentFilter(ACTION_FORCE_UPDATE))
    }

    override fun onPause() {
        try {
            dismissUpdateAlert()
        } catch (e: Exception) {
        }
        // The receiver is registered only when the check was pending at onResume, so unregistering
        // can throw; the catch absorbs that.
        try {
            unregisterReceiver(forceUpdateReceiver)
        } catch (e: Exception) {
        }
        super.onPause()
    }

    private fun showUpdateAlert() {
        // Kept in updateAlert so onPause can dismiss it; setCancelable(false) keeps Back and
        // outside taps from closing it.
        updateAlert = AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(R.string.force_app_update_title)
            .setMessage(R.string.force_app_update_message)
            .setPositiveButton(R.string.force_app_update_confirm) { dialog, which ->
                this.openPlayStore(packageName)
            }
            .show()
    }

    private fun dismissUpdateAlert() {
        updateAlert?.dismiss()
        updateAlert = null
    }

    override fun getCustomLoadingDialog(): (context: Context, title: String?,
                                            message: String?) -> Dialog? = { ctx, title,
                                                                             message ->
        CustomerProgressDialog.show(ctx, title, message)
    }

    override fun onBackPressed() {
        // Back only asks for confirmation; the positive button reaches the default handling
        // through goBack.
        AlertDialog.Builder(this)
            .setTitle(R.string.quit_dialog_title)
            .setMessage(R.string.quit_dialog_message)
            .setPositiveButton(R.string.quit_dialog_positive) { dialog, which ->
                goBack()
            }
            .setNegativeButton(R.string.quit_dialog_negative, null)
            .show()
    }

    /**
     * Runs the superclass back handling directly, skipping the quit dialog.
     */
    protected fun goBack() {
        super.onBackPressed()
    }
}
