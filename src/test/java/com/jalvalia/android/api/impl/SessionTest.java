/*
 * Tests the session's lifecycle: app verification and login, how error replies are mapped, token
 * refresh driven by the alarm and TokenRefreshReceiver, restoring from saved credentials, logout,
 * user registration, password recovery and SAML sign-in through SamlAuthenticator's JavaScript
 * bridge. Most tests use the shared test server. replying() starts a local HttpServer that gives
 * one fixed answer, for replies the shared server cannot produce. tokens the session has saved are
 * read back through prefs(), and tearDown forgets the session after each test.
 */
package com.jalvalia.android.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import com.jalvalia.android.SdkTestSupport;
import com.jalvalia.android.api.ISession;
import com.jalvalia.android.api.IUser;
import com.jalvalia.android.api.JalvaliaException;
import com.jalvalia.android.api.listeners.OnVerified;
import com.jalvalia.android.preferences.ObscureSharedPreferences;
import com.jalvalia.android.saml.SamlAuthenticator;
import com.jalvalia.android.utils.EError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.forgetSession();
    }

    /**
     * Opens the same obscured preferences under the package name, so the test sees the auth_token
     * the session itself saved.
     */
    private ObscureSharedPreferences prefs() {
        return ObscureSharedPreferences.getPrefs(app, app.getPackageName(), Context.MODE_PRIVATE);
    }

    /** A server giving one fixed reply, for the replies the stand-in never gives. */
    private static HttpServer replying(int status, String encoding, String body) throws Exception {
        // Port 0 lets the system pick a free loopback port, which the tests read from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            if (encoding != null) ex.getResponseHeaders().set("Content-Encoding", encoding);
            // A length of -1 sends no body; any other body is sent with a fixed length equal to
            // its character count, which matches its bytes for ASCII text. With gzip and an empty
            // body, the reply claims compressed content but carries none.
            ex.sendResponseHeaders(status, body.isEmpty() ? -1 : body.length());
            ex.getResponseBody().write(body.getBytes());
            ex.close();
        });
        server.start();
        return server;
    }

    @Test
    public void verifiesTheAppAndLogsIn() throws Exception {
        ISession session = SdkTestSupport.newSession();
        // A freshly verified session reports the app key it was created with as its session key.
        assertEquals("printerutility-key", session.getSessionKey());

        // The user name is sent in upper case, so the login has to succeed without regard to case.
        IUser user = session.login(SdkTestSupport.USER.toUpperCase(), SdkTestSupport.PASSWORD);

        assertEquals("Tessa", user.getFirstName());
        assertEquals("Hughes", user.getLastName());
        assertTrue(SdkTestSupport.server().isTokenActive(session.getAuthToken()));
        assertFalse(session.getClientObjectTypes().isEmpty());
        // the manifest does not ask for the SDK's protocol log
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(SdkTestSupport.PASSWORD)));
    }

    @Test
    public void typesAskedForBeforeLoginAreReadAfterIt() throws Exception {
        ISession session = SdkTestSupport.newSession();
        // Invalidating before any login leaves no token, so fetching types must fail with
        // INVALID_AUTH_TOKEN; the same session must serve them once logged in.
        session.invalidateSession();
        try {
            session.getClientObjectTypes();
            fail();
        } catch (JalvaliaException e) {
            assertEquals(EError.INVALID_AUTH_TOKEN, e.getError());
        }

        session.login(SdkTestSupport.USER, SdkTestSupport.PASSWORD);

        assertFalse(session.getClientObjectTypes().isEmpty());
    }

    @Test
    public void repliesWithoutAJsonBody() throws Exception {
        ISession session = SdkTestSupport.newSession();
        session.login(SdkTestSupport.USER, SdkTestSupport.PASSWORD);
        try {
            // A 401 with an empty body, which is not JSON, must still clear the session's auth
            // token.
            Common.handleError("401", "");
            fail();
        } catch (JalvaliaException e) {
            assertNull(session.getAuthToken());
        }
        try {
            // A 503 with an HTML body maps to SERVICE_UNAVAILABLE, an error decided by the status
            // alone.
            Common.handleError("503", "<html><body>Service Unavailable</body></html>");
            fail();
        } catch (JalvaliaException e) {
            assertEquals(EError.SERVICE_UNAVAILABLE, e.getError());
        }

        HttpServer page = replying(500, null, "<html><body>Internal Server Error</body></html>");
        try {
            SdkTestSupport.forgetSession();
            // The app is pointed at the local page that answers 500 with HTML; intialize or
            // getInstance must throw, and the error maps to UNKNOWN_ERROR.
            Session.intialize(app, "test", "http://127.0.0.1:" + page.getAddress().getPort() + "/", "printerutility-key", "printerutility-secret", false, true);
            Session.getInstance();
            fail();
        } catch (JalvaliaException e) {
            assertEquals(EError.UNKNOWN_ERROR, e.getError());
        } finally {
            // Stopping in finally frees the local server even when an assertion fails.
            page.stop(0);
        }
    }

    @Test
    public void wrongPasswordIsAnAuthenticationFailure() throws Exception {
        ISession session = SdkTestSupport.newSession();
        try {
            session.login(SdkTestSupport.USER, "wrong");
            fail();
        } catch (JalvaliaException e) {
            assertEquals(EError.AUTHENTICATION_FAILURE, e.getError());
        }
    }

    @Test
    public void wrongSecretFailsTheSignatureCheck() throws Exception {
        try {
            // A wrong app secret makes verification fail while the session is being created,
            // before any login, with SIGNATURE_CHECK_ERROR.
            SdkTestSupport.newSession("printerutility-key", "not-the-secret");
            fail();
        } catch (JalvaliaException e) {
            assertEquals(EError.SIGNATURE_CHECK_ERROR, e.getError());
        }
    }

    @Test
    public void refreshesTheTokenWhenItsAlarmFires() throws Exception {
        ISession session = SdkTestSupport.newSession();
        session.login(SdkTestSupport.USER, SdkTestSupport.PASSWORD);
        String first = session.getAuthToken();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Login scheduled a refresh alarm. Sending its PendingIntent with an alarm count pretends
        // the alarm fired.
        alarms.getNextScheduledAlarm().operation.send(app, 0, new Intent().putExtra(Intent.EXTRA_ALARM_COUNT, 1));
        // The old token is the default, so an absent key does not count as a change; await waits
        // until the refresh has saved a different token.
        SdkTestSupport.await(() -> !first.equals(prefs().getString("auth_token", first)));

        assertTrue(SdkTestSupport.server().isTokenActive(prefs().getString("auth_token", null)));
    }

    @Test
    public void aRefreshWithAnUnreadableReplyReleasesTheWakeLock() throws Exception {
        // A reply that promises gzip but has no body cannot be read, so the refresh started by
        // this broadcast fails.
        HttpServer truncated = replying(200, "gzip", "");
        try {
            app.sendBroadcast(new Intent(app, TokenRefreshReceiver.class).setAction("com.jalvalia.action.tokenrefresh")
                    .putExtra(Intent.EXTRA_ALARM_COUNT, 1).putExtra("auth_token", "a").putExtra("refresh_token", "r")
                    .putExtra("token_url", "http://127.0.0.1:" + truncated.getAddress().getPort() + "/"));
            // The receiver holds a wake lock during its work; the test passes once a wake lock
            // exists and is no longer held, even though the refresh failed.
            SdkTestSupport.await(() -> ShadowPowerManager.getLatestWakeLock() != null && !ShadowPowerManager.getLatestWakeLock().isHeld());
        } finally {
            truncated.stop(0);
        }
    }

    @Test
    public void logoutAfterARefreshLeavesNoRefreshAlarm() throws Exception {
        ISession session = SdkTestSupport.newSession();
        session.login(SdkTestSupport.USER, SdkTestSupport.PASSWORD);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm set at login fires here, and await waits until the refresh has scheduled a
        // different alarm. logout must then cancel that new alarm, leaving none scheduled.
        PendingIntent first = alarms.getNextScheduledAlarm().operation;
        first.send(app, 0, new Intent().putExtra(Intent.EXTRA_ALARM_COUNT, 1));
        SdkTestSupport.await(() -> alarms.getScheduledAlarms().stream().anyMatch(a -> a.operation != first));

        session.logout();

        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void restoresTheUserFromSavedCredentials() throws Exception {
        SdkTestSupport.newSession().login(SdkTestSupport.USER, SdkTestSupport.PASSWORD);

        // A second session, created without logging in, must pick up the token and user saved by
        // the first.
        ISession restored = SdkTestSupport.newSession();

        assertNotNull(restored.getAuthToken());
        assertEquals("Tessa", restored.getUser().getFirstName());
    }

    @Test
    public void logoutRevokesTheTokenAndForgetsTheUser() throws Exception {
        ISession session = SdkTestSupport.newSession();
        session.login(SdkTestSupport.USER, SdkTestSupport.PASSWORD);
        String token = session.getAuthToken();
        // The token is checked as valid before logout, so the failed checks afterwards show that
        // logout revoked it on the server and locally.
        assertTrue(Utils.isTokenValid(session, token));

        session.logout();

        assertFalse(SdkTestSupport.server().isTokenActive(token));
        assertFalse(Utils.isTokenValid(session, token));
        assertNull(session.getAuthToken());
        assertNull(session.getUser());
    }

    @Test
    public void customLogoutAndInvalidateEndTheSession() throws Exception {
        ISession session = SdkTestSupport.newSession();
        session.login(SdkTestSupport.USER, SdkTestSupport.PASSWORD);
        String token = session.getAuthToken();
        Map<String, Object> request = new HashMap<>();
        request.put("reason", "shift over");

        // customLogout sends the request map, which the server records, and ends the session like
        // logout: the user is cleared and the token revoked.
        session.customLogout(request);

        assertNull(session.getUser());
        assertFalse(SdkTestSupport.server().isTokenActive(token));
        assertEquals(request, SdkTestSupport.server().customLogouts().get(0).get("request"));
        session.login(SdkTestSupport.USER, SdkTestSupport.PASSWORD);
        // After logging in again, invalidateSession reports true and clears the token.
        assertTrue(session.invalidateSession());
        assertNull(session.getAuthToken());
    }

    @Test
    public void registersUsersAndResetsPasswords() throws Exception {
        StubServer server = SdkTestSupport.server();
        ISession session = SdkTestSupport.newSession();
        // The email is given in mixed case and the server stores it in lower case; later calls use
        // the lower-case form.
        IUser user = session.registerUser("Nina", "Berg", "Nina.Berg@dordefen.example", "555", "Secret-123", null, "test");
        assertEquals("nina.berg@dordefen.example", server.user("nina.berg@dordefen.example").get("email"));

        assertEquals("Nina", session.login("nina.berg@dordefen.example", "Secret-123").getFirstName());
        user.update("Nina", "Berg-Lund", "556", null, null);
        assertEquals("Berg-Lund", server.user("nina.berg@dordefen.example").get("last_name"));

        // Both recovery routes, through the session and through the user, must each record a
        // reset, giving two for this user.
        assertTrue(session.recoverPassword("nina.berg@dordefen.example"));
        assertTrue(user.recoverpassword("nina.berg@dordefen.example"));
        assertEquals(2, server.passwordResets().stream()
                .filter(r -> "nina.berg@dordefen.example".equals(r.get("username"))).count());

        // A second app registers by PIN; the server hands out the PIN, which the three-argument
        // login must accept.
        ISession pinApp = SdkTestSupport.newSession("labelshop-key", "labelshop-secret");
        pinApp.registerForPin("Olaf", "Moe", "olaf.moe@dordefen.example", null, "Secret-456", "test");
        String pin = server.pinFor("olaf.moe@dordefen.example");
        assertEquals("Olaf", pinApp.login("olaf.moe@dordefen.example", "Secret-456", pin).getFirstName());
    }

    @Test
    public void samlLoginThroughTheAuthenticatorsBridge() throws Exception {
        // The SAML result arrives through the listener set on Session, so it is stored in an
        // AtomicReference and awaited.
        ISession session = SdkTestSupport.newSession("fieldsurvey-key", "fieldsurvey-secret");
        AtomicReference<IUser> signedIn = new AtomicReference<>();
        Session.setmListener(new OnVerified() {
            @Override
            public void onSuccess(IUser user) {
                signedIn.set(user);
            }

            @Override
            public void onFailure(String msg) {
            }
        });
        SamlAuthenticator activity = Robolectric.buildActivity(SamlAuthenticator.class,
                new Intent(app, SamlAuthenticator.class).putExtra("url", session.getSamlUrl())).setup().get();
        WebView webView = activity.findViewById(activity.getResources().getIdentifier("webview", "id", app.getPackageName()));
        assertEquals(session.getSamlUrl(), shadowOf(webView).getLastLoadedUrl());

        // The identity provider's page calls the bridge with its assertion.
        SamlAuthenticator.JavaScriptInterface bridge =
                (SamlAuthenticator.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("jsInterface");
        // The bridge receives an assertion that the server issued for the test user, which must
        // complete the sign-in, call onSuccess and finish the activity.
        bridge.setSAMLResponse(SdkTestSupport.server().issueSamlAssertion(SdkTestSupport.USER));
        SdkTestSupport.await(() -> signedIn.get() != null);

        assertEquals("Tessa", signedIn.get().getFirstName());
        assertTrue(activity.isFinishing());
    }
}
