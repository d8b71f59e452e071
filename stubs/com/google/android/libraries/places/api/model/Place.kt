// Stand-in for the Places SDK's Place: the place the host picked (see widget/Autocomplete.kt).
package com.google.android.libraries.places.api.model

import com.google.android.gms.maps.model.LatLng

class Place internal constructor(
    val id: String?,
    val name: String?,
    val latLng: LatLng?
) {
    enum class Field { ID, NAME, LAT_LNG }
}
