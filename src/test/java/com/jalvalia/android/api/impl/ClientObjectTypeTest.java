/*
 * Exercises ClientObjectType against the local server: schema metadata, create, get, search,
 * count, update and delete, parcelling, optimistic locking, location search, related objects, bulk
 * CSV upload, binary fields, and the error codes for bad input. Every test goes through type(),
 * which starts a new Session, logs in and fetches the named type. serverObject reads the server's
 * own store, so writes are checked where they land and not only through the SDK. tearDown clears
 * the Session singleton after each test.
 */
package com.jalvalia.android.api.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.google.common.io.ByteStreams;
import com.jalvalia.android.EOperator;
import com.jalvalia.android.EValueType;
import com.jalvalia.android.FilterStatement;
import com.jalvalia.android.SdkTestSupport;
import com.jalvalia.android.api.IClientObject;
import com.jalvalia.android.api.IClientObjectType;
import com.jalvalia.android.api.ISession;
import com.jalvalia.android.api.JalvaliaException;
import com.jalvalia.android.utils.EError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ClientObjectTypeTest {
    private ISession session;

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.forgetSession();
    }

    /**
     * Also keeps the session in the field for tests that fetch a second type.
     */
    private IClientObjectType type(String name) throws Exception {
        session = SdkTestSupport.newSession();
        session.login(SdkTestSupport.USER, SdkTestSupport.PASSWORD);
        return session.getClientObjectType(name);
    }

    private static Map<String, Object> serverObject(String type, Object id) throws Exception {
        for (Map<String, Object> o : SdkTestSupport.server().objects(type)) {
            // Ids are compared as strings, so numeric types that differ still match: Integer 2 and
            // Long 2 both become "2".
            if (String.valueOf(o.get("id")).equals(String.valueOf(id))) {
                return o;
            }
        }
        return null;
    }

    @Test
    public void typesCarryTheirSchema() throws Exception {
        IClientObjectType printers = type("Printer");

        assertTrue(printers.isEnableOptimisticLocking());
        assertTrue(printers.isEnableOfflineSync());
        // The Printer schema has nine fields.
        assertEquals(9, printers.getSchema().size());
        assertEquals("id", printers.getKeyField());
        assertEquals(EValueType.DATE, printers.getFieldMetadata("installed").getType());
        assertTrue(printers.getFieldMetadata("serial").isRequired());
        assertFalse(printers.getFieldMetadata("serial").isUpdateable());
        assertTrue(session.getClientObjectType("PrintJob").getFieldMetadata("printer_id").hasParent());
    }

    @Test
    public void createGetSearchCountUpdateDelete() throws Exception {
        IClientObjectType printers = type("Printer");
        Map<String, Object> data = new HashMap<>();
        data.put("serial", "M85-261216-0500");
        data.put("model", "MATT85");
        data.put("installed", new Date(1765900800000L));

        Object id = printers.create(data).getId();
        IClientObject printer = printers.get(id);
        // Starts at offset 0 with at most 10 results, filtered to an exact serial match.
        List<IClientObject> found = printers.searchWithFilterStatement(0, 10,
                List.of(new FilterStatement("serial", EOperator.EQUALS, "M85-261216-0500")), List.of("serial"), null, null, null);
        int count = printers.getCount(Map.of("serial", "M85-261216-0500"));
        boolean updated = printer.update(Map.of("firmware", "N85_V3.2.0"));

        assertNotNull(id);
        // The date comes back as an equal Date, which compares by millisecond value.
        assertEquals(new Date(1765900800000L), printer.getData().get("installed"));
        // A fetched object carries an ETag; staleETagIsRefused relies on it.
        assertNotNull(printer.getETag());
        assertEquals(1, found.size());
        assertEquals(id, found.get(0).getId());
        assertEquals(1, count);
        assertTrue(updated);
        // Read from the server store, proving the update was written and not only cached.
        assertEquals("N85_V3.2.0", serverObject("Printer", id).get("firmware"));

        assertTrue(printer.remove());
        assertNull(serverObject("Printer", id));
    }

    @Test
    public void typeLoadsItsSchemaAfterAParcel() throws Exception {
        // Called only to leave a logged-in session; the type read back from the parcel then
        // reports the full nine-field schema.
        type("Printer");
        Parcel parcel = Parcel.obtain();
        new ClientObjectType("Printer").writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first byte written.
        parcel.setDataPosition(0);

        assertEquals(9, ClientObjectType.CREATOR.createFromParcel(parcel).getSchema().size());
    }

    @Test
    public void staleETagIsRefused() throws Exception {
        IClientObjectType printers = type("Printer");
        IClientObject first = printers.get(2);
        // Both copies hold the same ETag; the first update changes it on the server, so the second
        // copy's ETag is stale.
        IClientObject second = printers.get(2);
        first.update(Map.of("labels_printed", 400));

        try {
            second.update(Map.of("labels_printed", 500));
            fail();
        } catch (JalvaliaException e) {
            assertEquals(EError.SAVE_ERROR, e.getError());
        }
        // The server keeps the first writer's value after the refused update.
        assertEquals(400, ((Number) serverObject("Printer", 2).get("labels_printed")).intValue());
    }

    @Test
    public void nearestPrinterComesFirst() throws Exception {
        // With the last argument 1, only the object with id 2 is returned.
        List<IClientObject> near = type("Printer").searchByLocation(48.14, 11.58, 1);

        assertEquals(1, near.size());
        assertEquals(2, near.get(0).getId());
    }

    @Test
    public void relatedJobsAreListedAndAdded() throws Exception {
        IClientObjectType printers = type("Printer");

        // The parent id is passed as the string "3", yet the new job's printer_id reads back as
        // the number 3.
        IClientObject job = printers.addRelated("3", "PrintJob", Map.of("text", "Return label 2"));
        List<IClientObject> jobs = printers.getRelatedObjects("3", "PrintJob");

        assertEquals("PrintJob", job.getType().getName());
        assertEquals(3, ((Number) job.getData().get("printer_id")).intValue());
        // Two jobs: one already on the server and the new one, which is listed last.
        assertEquals(2, jobs.size());
        assertEquals(job.getId(), jobs.get(1).getId());
    }

    @Test
    public void bulkUploadThenFilterUpdateAndRemove() throws Exception {
        IClientObjectType printers = type("Printer");
        File csv = File.createTempFile("printers", ".csv");
        // A header row and two data rows, so two objects are expected.
        Files.write(csv.toPath(), "serial,model\nM99-0001,MATT99\nM99-0002,MATT99\n".getBytes());

        Map<String, Object> result;
        try (FileInputStream in = new FileInputStream(csv)) {
            result = printers.bulkUpload(in, "csv", IClientObjectType.Operation.CREATE);
        }
        boolean updated = printers.filterUpdate(Map.of("model", "MATT99"), Map.of("firmware", "M99_V1.0.0"));

        assertEquals(2, result.get("succeeded"));
        assertTrue(updated);
        assertEquals(2, printers.getCount(Map.of("firmware", "M99_V1.0.0")).intValue());
        // Removes by filter, deleting both uploaded rows at once.
        assertTrue(printers.remove(Map.of("model", "MATT99")));
        assertEquals(0, printers.getCount(Map.of("model", "MATT99")).intValue());
    }

    @Test
    public void binaryFieldIsReadBack() throws Exception {
        IClientObjectType printers = type("Printer");
        // Includes a byte above 0x7F, so the check covers binary handling and not text.
        byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Object id = printers.create(Map.of("serial", "M85-261216-0501", "model", "MATT85", "photo", photo)).getId();

        AtomicReference<byte[]> downloaded = new AtomicReference<>();
        // The callback runs asynchronously, so its result is awaited before the comparison.
        printers.downloadBinaryField(id, downloaded::set);
        SdkTestSupport.await(() -> downloaded.get() != null);

        assertArrayEquals(photo, ByteStreams.toByteArray(printers.getInputStreamForBinaryField(id)));
        assertArrayEquals(photo, downloaded.get());
    }

    @Test
    public void createWithoutARequiredFieldIsRefused() throws Exception {
        IClientObjectType printers = type("Printer");
        try {
            printers.create(Map.of("serial", "M85-261216-0502"));
            fail();
        } catch (JalvaliaException e) {
            assertEquals(EError.MISSING_REQUIRED_FIELD, e.getError());
        }
        // The refused create leaves nothing on the server.
        assertEquals(0, printers.getCount(Map.of("serial", "M85-261216-0502")).intValue());
    }

    @Test
    public void unknownTypeIsInvalid() throws Exception {
        type("Printer");
        try {
            // Fetching an unknown type name throws instead of returning null.
            session.getClientObjectType("Scanner");
            fail();
        } catch (JalvaliaException e) {
            assertEquals(EError.INVALID_OBJECT_TYPE, e.getError());
        }
    }
}
