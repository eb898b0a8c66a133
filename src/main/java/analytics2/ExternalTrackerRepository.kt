package analytics2

/**
 * Where the external analytics trackers keep their state; PreferencesStore keeps it in the
 * SDK's shared preferences.
 */
interface ExternalTrackerRepository
