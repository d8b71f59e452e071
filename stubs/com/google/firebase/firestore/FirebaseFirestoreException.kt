// Stand-in for Cloud Firestore's FirebaseFirestoreException: the failure a stand-in Task carries.
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { NOT_FOUND, INVALID_ARGUMENT }
}
