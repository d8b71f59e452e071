// Stand-in for Google Maps' com.google.android.gms.maps.model.LatLng (play-services-maps is not
// served), the coordinate type of the Places stand-in's Place.
package com.google.android.gms.maps.model

class LatLng(latitude: Double, val longitude: Double) {

    val latitude: Double = latitude.coerceIn(-90.0, 90.0)

    override fun equals(other: Any?): Boolean =
        other is LatLng && other.latitude == latitude && other.longitude == longitude

    override fun hashCode(): Int = 31 * latitude.hashCode() + longitude.hashCode()

    override fun toString(): String = "lat/lng: ($latitude,$longitude)"
}
