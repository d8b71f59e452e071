/*
 * Handles each country-list result for the settings fragment. On success it replaces the
 * fragment's allCountries contents on a background coroutine and renames every country into the
 * device language. It then reads the saved national selection and updates the summary text on the
 * main thread.
 */
package space.prireria.app.ui.settings

import androidx.lifecycle.Observer

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import space.prireria.app.models.Result
import space.prireria.data.models.CalendarCountry
import space.prireria.data.models.EventOriginType

class CountriesObserver(private val fragment: CalendarSettingsFragment):
    Observer<Result<List<CalendarCountry>>> {
    override fun onChanged(t: Result<List<CalendarCountry>>?) {
        // Failed or null results are ignored, leaving the previous list in place.
        if (t?.isSuccess == true) {
            GlobalScope.launch{
                fragment.allCountries.clear()
                t.data?.let {
                    fragment.allCountries.addAll(it)
                }
                // Country names are shown in the device language
                val language = Locale.getDefault().language
                fragment.allCountries.forEach {
                    // With language "en" and code "DE", displayCountry gives "Germany".
                    it.name = Locale(language, it.code).displayCountry
                }
                val selectedCountry = fragment.model.getCountries(EventOriginType.NATIONAL)
                // Views may only be changed on the main thread.
                launch(Dispatchers.Main){
                    fragment.setCountriesText(selectedCountry,fragment.allCountries)
                }

            }

        }
    }
}
