/*
 * Tests the content calls of a session against the test server that SdkTestSupport provides, and
 * the raw AsyncExecRequest task. Most tests sign in the shared test user through login(). tearDown
 * then drops the stored session, so no test inherits another's login. Replies that carry a raw
 * server body are turned into plain maps and lists by json() before their contents are checked.
 * Calls that answer through callbacks or task status are followed by SdkTestSupport.await, which
 * polls until the awaited condition holds.
 */
package com.jalvalia.android.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Parcel;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvalia.android.Header;
import com.jalvalia.android.HeaderContent;
import com.jalvalia.android.IRequestBody;
import com.jalvalia.android.SdkTestSupport;
import com.jalvalia.android.api.IAnnouncement;
import com.jalvalia.android.api.IApplication;
import com.jalvalia.android.api.ISession;
import com.jalvalia.android.api.listeners.OnCheckIn;
import com.jalvalia.android.config.AppConfig;
import com.jalvalia.android.impl.Request;
import com.jalvalia.android.utils.EMethodType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    /**
     * One Jackson mapper serves every test; reading into Object.class turns JSON objects into maps
     * and arrays into lists, which the tests then cast.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @After
    public void tearDown() throws Exception {
        // Forgetting the session after each test keeps the token and user of one test from leaking
        // into the next.
        SdkTestSupport.forgetSession();
    }

    /**
     * Creates a new session and signs in the shared test user; a failure in either step throws and
     * fails the calling test.
     */
    private static ISession login() throws Exception {
        ISession session = SdkTestSupport.newSession();
        session.login(SdkTestSupport.USER, SdkTestSupport.PASSWORD);
        return session;
    }

    /**
     * Parses the toString form of a reply body, so callers must cast the result to List or Map to
     * match the JSON's top-level shape.
     */
    private static Object json(Object response) throws Exception {
        return JSON.readValue(response.toString(), Object.class);
    }

    @Test
    public void announcementsOfAnObject() throws Exception {
        // Asks for the announcements of Printer object "1"; the list must also hold one that
        // belongs to the Printer type as a whole, which shows as a null object id.
        List<IAnnouncement> announcements = login().getAnnouncements("Printer", "1", true);

        assertEquals(2, announcements.size());
        assertEquals("Printer 1 is due for a print head cleaning.", announcements.get(0).getMessage());
        assertEquals("Printer", announcements.get(1).getObjectType().getName());
        assertNull(announcements.get(1).getObjectId());
    }

    @Test
    public void categoriesOfTheApps() throws Exception {
        // The categories come back as a set, so comparing with a HashSet checks which categories
        // are present without depending on their order.
        assertEquals(new HashSet<>(Arrays.asList("Productivity", "Shopping", "Utilities")), login().getCategories());
    }

    @Test
    public void appListDetailRatingAndIcon() throws Exception {
        // Filtering by the "Utilities" category alone must yield exactly one app, so the asserts
        // below are tied to that single app.
        List<IApplication> apps = login().getAppList(0, 0, null, "Utilities", true, true);
        assertEquals(1, apps.size());
        IApplication app = apps.get(0);

        // The first detail entry's media is a path relative to the app URL, and its type parameter
        // marks the image as a splash.
        assertEquals("client-api/api/apps/printerutility-key?type=splash", app.getDetail().get(0).get("media"));
        app.createRating(4, "Clear labels");
        // The detail is fetched again by the app's key after createRating, so the asserted rating
        // of 4 is the one the server now reports.
        assertEquals(Integer.valueOf(4), app.getDetail(app.getKey(), true).getRating());
        // The icon URL must be absolute and served on its own: opening it has to answer 200 with a
        // PNG content type.
        HttpURLConnection icon = (HttpURLConnection) new URL(app.getIconUrl()).openConnection();
        assertEquals(200, icon.getResponseCode());
        assertEquals("image/png", icon.getContentType());
    }

    @Test
    public void splashImage() throws Exception {
        // An AtomicReference receives the bytes because the callback may run on another thread;
        // await polls until it is set.
        AtomicReference<byte[]> png = new AtomicReference<>();
        login().getSplashImage(false, png::set);

        SdkTestSupport.await(() -> png.get() != null);
        // A PNG signature starts with one non-ASCII byte followed by the ASCII letters "PNG", so
        // bytes 1 to 3 identify the image format without decoding it.
        assertEquals("PNG", new String(png.get(), 1, 3, "US-ASCII"));
    }

    @Test
    public void appWithoutAnOperatingSystemSurvivesAParcel() {
        // The map holds only a key and no operating-system entry, so writeToParcel and CREATOR
        // must handle that missing field and still round-trip the key.
        Map<String, Object> map = new HashMap<>();
        map.put("key", "printerutility-key");
        Parcel parcel = Parcel.obtain();
        new Application(map).writeToParcel(parcel, 0);
        // Rewinding to position 0 lets createFromParcel read from the start; otherwise it would
        // begin reading after the data just written.
        parcel.setDataPosition(0);

        assertEquals("printerutility-key", Application.CREATOR.createFromParcel(parcel).getKey());
    }

    @Test
    public void deviceAppsListAnUpdatedApp() throws Exception {
        ISession session = login();
        // The first hit of the "label paper" search, with no category, is posted as updated. The
        // device application list must then contain both app keys.
        session.getAppList(0, 0, "label paper", null, false, true).get(0).postApplicationUpdate();

        List<String> keys = new ArrayList<>();
        for (IApplication app : session.getDeviceApplications(true)) {
            keys.add(app.getKey());
        }
        assertTrue(keys.containsAll(Arrays.asList("printerutility-key", "labelshop-key")));
    }

    @Test
    public void rolesAndUsers() throws Exception {
        ISession session = login();
        // The viewer is confirmed present before the role is deleted, so its absence afterwards
        // can only come from deleteUserRole.
        assertTrue(session.getAppUsers().get("response").toString().contains("viewer@dordefen.example"));

        session.deleteUserRole("viewer", "viewer@dordefen.example");

        Map<Object, Object> usersByRole = new HashMap<>();
        // The roles reply is a JSON array of objects with name and users fields; it is indexed by
        // name so that single roles can be checked.
        for (Object role : (List<?>) json(session.getAppRoles().get("response"))) {
            usersByRole.put(((Map<?, ?>) role).get("name"), ((Map<?, ?>) role).get("users"));
        }
        assertFalse(usersByRole.containsKey("viewer"));
        // List equality is order-sensitive, so the technician role must list the shared user first
        // and then the admin.
        assertEquals(Arrays.asList(SdkTestSupport.USER, "admin@dordefen.example"), usersByRole.get("technician"));
    }

    @Test
    public void configurationDataWithTheAppCredentials() throws Exception {
        // No login takes place: the configuration data is read with the app's credentials alone,
        // and its length must equal the server's count of Printer objects.
        Map<String, Object> out = SdkTestSupport.newSession().getConfigurationData("Printer");

        assertEquals(SdkTestSupport.server().objects("Printer").size(), ((List<?>) json(out.get("response"))).size());
    }

    @Test
    public void checkInIsStoredAndReported() throws Exception {
        AtomicReference<Map<String, Object>> reported = new AtomicReference<>();
        // Latitude and longitude are passed as strings; onError is left empty, so a failure shows
        // up only as the await below timing out.
        login().asyncCheckin("Warehouse 3", "52.52", "13.405", new OnCheckIn() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                reported.set(result);
            }

            @Override
            public void onError(String error) {
            }
        });

        SdkTestSupport.await(() -> reported.get() != null);
        // The server's check-in list can hold entries from earlier tests, so the newest, last
        // entry is the one this call stored.
        List<Map<String, Object>> stored = SdkTestSupport.server().checkins();
        Map<String, Object> last = stored.get(stored.size() - 1);
        assertEquals("Warehouse 3", last.get("tag"));
        // assertEquals on objects needs the stored latitude to be a Double, so the string "52.52"
        // must have been turned into a number on its way to the server.
        assertEquals(52.52, last.get("latitude"));
        // The id in the success result must match the stored record, which ties the callback to
        // this very check-in.
        assertEquals(last.get("checkin_id"), reported.get().get("checkin_id"));
    }

    @Test
    public void checkInWithAnExpiredTokenReportsAnError() throws Exception {
        AtomicReference<String> error = new AtomicReference<>();
        // The count is taken before anything is sent, so equal counts at the end prove the
        // rejected check-in stored nothing.
        int before = SdkTestSupport.server().checkins().size();
        ISession session = login();
        // Expiring the tokens after login leaves the session with a token the server refuses,
        // which must lead to onError instead of onSuccess.
        SdkTestSupport.server().expireTokens();
        session.asyncCheckin("Warehouse 3", null, null, new OnCheckIn() {
            @Override
            public void onSuccess(Map<String, Object> result) {
            }

            @Override
            public void onError(String message) {
                error.set(message);
            }
        });

        SdkTestSupport.await(() -> error.get() != null);
        assertEquals(before, SdkTestSupport.server().checkins().size());
    }

    @Test
    public void versionInfo() throws Exception {
        // Version info needs no login; server_version wraps a raw reply, while client_version is
        // an AppConfig object that is read directly.
        Map<String, Object> version = SdkTestSupport.newSession().getVersionInfo();

        Map<?, ?> server = (Map<?, ?>) version.get("server_version");
        assertEquals("stand-in-1.0", ((Map<?, ?>) json(server.get("response"))).get("version"));
        assertEquals("local", ((AppConfig) version.get("client_version")).getGitBranch());
    }

    @Test
    public void serverCodeAndFunction() throws Exception {
        ISession session = login();
        Map<String, Object> printer = new HashMap<>();
        printer.put("PrinterModel", "MATT85");
        printer.put("PrinterChipset", "GD207");
        printer.put("MyKey", "FIRMWARE");
        printer.put("FirmwareVersion", "A43B0C_V2.0.9");

        // The printer map is sent as a JSON body to the named service, and the reply is an array
        // of file records. The function "echo" returns the calling user and its input.
        List<?> files = (List<?>) json(session.executeService("GetFirmwareFontsByPrinterModel", printer, true, HeaderContent.APPLICATION_JSON));
        Map<?, ?> echo = (Map<?, ?>) json(session.executeFunction("echo", Collections.<String, Object>singletonMap("tag", "Warehouse 3"), true));

        assertEquals("A43B0C_V2.1.4", ((Map<?, ?>) files.get(0)).get("version"));
        assertEquals(SdkTestSupport.USER, echo.get("user"));
        assertEquals(Collections.singletonMap("tag", "Warehouse 3"), echo.get("input"));
    }

    @Test
    public void asyncExecRequestAnswersTheRequest() throws Exception {
        ISession session = login();
        Request request = new Request();
        // The request is built by hand with a bearer token taken from the session, so it bypasses
        // the session's own request helpers.
        request.setUrl(session.getAppUrl() + "client-api/api/categories");
        request.setMethodType(EMethodType.GET);
        request.setHeaders(Collections.singletonList(new Header("Authorization", "Bearer " + session.getAuthToken())));
        AsyncExecRequest task = new AsyncExecRequest();

        task.execute(request);

        // execute returns at once, so the test polls the task status until it is FINISHED before
        // reading the response.
        SdkTestSupport.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(200, task.getmResponse().getCode());
        // The categories reply is a JSON array, and its three entries match the three categories
        // checked earlier.
        assertEquals(3, ((List<?>) json(task.getmResponse().getResponse())).size());
    }

    @Test
    public void asyncExecRequestPostsItsBody() throws Exception {
        ISession session = login();
        Request request = new Request();
        request.setUrl(session.getAppUrl() + "client-api/api/function/echo");
        request.setMethodType(EMethodType.POST);
        request.setHeaders(Arrays.asList(new Header("Authorization", "Bearer " + session.getAuthToken()), new Header("Content-Type", "application/json")));
        Map<String, Object> body = Collections.singletonMap("tag", "Warehouse 3");
        // The anonymous body gives back a fixed map; its setter does nothing, so getRequestBody
        // alone supplies what is posted.
        request.setRequestBody(new IRequestBody() {
            public Map<String, Object> getRequestBody() { return body; }
            public void setRequestBody(Map<String, Object> requestBody) { }
        });
        AsyncExecRequest task = new AsyncExecRequest();

        task.execute(request);

        SdkTestSupport.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // The echo function returns the posted body under "input", and map equality with the sent
        // singleton shows it arrived intact as JSON.
        assertEquals(body, ((Map<?, ?>) json(task.getmResponse().getResponse())).get("input"));
    }
}
