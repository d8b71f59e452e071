// Stand-in for Firebase Remote Config's ktx extension Firebase.remoteConfig, on the served
// firebase-common com.google.firebase.ktx.Firebase object.
package com.google.firebase.remoteconfig.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.getInstance()
