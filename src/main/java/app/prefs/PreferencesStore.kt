/*
 * Holds a DataStore and its latest snapshot. snapshot is null until the first replace, and each
 * replace overwrites it.
 */
package app.prefs

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

/**
 * A preferences DataStore together with the last frozen snapshot copied out of it
 * (PreferencesCopyTask).
 */
class PreferencesStore(val dataStore: DataStore<Preferences>) {
    var snapshot: Preferences? = null
        private set

    fun replace(preferences: Preferences) {
        snapshot = preferences
    }
}
