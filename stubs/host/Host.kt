// Stand-in for the host program's model that the landscapes and tasks reach: its location manager.
package host

object Host {
    val model = Model()

    class Model {
        val locationManager = LocationManager()
    }

    class LocationManager {
        /** The host takes up the locations that a task changed; the stand-in only says so. */
        fun apply() {
            println("host: location manager applied")
        }
    }
}
