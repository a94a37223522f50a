/*
 * Lists the workout types the tracker knows, each with a lowercase identifier, a notification
 * label and a Health Connect exercise code, and looks them up by identifier. The companion builds
 * a single map from rawValue to case when it is first used. fromRaw lowercases its input with
 * Locale.ROOT before the lookup and falls back to OTHER, while fromRawOrNull uses the string
 * exactly and returns null on a miss. Sub-variants use a dotted rawValue such as swimming.pool,
 * which is matched as one whole string and never split.
 */
package nordefen.android.live.activitytracker

import java.util.Locale

/**
 * Workout types supported by the activity tracker. Each case carries:
 * - a [rawValue] used as the workout-type identifier,
 * - a [displayName] for notification text,
 * - a [healthConnectType], the Health Connect exercise type code.
 */
enum class WorkoutType(
    val rawValue: String,
    val displayName: String,
    val healthConnectType: Int,
) {
    // Core
    WALKING("walking", "Walking", 79),
    RUNNING("running", "Running", 56),
    BIKING("biking", "Cycling", 8),
    /**
     * SWIMMING and SWIMMING_POOL both carry 74, so healthConnectType cannot be mapped back to a
     * single case; the same holds for several codes below.
     */
    SWIMMING("swimming", "Swimming", 74),
    YOGA("yoga", "Yoga", 83),

    // Racquet Sports
    ARCHERY("archery", "Archery", 0),
    BADMINTON("badminton", "Badminton", 2),
    TENNIS("tennis", "Tennis", 76),
    TABLE_TENNIS("table_tennis", "Table Tennis", 75),
    RACQUETBALL("racquetball", "Racquetball", 50),
    SQUASH("squash", "Squash", 66),
    /**
     * ARCHERY and PICKLEBALL carry 0, as do many later cases, so like any shared code 0 identifies
     * no single type.
     */
    PICKLEBALL("pickleball", "Pickleball", 0),

    // Fitness
    BARRE("barre", "Barre", 0),
    BOOTCAMP("bootcamp", "Bootcamp", 10),
    CALISTHENICS("calisthenics", "Calisthenics", 13),
    /**
     * CORE_TRAINING, CROSSFIT, STRENGTH_TRAINING and STRENGTH_TRAINING_FUNCTIONAL all share 70;
     * only rawValue and displayName tell them apart.
     */
    CORE_TRAINING("core_training", "Core Training", 70),
    CROSSFIT("crossfit", "Crossfit", 70),
    EXERCISE_CLASS("exercise_class", "Exercise Class", 26),
    PILATES("pilates", "Pilates", 48),
    STRENGTH_TRAINING("strength_training", "Strength Training", 70),
    /**
     * A dotted rawValue is one key: fromRaw("Strength_Training.Functional") lowercases to
     * strength_training.functional and returns this case, while fromRaw("strength_training.power")
     * finds no key and returns OTHER.
     */
    STRENGTH_TRAINING_FUNCTIONAL("strength_training.functional", "Functional Strength Training", 70),
    WEIGHTLIFTING("weightlifting", "Weightlifting", 81),
    FLEXIBILITY("flexibility", "Flexibility", 34),
    STRETCHING("stretching", "Stretching", 71),
    TAI_CHI("tai_chi", "Tai Chi", 0),
    MEDITATION("meditation", "Meditation", 0),
    GUIDED_BREATHING("guided_breathing", "Guided Breathing", 33),
    PREPARATION_AND_RECOVERY("preparation_and_recovery", "Preparation And Recovery", 71),
    COOLDOWN("cooldown", "Cooldown", 0),

    // Team Sports
    BASEBALL("baseball", "Baseball", 4),
    BASKETBALL("basketball", "Basketball", 5),
    CRICKET("cricket", "Cricket", 14),
    FOOTBALL_AMERICAN("football.american", "American Football", 28),
    FOOTBALL_AUSTRALIAN("football.australian", "Australian Football", 29),
    FOOTBALL_SOCCER("football.soccer", "Soccer Football", 64),
    HANDBALL("handball", "Handball", 35),
    HOCKEY("hockey", "Hockey", 38),
    HOCKEY_ROLLER("hockey.roller", "Roller Hockey", 52),
    LACROSSE("lacrosse", "Lacrosse", 0),
    RUGBY("rugby", "Rugby", 55),
    SOFTBALL("softball", "Softball", 65),
    VOLLEYBALL("volleyball", "Volleyball", 78),
    WATER_POLO("water_polo", "Water Polo", 80),
    WRESTLING("wrestling", "Wrestling", 0),

    // Combat Sports
    BOXING("boxing", "Boxing", 11),
    KICKBOXING("kickboxing", "Kickboxing", 44),
    MARTIAL_ARTS("martial_arts", "Martial Arts", 44),
    FENCING("fencing", "Fencing", 27),

    // Water Sports
    SWIMMING_POOL("swimming.pool", "Pool Swimming", 74),
    SWIMMING_OPEN_WATER("swimming.open_water", "Open Water Swimming", 73),
    WATER_FITNESS("water_fitness", "Water Fitness", 0),
    WATER_SPORTS("water_sports", "Water Sports", 0),
    SCUBA_DIVING("scuba_diving", "Scuba Diving", 59),
    UNDERWATER_DIVING("underwater_diving", "Underwater Diving", 0),
    SURFING("surfing", "Surfing", 72),
    SAILING("sailing", "Sailing", 58),
    PADDLE_SPORTS("paddle_sports", "Paddle Sports", 46),
    ROWING("rowing", "Rowing", 53),
    ROWING_MACHINE("rowing.machine", "Machine Rowing", 54),

    // Winter Sports
    SKIING("skiing", "Skiing", 61),
    /**
     * Both skiing variants reuse SKIING's 61, so the code alone does not say cross-country or
     * downhill.
     */
    SKIING_CROSS_COUNTRY("skiing.cross_country", "Cross Country Skiing", 61),
    SKIING_DOWNHILL("skiing.downhill", "Downhill Skiing", 61),
    SNOWBOARDING("snowboarding", "Snowboarding", 62),
    SNOWSHOEING("snowshoeing", "Snowshoeing", 63),
    SNOW_SPORTS("snow_sports", "Snow Sports", 0),
    ICE_SKATING("ice_skating", "Ice Skating", 39),
    CURLING("curling", "Curling", 0),

    // Outdoor
    HIKING("hiking", "Hiking", 37),
    ROCK_CLIMBING("rock_climbing", "Rock Climbing", 51),
    GOLF("golf", "Golf", 32),
    FISHING("fishing", "Fishing", 0),
    HUNTING("hunting", "Hunting", 0),
    HORSEBACK_RIDING("horseback_riding", "Horseback Riding", 0),
    PARAGLIDING("paragliding", "Paragliding", 47),

    // Cardio
    BIKING_STATIONARY("biking.stationary", "Indoor Cycling", 9),
    RUNNING_TREADMILL("running.treadmill", "Treadmill Running", 57),

    // Fitness Equipment
    ELLIPTICAL("elliptical", "Elliptical", 25),
    STAIR_CLIMBING("stair_climbing", "Stair Climbing", 68),
    STAIR_CLIMBING_MACHINE("stair_climbing.machine", "Machine Stair Climbing", 69),

    // Dance
    DANCING("dancing", "Dancing", 16),
    /**
     * DANCING, DANCING_SOCIAL and DANCING_CARDIO all map to 16.
     */
    DANCING_SOCIAL("dancing.social", "Social Dancing", 16),
    DANCING_CARDIO("dancing.cardio", "Cardio Dancing", 16),

    // Mind and Body
    GYMNASTICS("gymnastics", "Gymnastics", 34),

    // Recreation
    BOWLING("bowling", "Bowling", 0),
    PLAY("play", "Play", 0),
    DISC_SPORTS("disc_sports", "Disc Sports", 0),
    FRISBEE_DISC("frisbee_disc", "Frisbee Disc", 31),
    SKATING("skating", "Skating", 60),

    // Wheelchair
    WHEELCHAIR("wheelchair", "Wheelchair", 82),
    /**
     * All three wheelchair cases send 82, so the walk and run pace difference survives only in
     * rawValue.
     */
    WHEELCHAIR_WALKPACE("wheelchair.walkpace", "Walkpace Wheelchair", 82),
    WHEELCHAIR_RUNPACE("wheelchair.runpace", "Runpace Wheelchair", 82),

    // Special
    INTERVAL_TRAINING_HIGH_INTENSITY("interval_training.high_intensity", "High Intensity Interval Training", 36),
    MIXED_METABOLIC_CARDIO("mixed_metabolic_cardio", "Mixed Metabolic Cardio", 0),
    JUMP_ROPE("jump_rope", "Jump Rope", 0),
    TRACK_AND_FIELD("track_and_field", "Track And Field", 0),
    FITNESS_GAMING("fitness_gaming", "Fitness Gaming", 0),

    // Other
    OTHER("other", "Other", 0);

    /**
     * fromRawOrNull does no lowercasing: fromRawOrNull("Running") gives null where
     * fromRaw("Running") gives RUNNING, and a null argument yields OTHER from fromRaw but null
     * from fromRawOrNull.
     */
    companion object {
        /**
         * Every rawValue here is lowercase and distinct, so each case gets its own key and the
         * lowercased lookup in fromRaw can reach all of them.
         */
        private val byRawValue: Map<String, WorkoutType> = values().associateBy { it.rawValue }

        /** Resolve a rawValue (case-insensitive) to a [WorkoutType]; unknown values default to [OTHER]. */
        fun fromRaw(raw: String?): WorkoutType =
            raw?.let { byRawValue[it.lowercase(Locale.ROOT)] } ?: OTHER

        /** Exact lookup with no default fallback. */
        fun fromRawOrNull(raw: String?): WorkoutType? =
            raw?.let { byRawValue[it] }
    }
}
