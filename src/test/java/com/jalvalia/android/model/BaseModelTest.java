/*
 * Tests BaseModel through a Printer subclass against the stub server. Save must assign a nonzero
 * id and create the object, update must change it, and delete must remove it. A copy parcelled
 * through BaseModel.CREATOR must carry the same field values and still act on the same server
 * object. Printer finds its client object type through the Session singleton, so each test logs in
 * a new session and tearDown drops it.
 */
package com.jalvalia.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.jalvalia.android.SdkTestSupport;
import com.jalvalia.android.api.IClientObjectType;
import com.jalvalia.android.api.JalvaliaException;
import com.jalvalia.android.api.impl.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BaseModelTest {

    /** A caller's model of the Printer type. */
    public static class Printer extends BaseModel {
        /**
         * The server type name, looked up on every getClientObjectType call.
         */
        static final String TYPE = "Printer";
        /**
         * Stays 0 until save, which is how the test tells that the server assigned an id.
         */
        int id;
        String serial;
        String model;
        String firmware;
        boolean active;

        @Override
        public IClientObjectType getClientObjectType() {
            try {
                // JalvaliaException is checked and the override declares no throws clause, so it
                // is wrapped in an unchecked exception.
                return Session.getInstance().getClientObjectType(TYPE);
            } catch (JalvaliaException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.forgetSession();
    }

    /**
     * Scans every Printer object on the server. The id is read through Number so any numeric type
     * compares. It returns null when no object has the id, which is what the delete checks rely
     * on.
     */
    private static Map<String, Object> serverPrinter(int id) throws Exception {
        for (Map<String, Object> o : SdkTestSupport.server().objects("Printer")) {
            if (((Number) o.get("id")).intValue() == id) {
                return o;
            }
        }
        return null;
    }

    @Test
    public void saveUpdateDelete() throws Exception {
        SdkTestSupport.newSession().login(SdkTestSupport.USER, SdkTestSupport.PASSWORD);
        Printer printer = new Printer();
        printer.serial = "M85-261216-0600";
        printer.model = "MATT85";
        printer.active = true;

        // After save, id must hold the server's id and the server copy must have the serial.
        printer.save();
        assertNotEquals(0, printer.id);
        assertEquals("M85-261216-0600", serverPrinter(printer.id).get("serial"));

        printer.firmware = "N85_V3.1.2";
        // update reports success as a boolean, and true is required before the server value is
        // checked.
        assertTrue(printer.update());
        assertEquals("N85_V3.1.2", serverPrinter(printer.id).get("firmware"));

        printer.delete();
        assertNull(serverPrinter(printer.id));
    }

    @Test
    public void parcelRoundTrip() throws Exception {
        SdkTestSupport.newSession().login(SdkTestSupport.USER, SdkTestSupport.PASSWORD);
        Printer printer = new Printer();
        printer.serial = "M85-261216-0601";
        printer.model = "MATT77";
        printer.active = true;
        printer.save();

        Parcel parcel = Parcel.obtain();
        printer.writeToParcel(parcel, 0);
        // Rewinds the parcel; without it createFromParcel would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        // The shared CREATOR gives back the concrete subclass, hence the cast to Printer.
        Printer copy = (Printer) BaseModel.CREATOR.createFromParcel(parcel);

        assertEquals(printer.id, copy.id);
        assertEquals("M85-261216-0601", copy.serial);
        assertEquals("MATT77", copy.model);
        assertTrue(copy.active);
        // Deleting through the copy shows that the parcelled id is enough to address the original
        // server object.
        copy.delete();
        assertNull(serverPrinter(printer.id));
    }
}
