// Stand-in for the Places SDK's Autocomplete (a place picker screen): IntentBuilder(...).build()
// makes an Intent with action Autocomplete.ACTION and no component, carrying the mode and the
// requested field names (string array extra "fields"). The host of a run answers it, in place of
// the picker, with a RESULT_OK result whose data is
//   Autocomplete.resultIntentFor(name, id, latitude, longitude)
// and getPlaceFromIntent(data) gives that place back.
package com.google.android.libraries.places.widget

import android.content.Context
import android.content.Intent
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode

object Autocomplete {

    const val ACTION = "com.google.android.libraries.places.AUTOCOMPLETE"
    const val EXTRA_MODE = "mode"
    const val EXTRA_FIELDS = "fields"
    const val EXTRA_PLACE_ID = "place_id"
    const val EXTRA_PLACE_NAME = "place_name"
    const val EXTRA_LATITUDE = "place_lat"
    const val EXTRA_LONGITUDE = "place_lng"

    class IntentBuilder(private val mode: AutocompleteActivityMode, private val fields: List<Place.Field>) {

        @Suppress("UNUSED_PARAMETER")
        fun build(context: Context): Intent {
            check(Places.isInitialized()) { "Places must be initialized." }
            return Intent(ACTION)
                .putExtra(EXTRA_MODE, mode.name)
                .putExtra(EXTRA_FIELDS, fields.map { it.name }.toTypedArray())
        }
    }

    @JvmStatic
    fun getPlaceFromIntent(intent: Intent): Place {
        val latLng = if (intent.hasExtra(EXTRA_LATITUDE) && intent.hasExtra(EXTRA_LONGITUDE)) {
            LatLng(intent.getDoubleExtra(EXTRA_LATITUDE, 0.0), intent.getDoubleExtra(EXTRA_LONGITUDE, 0.0))
        } else {
            null
        }
        return Place(intent.getStringExtra(EXTRA_PLACE_ID), intent.getStringExtra(EXTRA_PLACE_NAME), latLng)
    }

    /**
     * Host helper: the result data of the picker choosing this place.
     */
    @JvmStatic
    fun resultIntentFor(name: String, id: String, latitude: Double, longitude: Double): Intent = Intent()
        .putExtra(EXTRA_PLACE_NAME, name)
        .putExtra(EXTRA_PLACE_ID, id)
        .putExtra(EXTRA_LATITUDE, latitude)
        .putExtra(EXTRA_LONGITUDE, longitude)
}
