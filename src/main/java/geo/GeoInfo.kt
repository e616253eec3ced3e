package geo

import java.util.Locale

/** Where the user is: the country the app's content is localized for. */
class GeoInfo(val country: Country) {
    enum class Country {
        RUSSIA,
        OTHER
    }

    companion object {
        /** From the system's locale. */
        fun fromLocale(): GeoInfo = GeoInfo(if (Locale.getDefault().country == "RU") Country.RUSSIA else Country.OTHER)
    }
}
