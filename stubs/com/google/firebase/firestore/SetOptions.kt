// Stand-in for Cloud Firestore's SetOptions: merge() makes set() keep the fields it does not name.
package com.google.firebase.firestore

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}
