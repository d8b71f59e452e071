// Stand-in for Cloud Firestore's Source: where a read is answered from. The stand-in keeps one
// in-process store, so every source reads the same documents.
package com.google.firebase.firestore

enum class Source { DEFAULT, SERVER, CACHE }
