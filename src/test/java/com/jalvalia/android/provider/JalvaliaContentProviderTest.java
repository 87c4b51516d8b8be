/*
 * Tests JalvaliaContentProvider's announcement table through the application's ContentResolver.
 * Rows are inserted, then updated and deleted by ANNOUNCEMENT_ID selection, and counted by query.
 * Updates and deletes must notify observers of PSA_URI. A DBHelper opened with PSADb at a higher
 * version must leave the table empty.
 */
package com.jalvalia.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.jalvalia.android.database.DBHelper;
import com.jalvalia.android.database.PSADb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JalvaliaContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Every row gets the same expiration text and user; only the announcement id and message vary.
     */
    private ContentValues announcement(int id, String message) {
        ContentValues values = new ContentValues();
        values.put(PSADb.ANNOUNCEMENT_ID, id);
        values.put(PSADb.EXPIRATION_TIME, "2027-01-31T00:00:00.000Z");
        values.put(PSADb.MESSAGE, message);
        values.put(PSADb.USER, "tech@dordefen.example");
        return values;
    }

    /**
     * Only the row count is read, so two columns suffice; try-with-resources closes the cursor
     * even if getCount fails.
     */
    private int count(String selection, String... args) {
        try (Cursor c = resolver.query(JalvaliaContentProvider.PSA_URI, new String[]{PSADb.ID, PSADb.MESSAGE}, selection, args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void insertQueryUpdateDelete() {
        assertNotNull(resolver.insert(JalvaliaContentProvider.PSA_URI, announcement(1, "Firmware N85_V3.2.0 is out")));
        resolver.insert(JalvaliaContentProvider.PSA_URI, announcement(2, "Service on Friday"));

        ContentValues seen = new ContentValues();
        seen.put(PSADb.MESSAGE, "Service on Saturday");
        // Selects by ANNOUNCEMENT_ID, the value given to announcement(), not by the table's own ID
        // column.
        int updated = resolver.update(JalvaliaContentProvider.PSA_URI, seen, PSADb.ANNOUNCEMENT_ID + "=?", new String[]{"2"});
        int deleted = resolver.delete(JalvaliaContentProvider.PSA_URI, PSADb.ANNOUNCEMENT_ID + "=?", new String[]{"1"});

        assertEquals(1, updated);
        assertEquals(1, deleted);
        // Two rows inserted and one deleted leave one, and that row must carry the updated
        // message.
        assertEquals(1, count(null));
        assertEquals(1, count(PSADb.MESSAGE + "=?", "Service on Saturday"));
    }

    @Test
    public void updatesAndDeletesTellTheObservers() {
        resolver.insert(JalvaliaContentProvider.PSA_URI, announcement(1, "Service on Friday"));
        List<Uri> changes = new ArrayList<>();
        // The observer has no Handler, so onChange is not posted to a looper. Notifications for
        // descendant URIs are included because the second argument is true.
        resolver.registerContentObserver(JalvaliaContentProvider.PSA_URI, true, new ContentObserver(null) {
            @Override public void onChange(boolean selfChange, Uri uri) { changes.add(uri); }
        });

        ContentValues seen = new ContentValues();
        seen.put(PSADb.MESSAGE, "Service on Saturday");
        // A null selection applies the update, and the delete below, to every row.
        resolver.update(JalvaliaContentProvider.PSA_URI, seen, null, null);
        resolver.delete(JalvaliaContentProvider.PSA_URI, null, null);

        // Exactly two notifications, each for PSA_URI itself; the insert happened before
        // registration and is not seen.
        assertEquals(List.of(JalvaliaContentProvider.PSA_URI, JalvaliaContentProvider.PSA_URI), changes);
    }

    @Test
    public void aNewerDatabaseVersionRunsTheTableUpgrade() {
        // A database named "psa-upgrade" that is separate from the provider's own.
        DBHelper first = new DBHelper(RuntimeEnvironment.getApplication(), "psa-upgrade", null, 1, PSADb.class);
        first.getWritableDatabase().insert(PSADb.PSA, null, announcement(1, "Service on Friday"));
        // Closed so the second helper reopens the file, finds version 1 and runs the upgrade to
        // version 2.
        first.close();

        // PSADb's upgrade drops the table and creates it anew
        DBHelper second = new DBHelper(RuntimeEnvironment.getApplication(), "psa-upgrade", null, 2, PSADb.class);
        try (Cursor c = second.getReadableDatabase().query(PSADb.PSA, null, null, null, null, null, null)) {
            // One row here would mean the version change left the old data in place.
            assertEquals(0, c.getCount());
        }
        second.close();
    }
}
