// Stand-in for Cloud Firestore's QuerySnapshot and DocumentSnapshot: copies of stored documents
// taken at read time; toObject maps the fields onto a bean (BeanMapper.kt).
package com.google.firebase.firestore

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class DocumentSnapshot internal constructor(
    val id: String,
    private val fields: Map<String, Any?>?
) {

    /**
     * Null when the document does not exist.
     */
    fun <T> toObject(valueType: Class<T>): T? = fields?.let { BeanMapper.deserialize(it, valueType) }
}
