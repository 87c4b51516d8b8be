/*
 * Tests the SDK's offline write queue. With no active network, creates and updates on the Printer
 * type are held as rows in OfflineSyncProvider and never reach the stub server. When connectivity
 * returns, a broadcast starts OfflineSyncService, which replays the rows and reports each replayed
 * write to the registered offline listener. Rows the server rejects stay queued with status "400"
 * and a failure reason; they can be fixed or removed through the client object type, and an
 * unparseable row must not stop the rows after it. Setup logs in, registers the listener, keeps
 * the current network for restoring, and drains the service start that login requested.
 */
package com.jalvalia.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.jalvalia.android.SdkTestSupport;
import com.jalvalia.android.api.IClientObject;
import com.jalvalia.android.api.IClientObjectType;
import com.jalvalia.android.api.ISession;
import com.jalvalia.android.api.impl.OfflineData;
import com.jalvalia.android.provider.OfflineSyncProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OfflineSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every OfflineData the listener receives, in order; its size is compared with the number of
     * writes expected to succeed.
     */
    private final List<OfflineData> told = new ArrayList<>();
    private ShadowConnectivityManager connectivity;
    /**
     * The network active at setup, given back by reconnectAndSync after a test cuts it.
     */
    private NetworkInfo network;
    private ISession session;
    private IClientObjectType printers;

    @Before
    public void setUp() throws Exception {
        session = SdkTestSupport.newSession();
        session.login(SdkTestSupport.USER, SdkTestSupport.PASSWORD);
        session.registerOfflineListener(told::add);
        printers = session.getClientObjectType("Printer");
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        connectivity = shadowOf(manager);
        network = manager.getActiveNetworkInfo();
        // Each getNextStartedService call removes one recorded start, so the loop empties the list
        // and reconnectAndSync later sees the reconnect's request rather than login's.
        while (shadowOf(app).getNextStartedService() != null) {
            // the sync started by the login finds nothing queued
        }
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.forgetSession();
    }

    /** The network comes back: the receiver starts the sync, which the system runs on the service's worker thread. */
    private void reconnectAndSync(int expectedNotices) throws Exception {
        // Done once the listener has heard the expected number of writes and no row is still
        // PENDING.
        reconnectAndSync(() -> told.size() == expectedNotices && !hasRows("PENDING"));
    }

    private void reconnectAndSync(Callable<Boolean> done) throws Exception {
        // The network is restored before the broadcast so that whatever handles
        // CONNECTIVITY_ACTION sees an active network; idle then runs the receiver on the main
        // looper.
        connectivity.setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records the start request, so the test checks that it targets
        // OfflineSyncService and then builds the service with that same intent.
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(OfflineSyncService.class.getName(), sync.getComponent().getClassName());
        // Flags 0 and start id 1. The work runs on the service's worker thread, so done is polled
        // instead of asserted at once.
        Robolectric.buildService(OfflineSyncService.class, sync).create().startCommand(0, 1);
        SdkTestSupport.await(done);
    }

    /**
     * The status is matched as text, for example "PENDING" or "400".
     */
    private boolean hasRows(String status) {
        try (Cursor c = app.getContentResolver().query(OfflineSyncProvider.OFFLINE_SYNC_URI, null,
                "http_request_status=?", new String[]{status}, null)) {
            return c.getCount() > 0;
        }
    }

    private static Map<String, Object> serverPrinter(String serial) throws Exception {
        for (Map<String, Object> o : SdkTestSupport.server().objects("Printer")) {
            if (serial.equals(o.get("serial"))) {
                return o;
            }
        }
        return null;
    }

    @Test
    public void offlineWritesAreReplayedWhenTheNetworkReturns() throws Exception {
        // Fetched while online so that the offline update below has an existing object to change.
        IClientObject first = printers.get(1);
        connectivity.setActiveNetworkInfo(null);

        Map<String, Object> data = new HashMap<>();
        data.put("serial", "M85-261216-0700");
        data.put("model", "MATT85");
        printers.create(data);
        first.update(Map.of("firmware", "A43B0C_V2.1.0"));
        // The create is still only queued while there is no network.
        assertNull(serverPrinter("M85-261216-0700"));

        // Two notices are expected, one for the create and one for the update, in that order.
        reconnectAndSync(2);

        assertEquals(IClientObjectType.Operation.CREATE, told.get(0).getOperation());
        // Compared as strings so that the numeric types on either side do not matter.
        assertEquals(String.valueOf(serverPrinter("M85-261216-0700").get("id")), String.valueOf(told.get(0).getClientObject().getId()));
        assertEquals(IClientObjectType.Operation.UPDATE, told.get(1).getOperation());
        // The update went to the printer fetched as id 1, which carries this serial on the stub
        // server.
        assertEquals("A43B0C_V2.1.0", serverPrinter("M85-240311-0042").get("firmware"));
    }

    @Test
    public void failedRecordsAreFixedOrRemoved() throws Exception {
        connectivity.setActiveNetworkInfo(null);
        // Neither printer has a model, so both are rejected; reconnectAndSync(0) then waits for no
        // notices and no PENDING rows.
        printers.create(new HashMap<>(Map.of("serial", "M85-261216-0701")));
        printers.create(new HashMap<>(Map.of("serial", "M85-261216-0702")));
        reconnectAndSync(0);

        // Keyed by offline record id, with the stored client object as value.
        Map<Integer, IClientObject> failed = printers.getFailedOfflineRecords();
        assertEquals(2, failed.size());
        try (Cursor c = app.getContentResolver().query(OfflineSyncProvider.OFFLINE_SYNC_URI,
                new String[]{"failure_reason"}, "http_request_status=?", new String[]{"400"}, null)) {
            c.moveToFirst();
            assertTrue(c.getString(0).contains("model"));
        }
        Integer fix = null, drop = null;
        for (Map.Entry<Integer, IClientObject> e : failed.entrySet()) {
            // Splits the two failed records by serial: one is fixed, the other dropped.
            if ("M85-261216-0701".equals(e.getValue().getData().get("serial"))) fix = e.getKey(); else drop = e.getKey();
        }
        failed.get(fix).getData().put("model", "MATT85");
        // Only the corrected record is passed, and an empty result is required from both this call
        // and the removal.
        assertTrue(printers.updateFailedOfflineRecords(Map.of(fix, failed.get(fix))).isEmpty());
        assertTrue(printers.removeOfflineRecords(Set.of(drop)).isEmpty());
        // Only the fixed record is replayed, hence one notice.
        reconnectAndSync(1);

        assertNotNull(serverPrinter("M85-261216-0701"));
        assertNull(serverPrinter("M85-261216-0702"));
        assertTrue(printers.getFailedOfflineRecords().isEmpty());
    }

    @Test
    public void anUnreadableRecordDoesNotHoldBackTheOnesAfterIt() throws Exception {
        connectivity.setActiveNetworkInfo(null);
        printers.create(new HashMap<>(Map.of("serial", "M85-261216-0703", "model", "MATT85")));
        printers.create(new HashMap<>(Map.of("serial", "M85-261216-0704", "model", "MATT85")));
        ContentValues cutShort = new ContentValues();
        // Replaces the first row's stored JSON with text missing its closing brace, so it cannot
        // be parsed.
        cutShort.put("client_object_data", "{\"serial\": \"M85-261216-0703\"");
        app.getContentResolver().update(OfflineSyncProvider.OFFLINE_SYNC_URI, cutShort,
                "client_object_data LIKE ?", new String[]{"%0703%"});

        // Waits for one notice only, because the default condition also demands that no row be
        // PENDING, which this test does not require of the unreadable row.
        reconnectAndSync(() -> told.size() == 1);

        assertNotNull(serverPrinter("M85-261216-0704"));
        assertNull(serverPrinter("M85-261216-0703"));
    }
}
