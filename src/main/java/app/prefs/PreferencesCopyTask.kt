package app.prefs

import kotlinx.coroutines.flow.first

class PreferencesCopyTask(
    private val store: PreferencesStore
) {

    /**
     * Only the first emission is read, so later DataStore changes are not copied.
     */
    suspend fun copy() {
        // Read current values from DataStore
        val dataStorePreferences = store.dataStore.data.first()

        // Create a frozen snapshot of the current values
        val newPrefs = dataStorePreferences.toPreferences()

        // Push the snapshot to the store
        store.replace(newPrefs)
    }
}
