// Stand-in for Firebase Crashlytics (the registries don't serve it; a service, not rebuilt): keeps the
// exceptions it is given, sends nothing.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    val recorded = mutableListOf<Throwable>()

    fun recordException(e: Throwable) {
        recorded += e
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        fun getInstance(): FirebaseCrashlytics = instance
    }
}
