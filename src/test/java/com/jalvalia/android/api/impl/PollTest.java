/*
 * Tests listing, answering and counting polls, and parcelling them, against the test server.
 * answer() signs a user in through a new session and answers one poll, chosen by title, with the
 * choices named by their texts. Answers from different users pile up on the server, and
 * getPollResults(true) reads the combined counts. Sessions are dropped after each test.
 */
package com.jalvalia.android.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.jalvalia.android.SdkTestSupport;
import com.jalvalia.android.api.EPollType;
import com.jalvalia.android.api.IPoll;
import com.jalvalia.android.api.IPollChoice;
import com.jalvalia.android.api.JalvaliaException;
import com.jalvalia.android.utils.EError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PollTest {

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.forgetSession();
    }

    /** Logs the user in, then answers the open poll of that title with the choices of those texts. */
    private static IPoll answer(String user, String password, String title, String... texts) throws Exception {
        // Session.getInstance() right after this returns the session just signed in, so the poll
        // lookup runs as this user.
        SdkTestSupport.newSession().login(user, password);
        // Only the polls returned for the range 0 to 20 are searched; a poll beyond them is
        // reported as missing.
        for (IPoll poll : Session.getInstance().getPolls(0, 20, true)) {
            if (poll.getTitle().equals(title)) {
                List<IPollChoice> chosen = new ArrayList<>();
                for (IPollChoice choice : poll.getChoices()) {
                    // Choices are matched by exact text, and texts that match no choice are
                    // ignored without error.
                    if (Arrays.asList(texts).contains(choice.getText())) {
                        chosen.add(choice);
                    }
                }
                assertTrue(poll.postPollAnswer(chosen));
                return poll;
            }
        }
        throw new AssertionError("no open poll " + title);
    }

    @Test
    public void answersOfTwoUsersAreCounted() throws Exception {
        answer(SdkTestSupport.USER, SdkTestSupport.PASSWORD, "Features you use", "Test print", "Firmware update");
        IPoll poll = answer("admin@dordefen.example", "Admin-Dordefen1", "Features you use", "Firmware update");

        // The first user picks Test print and Firmware update and the second picks only Firmware
        // update, giving 1 and 2. Font update was never chosen, yet it still appears with a count
        // of 0.
        Map<String, Integer> results = poll.getPollResults(true);

        assertEquals(Integer.valueOf(1), results.get("Test print"));
        assertEquals(Integer.valueOf(2), results.get("Firmware update"));
        assertEquals(Integer.valueOf(0), results.get("Font update"));
    }

    @Test
    public void wordCloudAnswerShowsAsRespondedOnItsObject() throws Exception {
        SdkTestSupport.newSession().login(SdkTestSupport.USER, SdkTestSupport.PASSWORD);
        // The second object of the Printer type is used; its polls include a word-cloud poll.
        ClientObject printer = (ClientObject) Session.getInstance().getClientObjectType("Printer").get(1);
        IPoll cloud = null;
        // If several word-cloud polls exist, the last one found is the one kept.
        for (IPoll poll : printer.getPolls()) {
            if (poll.getType() == EPollType.WORD_CLOUD) {
                cloud = poll;
            }
        }
        Map<String, Object> word = new HashMap<>();
        // A word-cloud answer is a map naming the choice id, with the free text stored under
        // "text_" followed by that id; PollChoice is built from this map.
        word.put("poll_choice_id", cloud.getChoices().get(0).getId());
        word.put("text_" + cloud.getChoices().get(0).getId(), "Sturdy and quiet");

        cloud.postPollAnswer(Arrays.<IPollChoice>asList(new PollChoice(cloud, word)));

        for (IPoll poll : printer.getPolls()) {
            if (poll.getType() == EPollType.WORD_CLOUD) {
                // Only the word-cloud poll is marked answered, and its choice gives back the text
                // that was posted; the object's other polls stay unanswered.
                assertTrue(poll.isAnswered());
                assertEquals("Sturdy and quiet", poll.getChoices().get(0).getWordCloudResponse());
            } else {
                assertFalse(poll.isAnswered());
            }
        }
        // Results are keyed by single lowercase words, so "Sturdy and quiet" counts once under
        // "sturdy".
        assertEquals(Integer.valueOf(1), cloud.getPollResults(true).get("sturdy"));
    }

    /**
     * Writes the poll to a parcel, rewinds it and reads it back, so tests use a copy that went
     * through CREATOR.
     */
    private static Poll parcelled(Poll poll) {
        Parcel parcel = Parcel.obtain();
        poll.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Poll.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void pollIsAnsweredAfterAParcel() throws Exception {
        SdkTestSupport.newSession().login("admin@dordefen.example", "Admin-Dordefen1");
        Poll poll = null;
        for (IPoll p : Session.getInstance().getPolls(0, 20, true)) {
            if (p.getTitle().equals("Printer works after the update")) {
                // The parcelled copy, not the original, is answered below, so the copy must keep
                // the id, choices and object type that posting needs.
                poll = parcelled((Poll) p);
            }
        }
        // A poll built from a minimal map with no start time must come out of a parcel with a null
        // start time.
        Map<String, Object> untimed = new HashMap<>();
        untimed.put("poll_id", 7);
        untimed.put("title", "Untimed");
        untimed.put("type", "TRUE_FALSE");

        assertEquals("Printer", poll.getObjectType().getName());
        assertTrue(poll.postPollAnswer(poll.getChoices().subList(0, 1)));
        assertNull(parcelled(new Poll(untimed)).getStartTime());
    }

    @Test
    public void pollsOfAnObjectWithoutAnIdAreThoseOfItsType() throws Exception {
        SdkTestSupport.newSession().login(SdkTestSupport.USER, SdkTestSupport.PASSWORD);
        // A ClientObject built only from its type has no id, and its polls are those of the whole
        // Printer type, two in all.
        ClientObject printer = new ClientObject((ClientObjectType) Session.getInstance().getClientObjectType("Printer"));

        assertEquals(2, printer.getPolls().size());
    }

    @Test
    public void pollsWithAnExpiredTokenAreAnInvalidToken() throws Exception {
        SdkTestSupport.newSession().login(SdkTestSupport.USER, SdkTestSupport.PASSWORD);
        // After the server expires the tokens, getPolls must throw a JalvaliaException that maps
        // to INVALID_AUTH_TOKEN instead of returning a list.
        SdkTestSupport.server().expireTokens();
        try {
            Session.getInstance().getPolls(0, 20, true);
            fail();
        } catch (JalvaliaException e) {
            assertEquals(EError.INVALID_AUTH_TOKEN, e.getError());
        }
    }
}
