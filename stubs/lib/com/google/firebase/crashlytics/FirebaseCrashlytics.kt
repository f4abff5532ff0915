// Stand-in for Firebase Crashlytics (the registries don't serve it; a service, not rebuilt): keeps the
// exceptions it is given, from any thread, sends nothing.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    val recorded = java.util.concurrent.CopyOnWriteArrayList<Throwable>()

    fun recordException(e: Throwable) {
        recorded += e
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        fun getInstance(): FirebaseCrashlytics = instance
    }
}
