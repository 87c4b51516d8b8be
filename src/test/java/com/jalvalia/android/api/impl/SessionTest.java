package com.jalvalia.android.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvalia.android.SdkTestSupport;
import com.jalvalia.android.api.ISession;
import com.jalvalia.android.api.IUser;
import com.jalvalia.android.api.JalvaliaException;
import com.jalvalia.android.utils.EError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void verifiesTheAppAndLogsIn() throws Exception {
        ISession session = SdkTestSupport.newSession();
        assertEquals("printerutility-key", session.getSessionKey());

        IUser user = session.login(SdkTestSupport.USER.toUpperCase(), SdkTestSupport.PASSWORD);

        assertEquals("Tessa", user.getFirstName());
        assertEquals("Hughes", user.getLastName());
        assertTrue(SdkTestSupport.server().isTokenActive(session.getAuthToken()));
        assertFalse(session.getClientObjectTypes().isEmpty());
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
}
