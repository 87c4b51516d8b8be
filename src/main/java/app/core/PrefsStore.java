/*
 * Wraps one private SharedPreferences file as a string key-value store. getValue returns an empty
 * string for a missing key, and putValue stores text with apply.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

public final class PrefsStore {
	public final SharedPreferences prefs;

	public PrefsStore(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		// All values share one "utilityprinter" file.
		SharedPreferences sharedPrefs = context.getSharedPreferences("utilityprinter", Context.MODE_PRIVATE);
		Intrinsics.checkNotNullExpressionValue(sharedPrefs, "getSharedPreferences(...)");
		this.prefs = sharedPrefs;
	}

	public final String getValue(String key) {
		return this.prefs.getString(key, "");
	}

	public final void putValue(String key, String text) {
		Intrinsics.checkNotNullParameter(text, "text");
		SharedPreferences.Editor editor = this.prefs.edit();
		Intrinsics.checkNotNullExpressionValue(editor, "edit(...)");
		editor.putString(key, text);
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// getValue right after sees the new text.
		editor.apply();
	}
}
