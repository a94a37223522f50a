/*
 * Holds one finished workout's data and converts it to and from org.json objects, storing each
 * property under a key of the same name. toJson writes the type as its rawValue and the locations
 * through RoutePoint.listToJson, and fromJson reverses both. fromJson returns null if
 * WorkoutType.fromRawOrNull rejects the stored type or either timestamp key is absent. It fills
 * other missing fields with defaults.
 */
package nordefen.android.live.activitytracker

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/** Workout data with JSON (de)serialization. */
data class WorkoutConfirmationData(
    var title: String,
    var type: WorkoutType,
    val originalActivityType: String,
    val startTimeMs: Long,
    val endTimeMs: Long,
    val durationSeconds: Double,
    val distanceMeters: Double,
    val calories: Double,
    val steps: Int,
    val locations: List<RoutePoint>,
    val originalId: String = UUID.randomUUID().toString(),
) {
    /** Id string built from type, start time and duration, used to guard against duplicates. */
    val duplicateGuardId: String
        get() = "${type.name}-${startTimeMs / 1000.0}-$durationSeconds"

    fun toJson(): JSONObject =
        JSONObject().apply {
            put("title", title)
            put("type", type.rawValue)
            put("originalActivityType", originalActivityType)
            put("startTimeMs", startTimeMs)
            put("endTimeMs", endTimeMs)
            put("durationSeconds", durationSeconds)
            put("distanceMeters", distanceMeters)
            put("calories", calories)
            put("steps", steps)
            put("locations", RoutePoint.listToJson(locations))
            // Writing originalId keeps the same id across a save and reload; fromJson mints a new
            // random UUID only when this key is missing.
            put("originalId", originalId)
        }

    companion object {
        /**
         * getLong can still throw when a timestamp key is present but holds something that is not
         * a number, because the has checks below only cover absent keys.
         */
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): WorkoutConfirmationData? {
            val type = WorkoutType.fromRawOrNull(json.optString("type")) ?: return null
            if (!json.has("startTimeMs") || !json.has("endTimeMs")) return null
            // Missing fields fall back: originalActivityType to the type's rawValue, the numeric
            // fields to 0, and locations to an empty list.
            return WorkoutConfirmationData(
                title = json.optString("title"),
                type = type,
                originalActivityType = json.optString("originalActivityType", type.rawValue),
                startTimeMs = json.getLong("startTimeMs"),
                endTimeMs = json.getLong("endTimeMs"),
                durationSeconds = json.optDouble("durationSeconds", 0.0),
                distanceMeters = json.optDouble("distanceMeters", 0.0),
                calories = json.optDouble("calories", 0.0),
                steps = json.optInt("steps", 0),
                locations =
                    json.optJSONArray("locations")?.let { RoutePoint.listFromJson(it) }
                        ?: emptyList(),
                originalId = json.optString("originalId", UUID.randomUUID().toString()),
            )
        }

        /** ISO-8601 timestamp of the given epoch millis, truncated to whole seconds. */
        fun isoTimestamp(epochMs: Long): String =
            DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(epochMs - (epochMs % 1000)))
    }
}
