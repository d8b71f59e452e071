// Stand-in for Cloud Firestore's mapping annotations (com.google.firebase.firestore.PropertyName,
// Exclude, IgnoreExtraProperties), read by the stand-in's bean mapper (BeanMapper.kt).
package com.google.firebase.firestore

/**
 * Stores a getter, setter or public field under [value] instead of its bean name.
 */
@Target(
    AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FIELD
)
@Retention(AnnotationRetention.RUNTIME)
annotation class PropertyName(val value: String)

/**
 * Leaves a getter, setter or public field out of the mapping.
 */
@Target(
    AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FIELD
)
@Retention(AnnotationRetention.RUNTIME)
annotation class Exclude

/**
 * Stored fields that the class has no property for are skipped without a warning.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreExtraProperties
