// Stand-in for Firebase's FirebaseInstanceId: issues a random local token and forgets it on deleteInstanceId
package com.google.firebase.iid

import java.util.UUID

class FirebaseInstanceId private constructor() {
    private var current: String? = null

    val token: String?
        @Synchronized get() = current ?: UUID.randomUUID().toString().also { current = it }

    @Synchronized
    fun deleteInstanceId() {
        current = null
    }

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}
