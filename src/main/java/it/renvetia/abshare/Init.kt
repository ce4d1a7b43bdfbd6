/*
 * Configures process-wide services at startup: Fresco, the shared ServiceFactory with a Jackson
 * converter and fixed request headers, and the default Realm, then queries the published app
 * version. The reply marks the shared appUpdate as checked and, when the server's version is
 * higher, flags an update and broadcasts ACTION_FORCE_UPDATE. The companion caches one default
 * Realm, so realmInstance works only after onCreate has run Realm.init and set the configuration.
 */
package it.renvetia.abshare

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.Resources
import android.os.Build
import android.webkit.WebView

import co.evmevan.eggoid.ServiceFactory
import co.evmevan.eggoid.extension.error
import co.evmevan.eggoid.extension.network

import com.facebook.drawee.backends.pipeline.Fresco

import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm
import io.realm.RealmConfiguration

import it.renvetia.abshare.activities.AppUpdate
import it.renvetia.abshare.mock.initMock
import it.renvetia.abshare.network.PublicServices
import it.renvetia.abshare.network.PublishedAppVersion
import it.renvetia.abshare.util.ResourcesForSupportFirebaseNotificationsOnAndroid8
import it.renvetia.abshare.util.UsageStatUtils

import okhttp3.Interceptor

const val API_VERSION = "v1"

class Init : Application() {
    companion object {
        private var realm: Realm? = null
        /**
         * Opens the default Realm on first access and reuses that instance afterwards; onTerminate
         * closes it.
         */
        val realmInstance: Realm
            get() = realm ?: run {
                Realm.getDefaultInstance().also { realm = it }
            }


        var appUpdate = AppUpdate()
    }

    override fun onCreate() {
        super.onCreate()
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
            WebView.setWebContentsDebuggingEnabled(true)

        Fresco.initialize(this)

        with(ServiceFactory) {
            addConverterFactory(ServiceFactory.ConverterFactory.forJackson())

            // Every request sent through the factory carries these three headers.
            addInterceptor(Interceptor { chain ->
                val original = chain.request()
                val request = original.newBuilder()
                    .addHeader("app-version", 438.toString())
                    .addHeader("client-type", "android")
                    .addHeader("company_id", "1")
                    .build()
                chain.proceed(request)
            })

            // The system property points the app at another server (a local one in tests)
            init(System.getProperty("abshare.api.url", "https://api.example/"), true, "HttpLog")
        }

        // Realm must be initialised before the default configuration is set and before
        // realmInstance is read; a schema change wipes the stored data instead of migrating it.
        Realm.init(this)
        Realm.setDefaultConfiguration(RealmConfiguration.Builder()
            .schemaVersion(6)
            .deleteRealmIfMigrationNeeded()
            .build())
        UsageStatUtils.getInstance().register()
        checkAppVersion()
    }

    override fun onTerminate() {
        realm?.close()
        super.onTerminate()
    }

    override fun getResources(): Resources =
            if (Build.VERSION.SDK_INT == 26) {
                ResourcesForSupportFirebaseNotificationsOnAndroid8(super.getResources())
            } else {
                super.getResources()
            }

    private fun checkAppVersion() {
        // On success the reply goes to checkIfUpdateNeeded; on failure it goes to error, and
        // appUpdate stays unchecked.
        ServiceFactory()
                .with(PublicServices::class)
                .getPublishedAppVersion()
                .network(CompositeDisposable(),
                        { this.checkIfUpdateNeeded(it) },
                        { it.error() })
    }

    private fun checkIfUpdateNeeded(data: PublishedAppVersion) {
        appUpdate.checked = true
        // 438 is the version code of this build
        if (Integer.parseInt(data.app_version) > 438) {
            forceAppUpdate()
        }
    }

    private fun forceAppUpdate() {
        appUpdate.shouldUpdate = true
        // Receivers registered for ACTION_FORCE_UPDATE react to this broadcast, and shouldUpdate
        // stays set so later readers of appUpdate see it too.
        sendBroadcast(Intent(ACTION_FORCE_UPDATE))
    }

    /**
     * Swaps the default configuration for an in-memory Realm that initMock fills when it is first
     * created.
     */
    private fun configureMockRealm() {
        Realm.setDefaultConfiguration(
                RealmConfiguration.Builder()
                        .inMemory()
                        .initialData {
                            it.initMock(this)
                        }
                        .build())
    }
}
