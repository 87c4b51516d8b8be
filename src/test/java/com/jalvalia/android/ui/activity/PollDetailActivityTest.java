/*
 * Tests PollDetailActivity opened with a Poll parcelled into its intent. In a single-choice poll,
 * choosing an item and submitting must finish with RESULT_OK, the chosen id in "poll_answer" and
 * the poll itself in the result. A rating poll must first confirm through an AlertDialog. Without
 * a poll, the activity stays open with an empty title. Polls are found by title from a freshly
 * logged-in session, which tearDown drops.
 */
package com.jalvalia.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalvalia.android.SdkTestSupport;
import com.jalvalia.android.api.IPoll;
import com.jalvalia.android.api.impl.Poll;
import com.jalvalia.android.api.impl.Session;
import com.jalvalia.sdk.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PollDetailActivityTest {

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.forgetSession();
    }

    /** Opens the poll screen for the server's open poll of that title, the poll parcelled into the intent. */
    private static PollDetailActivity open(String title) throws Exception {
        // open logs in itself, so each test starts from a new session.
        SdkTestSupport.newSession().login(SdkTestSupport.USER, SdkTestSupport.PASSWORD);
        Poll poll = null;
        // If several polls share the title the last one is used; if none does, poll stays null and
        // so does the extra.
        for (IPoll p : Session.getInstance().getPolls(0, 20, true)) {
            if (p.getTitle().equals(title)) {
                poll = (Poll) p;
            }
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PollDetailActivity.class)
                .putExtra("poll_parcelable_object", poll);
        // The intent goes through a Parcel and back, so the activity receives a Poll rebuilt by
        // its CREATOR rather than the same object.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent parcelled = Intent.CREATOR.createFromParcel(parcel);
        // Without Poll's class loader the extras could not rebuild the Poll.
        parcelled.setExtrasClassLoader(Poll.class.getClassLoader());
        // setup runs create, start and resume, so the views and list exist when the test uses
        // them.
        return Robolectric.buildActivity(PollDetailActivity.class, parcelled).setup().get();
    }

    /**
     * Requires the activity to have ended itself with RESULT_OK and exactly these ids, in this
     * order, in "poll_answer".
     */
    private static void assertAnswer(PollDetailActivity activity, Integer... choiceIds) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Arrays.asList(choiceIds), result.getIntegerArrayListExtra("poll_answer"));
    }

    @Test
    public void singleChoiceReturnsTheChosenId() throws Exception {
        PollDetailActivity activity = open("Label quality");
        assertEquals("Label quality", ((TextView) activity.findViewById(R.id.poll_detail_title)).getText().toString());
        ListView list = activity.getListView();

        // performItemClick needs a view, position and id; the view built for position 1 stands in
        // for the second row, whose choice id is 12 on the stub server.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getItemIdAtPosition(1));
        activity.findViewById(R.id.submit_rating).performClick();

        assertAnswer(activity, 12);
        assertEquals("Label quality", ((Poll) shadowOf(activity).getResultIntent().getParcelableExtra("poll_parcelable_object")).getTitle());
    }

    @Test
    public void ratingIsConfirmedAndReturnsItsChoice() throws Exception {
        PollDetailActivity activity = open("Rate the update process");
        ((RatingBar) activity.findViewById(R.id.poll_choice_rating_bar)).setRating(4);

        activity.findViewById(R.id.submit_rating).performClick();
        // Submitting a rating poll opens a confirmation dialog instead of finishing at once.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the dialog's click finish before the result is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // Four stars map to choice id 34 in this poll.
        assertAnswer(activity, 34);
    }

    @Test
    public void missingPollShowsNothing() {
        // An intent with no extras, so no poll reaches the activity.
        PollDetailActivity activity = Robolectric.buildActivity(PollDetailActivity.class).setup().get();

        assertFalse(activity.isFinishing());
        assertEquals("", ((TextView) activity.findViewById(R.id.poll_detail_title)).getText().toString());
    }
}
