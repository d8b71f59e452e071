// Stand-in for Firebase Auth's UserProfileChangeRequest: the name and/or photo to set; what the
// builder is not told stays unchanged.
package com.google.firebase.auth

import android.net.Uri

class UserProfileChangeRequest private constructor(
    val displayName: String?,
    internal val displayNameSet: Boolean,
    val photoUri: Uri?,
    internal val photoUriSet: Boolean
) {

    class Builder {
        private var displayName: String? = null
        private var displayNameSet = false
        private var photoUri: Uri? = null
        private var photoUriSet = false

        fun setDisplayName(displayName: String?): Builder = apply {
            this.displayName = displayName
            displayNameSet = true
        }

        fun setPhotoUri(photoUri: Uri?): Builder = apply {
            this.photoUri = photoUri
            photoUriSet = true
        }

        fun build(): UserProfileChangeRequest =
            UserProfileChangeRequest(displayName, displayNameSet, photoUri, photoUriSet)
    }
}
