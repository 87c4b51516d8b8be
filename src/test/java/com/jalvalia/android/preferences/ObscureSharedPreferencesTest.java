/*
 * Tests ObscureSharedPreferences, which stores values encrypted under a key set by setNewKey in
 * the ordinary shared preferences of the same name. Values must read back in plain form through
 * the wrapper while the raw stored strings never contain the plain text, and chained editor calls
 * must encrypt each put. After a key change, reads must give the default and set
 * decryptionErrorFlag. The singleton, the flag and the key are static and outlive a test, so setUp
 * resets all three.
 */
package com.jalvalia.android.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ObscureSharedPreferencesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ObscureSharedPreferences prefs;

    /** The singleton keeps the preferences of the first test app; this test's app gets its own. */
    @Before
    public void setUp() throws Exception {
        Field singleton = ObscureSharedPreferences.class.getDeclaredField("preferences");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // Without this reset, a failure left over from another test would make the last assertion
        // pass by accident.
        ObscureSharedPreferences.decryptionErrorFlag = false;
        ObscureSharedPreferences.setNewKey("printerutility-key");
        // Same name and mode as the plain getSharedPreferences calls below, so those read the very
        // file the wrapper writes.
        prefs = ObscureSharedPreferences.getPrefs(app, app.getPackageName(), Context.MODE_PRIVATE);
    }

    @Test
    public void storesValuesEncryptedAndReadsThemBack() {
        ObscureSharedPreferences.Editor editor = prefs.edit();
        editor.putString("printer_serial", "MATT85-0042");
        editor.putInt("pin", 4711);
        // Committed before reading, since the raw checks go around the wrapper.
        editor.commit();

        assertEquals("MATT85-0042", prefs.getString("printer_serial", null));
        assertEquals(4711, prefs.getInt("pin", 0));
        // Reads the file without decrypting; the int is read with getString because the wrapper
        // stores every value as a string.
        SharedPreferences stored = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        assertFalse(stored.getString("printer_serial", "").contains("MATT85"));
        assertFalse(stored.getString("pin", "").contains("4711"));
    }

    @Test
    public void chainedPutsAreAllEncrypted() {
        // A remove of an absent key sits mid-chain to show that the puts after it still pass
        // through the encrypting editor.
        prefs.edit().putString("printer_serial", "MATT85-0042").remove("pin").putString("printer_mac", "00:11:22:33:44:55").commit();

        assertEquals("MATT85-0042", prefs.getString("printer_serial", null));
        assertEquals("00:11:22:33:44:55", prefs.getString("printer_mac", null));
        SharedPreferences stored = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        assertFalse(stored.getString("printer_serial", "").contains("MATT85"));
        assertFalse(stored.getString("printer_mac", "").contains("00:11"));
    }

    @Test
    public void aValueFromAnotherKeyGivesTheDefault() {
        prefs.edit().putInt("pin", 4711).commit();

        // The stored value is untouched; only the key used for reading changes.
        ObscureSharedPreferences.setNewKey("another-key");

        // Decryption fails, so the given default of -1 comes back instead of a wrong number or an
        // exception.
        assertEquals(-1, prefs.getInt("pin", -1));
        assertTrue(ObscureSharedPreferences.decryptionErrorFlag);
    }
}
