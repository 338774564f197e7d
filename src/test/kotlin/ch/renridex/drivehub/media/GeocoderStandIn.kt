package ch.renridex.drivehub.media

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/**
 * Stand-in for the device's geocoder (a Robolectric shadow of android.location.Geocoder): it knows
 * the places a test names. Robolectric's own ShadowGeocoder answers the blocking by-name lookup
 * WeatherManager uses only after a 15 s timeout, with an error.
 */
@Implements(Geocoder::class)
class GeocoderStandIn {
    companion object {
        private val places = mutableMapOf<String, Address>()

        fun place(name: String, address: Address) {
            places[name.lowercase()] = address
        }

        @JvmStatic @Implementation
        fun isPresent(): Boolean = true

        @JvmStatic @Resetter
        fun reset() = places.clear()
    }

    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> =
        listOfNotNull(places[locationName.trim().lowercase()]).take(maxResults)

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        places.values.sortedBy { (it.latitude - latitude) * (it.latitude - latitude) + (it.longitude - longitude) * (it.longitude - longitude) }
            .take(maxResults)
}
