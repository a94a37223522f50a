package nordefen.android.live

/**
 * Preferences file name; changing it makes values saved under the old name unreadable.
 */
private const val SHARED_PREFS_NAME = "HealthConnectPluginPrefs"

private const val KEY_EXERCISE_CHANGES_TOKEN = "exerciseChangesToken"
