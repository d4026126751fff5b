// Stand-in for Firebase Messaging: no Firebase server is reached; a() gives the token it was
// given, or fails as the service does when it has none.
package com.google.firebase.messaging

import java.io.IOException

class FirebaseMessaging(private val token: String?) {
    /**
     * Gives only the token passed in; unlike Firebase, nothing is fetched from a server.
     */
    fun a(): String = token ?: throw IOException("SERVICE_NOT_AVAILABLE")
}
