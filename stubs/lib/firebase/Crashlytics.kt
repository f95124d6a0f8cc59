/*
 * Stand-in for Firebase Crashlytics: the real client needs the google-services configuration and
 * Google's servers, which are not here. A recorded exception goes to the log.
 */
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun recordException(throwable: Throwable) {
        Log.e("FirebaseCrashlytics", "recorded", throwable)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        fun getInstance() = instance
    }
}
