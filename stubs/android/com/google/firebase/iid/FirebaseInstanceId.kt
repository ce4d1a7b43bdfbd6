// Stand-in for Firebase's FirebaseInstanceId: issues a random local token and forgets it on deleteInstanceId
package com.google.firebase.iid

import java.io.IOException
import java.util.UUID

class FirebaseInstanceId private constructor() {
    private var current: String? = null

    /**
     * A local UUID at once; Firebase may give null before fetching one.
     */
    val token: String?
        @Synchronized get() = current ?: UUID.randomUUID().toString().also { current = it }

    /** Set by tests: deleteInstanceId then fails as without a connection to Google's servers. */
    var unreachable = false

    @Synchronized
    fun deleteInstanceId() {
        if (unreachable) throw IOException("SERVICE_NOT_AVAILABLE")
        current = null
    }

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}
