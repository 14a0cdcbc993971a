// Stand-in for Firebase Analytics, a service that is not rebuilt here: it records nothing.
package com.google.firebase.analytics

import android.content.Context

class FirebaseAnalytics private constructor() {
    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context) = FirebaseAnalytics()
    }
}
