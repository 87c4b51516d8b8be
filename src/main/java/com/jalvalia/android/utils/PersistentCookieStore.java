/*
 * Keeps cookies in an in-memory CookieStore from a new CookieManager and mirrors every add and
 * remove into the "jalvalia_cookies" SharedPreferences, so they survive a restart. Reads come only
 * from memory. The constructor reloads the saved entries, turning each stored absolute expiry back
 * into a remaining max-age and deleting entries that have expired or cannot be parsed. Each cookie
 * is saved as JSON under a key of uri|domain|path|name.
 */
package com.jalvalia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * A CookieStore whose cookies are also kept in SharedPreferences, so they outlive the process.
 * The cookies are held in the JDK's in-memory store and each one is written as JSON under its
 * own key.
 */
public class PersistentCookieStore implements CookieStore {

	private static final String TAG = PersistentCookieStore.class.getSimpleName();
	private static final String PREFS_NAME = "jalvalia_cookies";

	/**
	 * The in-memory store answers every lookup; the preferences are only written to, and read back
	 * only in the constructor.
	 */
	private final CookieStore store = new CookieManager().getCookieStore();
	private final SharedPreferences prefs;

	public PersistentCookieStore(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			try {
				JSONObject json = new JSONObject(String.valueOf(entry.getValue()));
				HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
				cookie.setDomain(json.has("domain") ? json.getString("domain") : null);
				cookie.setPath(json.has("path") ? json.getString("path") : null);
				cookie.setSecure(json.optBoolean("secure"));
				cookie.setHttpOnly(json.optBoolean("http_only"));
				cookie.setVersion(json.optInt("version"));
				// expires holds absolute epoch milliseconds, and -1 means no expiry was saved, so
				// the cookie comes back as a session cookie.
				long expires = json.optLong("expires", -1);
				if (expires >= 0) {
					// A cookie expiring 90,000 ms from now gets 90 seconds; one 500 ms from now
					// rounds to 0 and is deleted instead of loaded.
					long left = (expires - System.currentTimeMillis()) / 1000;
					if (left <= 0) {
						editor.remove(entry.getKey());
						continue;
					}
					cookie.setMaxAge(left);
				}
				String uri = json.optString("uri");
				// An empty uri stands for a cookie that was added with a null URI.
				store.add(uri.isEmpty() ? null : new URI(uri), cookie);
			} catch (Exception e) {
				Log.w(TAG, "Dropping unreadable cookie " + entry.getKey(), e);
				editor.remove(entry.getKey());
			}
		}
		// All removals made during loading are written in one apply.
		editor.apply();
	}

	@Override
	public void add(URI uri, HttpCookie cookie) {
		// Memory is updated first, so the cookie stays usable for this process even if saving it
		// below fails.
		store.add(uri, cookie);
		try {
			JSONObject json = new JSONObject();
			json.put("uri", uri == null ? "" : uri.toString());
			json.put("name", cookie.getName());
			json.put("value", cookie.getValue());
			if (cookie.getDomain() != null) json.put("domain", cookie.getDomain());
			if (cookie.getPath() != null) json.put("path", cookie.getPath());
			json.put("secure", cookie.getSecure());
			json.put("http_only", cookie.isHttpOnly());
			json.put("version", cookie.getVersion());
			// A session cookie (max-age -1) is saved with no expires, so it reloads without an
			// expiry.
			if (cookie.getMaxAge() >= 0) {
				// A max-age of 3600 seconds is saved as now plus 3,600,000 ms.
				json.put("expires", System.currentTimeMillis() + cookie.getMaxAge() * 1000);
			}
			SharedPreferences.Editor editor = prefs.edit();
			// A max-age of 0 deletes the cookie, so its saved entry is removed rather than
			// rewritten.
			if (cookie.getMaxAge() == 0) {
				editor.remove(key(uri, cookie));
			} else {
				editor.putString(key(uri, cookie), json.toString());
			}
			editor.apply();
		} catch (Exception e) {
			Log.w(TAG, "Could not store cookie " + cookie.getName(), e);
		}
	}

	@Override
	public List<HttpCookie> get(URI uri) {
		return store.get(uri);
	}

	@Override
	public List<HttpCookie> getCookies() {
		return store.getCookies();
	}

	@Override
	public List<URI> getURIs() {
		return store.getURIs();
	}

	@Override
	public boolean remove(URI uri, HttpCookie cookie) {
		// The saved entry is removed even when the in-memory store reports no such cookie.
		prefs.edit().remove(key(uri, cookie)).apply();
		return store.remove(uri, cookie);
	}

	@Override
	public boolean removeAll() {
		prefs.edit().clear().apply();
		return store.removeAll();
	}

	private static String key(URI uri, HttpCookie cookie) {
		// A null URI becomes "", and a null domain or path becomes the text "null"; for example, a
		// cookie "sid" with null URI, domain and path gets the key "|null|null|sid".
		return (uri == null ? "" : uri.toString()) + "|" + cookie.getDomain() + "|" + cookie.getPath() + "|"
				+ cookie.getName();
	}
}
