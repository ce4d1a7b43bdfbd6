/*
 * Keeps one process-wide Retrofit, built from registered converter factories and OkHttp
 * interceptors, and creates service proxies from it. The state sits in the companion, so every
 * ServiceFactory instance shares it. Register factories and interceptors first, then call init
 * with the base URL; with() throws a NullPointerException until init has run.
 */
package co.evmevan.eggoid

import android.util.Log
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.jackson.JacksonConverterFactory
import kotlin.reflect.KClass

class ServiceFactory {
    fun <T : Any> with(service: KClass<T>): T = with(service.java)

    fun <T> with(service: Class<T>): T = retrofit!!.create(service)

    object ConverterFactory {
        // Unknown JSON fields are skipped instead of failing, and objects with no properties
        // serialize as empty instead of throwing.
        fun forJackson(): Converter.Factory = JacksonConverterFactory.create(ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false))
    }

    companion object {
        private val converters = mutableListOf<Converter.Factory>()
        private val interceptors = mutableListOf<Interceptor>()
        private var retrofit: Retrofit? = null

        // Adding after an init starts a new setup; init alone re-points the current one.
        private fun setup() = apply {
            // E.g. init, then addInterceptor(A): the built Retrofit is dropped and both lists are
            // emptied, so A is the only interceptor until the next init.
            if (retrofit != null) {
                retrofit = null
                converters.clear()
                interceptors.clear()
            }
        }

        fun addConverterFactory(factory: Converter.Factory) {
            setup().converters += factory
        }

        fun addInterceptor(interceptor: Interceptor) {
            setup().interceptors += interceptor
        }

        fun init(baseUrl: String, logging: Boolean = false, logTag: String = "ServiceFactory") {
            val client = OkHttpClient.Builder().apply {
                interceptors.forEach { addInterceptor(it) }
                // Added last, the logger sees requests after the registered interceptors, which
                // run in registration order, have changed them.
                if (logging) addInterceptor(HttpLoggingInterceptor { Log.d(logTag, it) }.setLevel(HttpLoggingInterceptor.Level.BODY))
            }.build()
            retrofit = Retrofit.Builder().baseUrl(baseUrl).client(client)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .apply { converters.forEach { addConverterFactory(it) } }
                    .build()
        }
    }
}
