/*
 * Holds one location fix and converts it between an Android Location, a compact storage JSON and
 * an event JSON. toJson and fromJson round-trip the storage shape, and listToJson and listFromJson
 * apply them to whole arrays. toEventJson needs the preceding point and a distance function, for
 * which androidDistance is the default helper.
 */
package nordefen.android.live.activitytracker

import android.location.Location
import org.json.JSONArray
import org.json.JSONObject

data class RoutePoint(
    val latitude: Double,
    val longitude: Double,
    val timeMs: Long,
    val altitude: Double? = null,
    val horizontalAccuracy: Float? = null,
    val speed: Float? = null,
    val speedAccuracy: Float? = null,
) {
    /**
     * Storage shape: null optional fields are left out rather than written as null, and
     * speedAccuracy is never written, so fromJson always restores it as null.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("lat", latitude)
        put("lng", longitude)
        put("ts", timeMs)
        altitude?.let { put("alt", it) }
        horizontalAccuracy?.let { put("acc", it.toDouble()) }
        speed?.let { put("spd", it.toDouble()) }
    }

    // Event shape: accuracy is left out; a missing or negative speed is derived from the
    // distance to the previous point over the elapsed time.
    fun toEventJson(previous: RoutePoint?, distanceFn: (RoutePoint, RoutePoint) -> Double): JSONObject =
        JSONObject().apply {
            put("lat", latitude)
            put("lng", longitude)
            put("ts", timeMs)
            // An altitude of exactly 0.0 is treated like a missing one and left out.
            if (altitude != null && altitude != 0.0) {
                put("alt", altitude)
            }
            when {
                speed != null && speed >= 0f -> put("spd", speed.toDouble())
                previous != null -> {
                    // Example: previous at 10 000 ms and this point at 12 000 ms, 8 m apart, gives
                    // deltaSeconds 2.0 and spd 4.0; zero or negative elapsed time writes no spd at
                    // all.
                    val deltaSeconds = (timeMs - previous.timeMs) / 1_000.0
                    if (deltaSeconds > 0.0) {
                        put("spd", distanceFn(previous, this@RoutePoint) / deltaSeconds)
                    }
                }
            }
        }

    companion object {
        /**
         * Each optional field is kept only when the matching has-flag on Location is set, and is
         * null otherwise.
         */
        fun fromLocation(location: Location): RoutePoint = RoutePoint(
            latitude = location.latitude,
            longitude = location.longitude,
            timeMs = location.time,
            altitude = location.altitude.takeIf { location.hasAltitude() },
            horizontalAccuracy = location.accuracy.takeIf { location.hasAccuracy() },
            speed = location.speed.takeIf { location.hasSpeed() },
            speedAccuracy = if (location.hasSpeedAccuracy()) location.speedAccuracyMetersPerSecond else null,
        )

        fun fromJson(json: JSONObject): RoutePoint? {
            // Returns null when lat, lng or ts is missing; a present but non-numeric value still
            // makes getDouble or getLong throw.
            if (!json.has("lat") || !json.has("lng") || !json.has("ts")) return null
            return RoutePoint(
                latitude = json.getDouble("lat"),
                longitude = json.getDouble("lng"),
                timeMs = json.getLong("ts"),
                altitude = if (json.has("alt")) json.getDouble("alt") else null,
                horizontalAccuracy = if (json.has("acc")) json.getDouble("acc").toFloat() else null,
                speed = if (json.has("spd")) json.getDouble("spd").toFloat() else null,
            )
        }

        fun listToJson(points: List<RoutePoint>): JSONArray = JSONArray().apply {
            points.forEach { put(it.toJson()) }
        }

        fun listFromJson(array: JSONArray): List<RoutePoint> = buildList {
            for (i in 0 until array.length()) {
                // Non-object entries and objects lacking a required key are skipped, so the list
                // can be shorter than the array.
                array.optJSONObject(i)?.let(::fromJson)?.let(::add)
            }
        }

        fun androidDistance(a: RoutePoint, b: RoutePoint): Double {
            // distanceBetween writes the distance in metres into results[0], so a one-element
            // array is enough.
            val results = FloatArray(1)
            Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results)
            return results[0].toDouble()
        }
    }
}
