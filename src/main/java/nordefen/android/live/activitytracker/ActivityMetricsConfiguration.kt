/*
 * Maps each workout type to an ordered list of metrics to show, and falls back to time, distance
 * and speed for any type absent from the table. metricsFor does the lookup, and every other public
 * method is built on it: shouldShow tests whether a list contains a metric, while tracksDistance
 * and tracksSteps each ask about one fixed metric. Both collections are read-only vals built once
 * when the object is first used, so repeated calls return the same list instances. No call order
 * is needed, since nothing here holds changing state.
 */
package nordefen.android.live.activitytracker

/** Which metrics each workout type shows. */
object ActivityMetricsConfiguration {

    /**
     * Fallback for any WorkoutType with no key in metricsForActivityType. It has the same contents
     * as the entries for OTHER and BIKING, so an unmapped type shows TIME, DISTANCE and SPEED,
     * just as OTHER does.
     */
    private val DEFAULT: List<ActivityMetric> =
        listOf(ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.SPEED)

    /**
     * Each list keeps the order given here, since metricsFor returns it unchanged, and TIME is
     * first in every entry. Types that pair distance with a tempo use PACE (RUNNING,
     * RUNNING_TREADMILL, SWIMMING_OPEN_WATER) or SPEED (biking, water, snow and wheeled types).
     * WALKING, HIKING, SNOWSHOEING, GOLF and HUNTING use STEPS, STAIR_CLIMBING and
     * STAIR_CLIMBING_MACHINE show steps without distance, and DISC_SPORTS and FRISBEE_DISC show
     * distance with no third metric. mapOf keeps the last value for a repeated key, so a duplicate
     * entry silently replaces the earlier one.
     */
    private val metricsForActivityType: Map<WorkoutType, List<ActivityMetric>> = mapOf(
        WorkoutType.WALKING to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.STEPS
        ),
        WorkoutType.RUNNING to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.PACE
        ),
        WorkoutType.BIKING to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.SPEED
        ),

        WorkoutType.SWIMMING to listOf(ActivityMetric.TIME),
        WorkoutType.YOGA to listOf(ActivityMetric.TIME),
        WorkoutType.ARCHERY to listOf(ActivityMetric.TIME),
        WorkoutType.BADMINTON to listOf(ActivityMetric.TIME),
        WorkoutType.TENNIS to listOf(ActivityMetric.TIME),
        WorkoutType.TABLE_TENNIS to listOf(ActivityMetric.TIME),
        WorkoutType.RACQUETBALL to listOf(ActivityMetric.TIME),
        WorkoutType.SQUASH to listOf(ActivityMetric.TIME),
        WorkoutType.PICKLEBALL to listOf(ActivityMetric.TIME),
        WorkoutType.BARRE to listOf(ActivityMetric.TIME),
        WorkoutType.BOOTCAMP to listOf(ActivityMetric.TIME),
        WorkoutType.CALISTHENICS to listOf(ActivityMetric.TIME),
        WorkoutType.CORE_TRAINING to listOf(ActivityMetric.TIME),
        WorkoutType.CROSSFIT to listOf(ActivityMetric.TIME),
        WorkoutType.EXERCISE_CLASS to listOf(ActivityMetric.TIME),
        WorkoutType.PILATES to listOf(ActivityMetric.TIME),
        WorkoutType.STRENGTH_TRAINING to listOf(ActivityMetric.TIME),
        WorkoutType.STRENGTH_TRAINING_FUNCTIONAL to listOf(ActivityMetric.TIME),
        WorkoutType.WEIGHTLIFTING to listOf(ActivityMetric.TIME),
        WorkoutType.FLEXIBILITY to listOf(ActivityMetric.TIME),
        WorkoutType.STRETCHING to listOf(ActivityMetric.TIME),
        WorkoutType.TAI_CHI to listOf(ActivityMetric.TIME),
        WorkoutType.MEDITATION to listOf(ActivityMetric.TIME),
        WorkoutType.GUIDED_BREATHING to listOf(ActivityMetric.TIME),
        WorkoutType.PREPARATION_AND_RECOVERY to listOf(ActivityMetric.TIME),
        WorkoutType.COOLDOWN to listOf(ActivityMetric.TIME),
        WorkoutType.BASEBALL to listOf(ActivityMetric.TIME),
        WorkoutType.BASKETBALL to listOf(ActivityMetric.TIME),
        WorkoutType.CRICKET to listOf(ActivityMetric.TIME),
        WorkoutType.FOOTBALL_AMERICAN to listOf(ActivityMetric.TIME),
        WorkoutType.FOOTBALL_AUSTRALIAN to listOf(ActivityMetric.TIME),
        WorkoutType.FOOTBALL_SOCCER to listOf(ActivityMetric.TIME),
        WorkoutType.HANDBALL to listOf(ActivityMetric.TIME),
        WorkoutType.HOCKEY to listOf(ActivityMetric.TIME),
        WorkoutType.HOCKEY_ROLLER to listOf(ActivityMetric.TIME),
        WorkoutType.LACROSSE to listOf(ActivityMetric.TIME),
        WorkoutType.RUGBY to listOf(ActivityMetric.TIME),
        WorkoutType.SOFTBALL to listOf(ActivityMetric.TIME),
        WorkoutType.VOLLEYBALL to listOf(ActivityMetric.TIME),
        WorkoutType.WATER_POLO to listOf(ActivityMetric.TIME),
        WorkoutType.WRESTLING to listOf(ActivityMetric.TIME),
        WorkoutType.BOXING to listOf(ActivityMetric.TIME),
        WorkoutType.KICKBOXING to listOf(ActivityMetric.TIME),
        WorkoutType.MARTIAL_ARTS to listOf(ActivityMetric.TIME),
        WorkoutType.FENCING to listOf(ActivityMetric.TIME),
        WorkoutType.SWIMMING_POOL to listOf(ActivityMetric.TIME),
        WorkoutType.SWIMMING_OPEN_WATER to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.PACE
        ),
        WorkoutType.WATER_FITNESS to listOf(ActivityMetric.TIME),
        WorkoutType.WATER_SPORTS to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.SPEED
        ),
        WorkoutType.SCUBA_DIVING to listOf(ActivityMetric.TIME),
        WorkoutType.UNDERWATER_DIVING to listOf(ActivityMetric.TIME),
        WorkoutType.SURFING to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.SPEED
        ),
        WorkoutType.SAILING to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.SPEED
        ),
        WorkoutType.PADDLE_SPORTS to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.SPEED
        ),
        WorkoutType.ROWING to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.SPEED
        ),
        WorkoutType.ROWING_MACHINE to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.SPEED
        ),
        WorkoutType.SKIING to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.SPEED
        ),
        WorkoutType.SKIING_CROSS_COUNTRY to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.SPEED
        ),
        WorkoutType.SKIING_DOWNHILL to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.SPEED
        ),
        WorkoutType.SNOWBOARDING to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.SPEED
        ),
        WorkoutType.SNOWSHOEING to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.STEPS
        ),
        WorkoutType.SNOW_SPORTS to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.SPEED
        ),
        WorkoutType.ICE_SKATING to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.SPEED
        ),
        WorkoutType.CURLING to listOf(ActivityMetric.TIME),
        WorkoutType.HIKING to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.STEPS
        ),
        WorkoutType.ROCK_CLIMBING to listOf(ActivityMetric.TIME),
        WorkoutType.GOLF to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.STEPS
        ),
        WorkoutType.FISHING to listOf(ActivityMetric.TIME),
        WorkoutType.HUNTING to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.STEPS
        ),
        WorkoutType.HORSEBACK_RIDING to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.SPEED
        ),
        WorkoutType.PARAGLIDING to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.SPEED
        ),
        WorkoutType.BIKING_STATIONARY to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.SPEED
        ),
        WorkoutType.RUNNING_TREADMILL to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.PACE
        ),
        WorkoutType.ELLIPTICAL to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.SPEED
        ),
        WorkoutType.STAIR_CLIMBING to listOf(ActivityMetric.TIME, ActivityMetric.STEPS),
        WorkoutType.STAIR_CLIMBING_MACHINE to listOf(ActivityMetric.TIME, ActivityMetric.STEPS),
        WorkoutType.DANCING to listOf(ActivityMetric.TIME),
        WorkoutType.DANCING_SOCIAL to listOf(ActivityMetric.TIME),
        WorkoutType.DANCING_CARDIO to listOf(ActivityMetric.TIME),
        WorkoutType.GYMNASTICS to listOf(ActivityMetric.TIME),
        WorkoutType.BOWLING to listOf(ActivityMetric.TIME),
        WorkoutType.PLAY to listOf(ActivityMetric.TIME),
        WorkoutType.DISC_SPORTS to listOf(ActivityMetric.TIME, ActivityMetric.DISTANCE),
        WorkoutType.FRISBEE_DISC to listOf(ActivityMetric.TIME, ActivityMetric.DISTANCE),
        WorkoutType.SKATING to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.SPEED
        ),
        WorkoutType.WHEELCHAIR to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.SPEED
        ),
        WorkoutType.WHEELCHAIR_WALKPACE to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.SPEED
        ),
        WorkoutType.WHEELCHAIR_RUNPACE to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.SPEED
        ),
        WorkoutType.INTERVAL_TRAINING_HIGH_INTENSITY to listOf(ActivityMetric.TIME),
        WorkoutType.MIXED_METABOLIC_CARDIO to listOf(ActivityMetric.TIME),
        WorkoutType.JUMP_ROPE to listOf(ActivityMetric.TIME),
        WorkoutType.TRACK_AND_FIELD to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.SPEED
        ),
        WorkoutType.FITNESS_GAMING to listOf(ActivityMetric.TIME),
        WorkoutType.OTHER to listOf(
            ActivityMetric.TIME, ActivityMetric.DISTANCE, ActivityMetric.SPEED
        ),
    )

    /**
     * Returns the mapped list for type, or DEFAULT when the map has no key for it. For example,
     * SWIMMING gives just [TIME], while a type with no entry gives [TIME, DISTANCE, SPEED]. The
     * result is the stored list itself rather than a copy, so callers share one instance per type.
     */
    fun metricsFor(type: WorkoutType): List<ActivityMetric> =
        metricsForActivityType[type] ?: DEFAULT

    /**
     * Membership test on the result of metricsFor; for RUNNING, PACE gives true and SPEED gives
     * false. CALORIES appears in no entry and not in DEFAULT, so this returns false for CALORIES
     * with every type.
     */
    fun shouldShow(metric: ActivityMetric, type: WorkoutType): Boolean =
        metricsFor(type).contains(metric)

    /**
     * True for any type whose list, or the default, includes DISTANCE, such as DISC_SPORTS and
     * unmapped types. False for STAIR_CLIMBING and for every TIME-only type.
     */
    fun tracksDistance(type: WorkoutType): Boolean = shouldShow(ActivityMetric.DISTANCE, type)
    /**
     * True only for the seven types that list STEPS: WALKING, HIKING, SNOWSHOEING, GOLF, HUNTING,
     * STAIR_CLIMBING and STAIR_CLIMBING_MACHINE. The default has no STEPS, so unmapped types give
     * false.
     */
    fun tracksSteps(type: WorkoutType): Boolean = shouldShow(ActivityMetric.STEPS, type)
}
