// Stand-in for Cloud Firestore's GeoPoint: a latitude/longitude pair stored as a field value.
package com.google.firebase.firestore

class GeoPoint(val latitude: Double, val longitude: Double) {

    init {
        require(latitude in -90.0..90.0) { "Latitude must be in the range of [-90, 90]" }
        require(longitude in -180.0..180.0) { "Longitude must be in the range of [-180, 180]" }
    }

    override fun equals(other: Any?): Boolean =
        other is GeoPoint && other.latitude == latitude && other.longitude == longitude

    override fun hashCode(): Int = 31 * latitude.hashCode() + longitude.hashCode()

    override fun toString(): String = "GeoPoint { latitude=$latitude, longitude=$longitude }"
}
