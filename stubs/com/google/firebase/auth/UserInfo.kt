// Stand-in for Firebase Auth's UserInfo: one provider's view of a signed-in user.
package com.google.firebase.auth

import android.net.Uri

interface UserInfo {
    val uid: String
    val providerId: String
    val displayName: String?
    val email: String?
    val phoneNumber: String?
    val photoUrl: Uri?
}

internal class ProviderUserInfo(
    override val uid: String,
    override val providerId: String,
    override val displayName: String?,
    override val email: String?,
    override val phoneNumber: String?,
    override val photoUrl: Uri?
) : UserInfo
