// Stand-in for Firebase Analytics (the registries don't serve it; a service, not rebuilt): the app
// only asks for it, and it sends nothing.
package com.google.firebase.analytics

import android.content.Context

class FirebaseAnalytics private constructor() {
    companion object {
        private val instance = FirebaseAnalytics()

        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
