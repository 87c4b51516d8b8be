/*
 * Shows one poll received through the launching intent and returns the user's chosen choice ids to
 * the caller. onCreate reads the Poll parcelable, turns each IPollChoice into a PollChoiceModel,
 * and then, on the UI thread, sets the title and calls setList, which picks a list setup by the
 * poll type's name. Single-choice and true/false polls use a single-choice list plus the submit
 * button, which reads the adapter's selected index. Multi-choice polls use modal multi-select,
 * where check changes are mirrored into each model's flag and the done action collects them.
 * Numeric rating hides the list and shows a five-star bar with a confirm dialog, and each
 * submission path ends in callBackResult.
 */
package com.jalvalia.android.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvalia.android.api.IPollChoice;
import com.jalvalia.android.api.impl.Poll;
import com.jalvalia.android.ui.activity.adapter.PollChoiceAdapter;
import com.jalvalia.sdk.R;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class PollDetailActivity extends ListActivity implements AbsListView.MultiChoiceModeListener, View.OnClickListener {

	/**
	 * Read from the intent in onCreate and sent back unchanged with the answer, so the caller
	 * knows which poll was answered.
	 */
	private Poll mPollItem;

	/**
	 * The same list instance is handed to the adapter, so flags changed here show up in adapter
	 * items and the reverse.
	 */
	private List<PollChoiceModel> mPollChoiceList = new ArrayList<PollChoiceModel>();
	private ListView mListView;
	/**
	 * Built by whichever list setup runs; stays null for numeric rating or when no poll arrived,
	 * hence the null check in onClick.
	 */
	private PollChoiceAdapter adapter;
	private TextView mTitle;
	private Button submitButton;
	private Context context;

	// Log tag
	private final String TAG = getClass().getSimpleName();

	/**
	 * setResult must come before finish so the caller's onActivityResult receives RESULT_OK with
	 * the ids under "poll_answer" and the poll under "poll_parcelable_object".
	 */
	private void callBackResult(ArrayList<Integer> answerList) {
		//create an intent
		Intent returnIntent = new Intent();

		//add the results
		returnIntent.putIntegerArrayListExtra("poll_answer", answerList);

		//add the poll object
		returnIntent.putExtra("poll_parcelable_object", mPollItem);

		setResult(Activity.RESULT_OK, returnIntent);

		finish();
	}

	/**
	 * Example: 3 checked rows give "3 items selected", and 0 passes null, which clears the
	 * subtitle.
	 */
	private void setSubtitle(ActionMode mode) {
		final int checkedCount = getListView().getCheckedItemCount();
		switch (checkedCount) {
			case 0:
				mode.setSubtitle(null);
				break;
			case 1:
				mode.setSubtitle("One item selected");
				break;
			default:
				mode.setSubtitle("" + checkedCount + " items selected");
				break;
		}
	}

	/**
	 * Views may only be touched on the UI thread, so the title and adapter setup are posted there;
	 * with no title view or no poll nothing is built.
	 */
	private void setTitleAndListItems(final List<PollChoiceModel> pollChoiceList, final Poll pollItem) {
		if (mTitle != null && pollItem != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mTitle.setText(pollItem.getTitle());
					setList(pollChoiceList, pollItem.getType().name());
				}
			});
		}
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		// Walks every adapter item's checked flag instead of ListView positions; e.g. rows 0 and 2
		// checked with ids 11 and 13 give [11, 13].
		if (item.getItemId() == R.id.done){
			Toast.makeText(this, "Selected " + getListView().getCheckedItemCount() +
					" items", Toast.LENGTH_SHORT).show();

			final ArrayList<Integer> result = new ArrayList<Integer>();

			for (int i = 0; i < adapter.getCount(); i++) {
				if (adapter.getItem(i).ismItemChecked()) {
					result.add(adapter.getItem(i).getPoll_choice_id());
				}
			}

			// We can finish the action mode
			mode.finish();

			callBackResult(result);

		} else {
			Toast.makeText(this, "Clicked " + item.getTitle(), Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	@Override
	public void onClick(View view) {
		// Submit for single-choice lists; a negative selected index means no row was picked, and
		// only one id is ever sent.
		if (view.getId() == R.id.submit_rating) {

			if (mPollItem != null && adapter != null) {

				if (adapter.getmSelectedIndex() >= 0) {

					ArrayList<Integer> result = new ArrayList<Integer>();
					result.add(adapter.getItem(adapter.getmSelectedIndex()).getPoll_choice_id());

					callBackResult(result);

				} else {
					Toast.makeText(this, "Please select any option.", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "Please select any option.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call, or the lookups return null.
		setContentView(R.layout.activity_poll_detail);

		context = this;
		mTitle = findViewById(R.id.poll_detail_title);
		submitButton = findViewById(R.id.submit_rating);
		// Numeric rating later replaces this listener with its own confirm-dialog handler.
		submitButton.setOnClickListener(this);
		mListView = getListView();


		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		Intent intent = getIntent();
		try {
			//Retrieve poll choices
			if (intent != null) {

				//1. get parcelable extra
				mPollItem = getIntent().getParcelableExtra("poll_parcelable_object");

				// A missing poll leaves the screen with no title and no list.
				if (mPollItem == null || mPollItem.getType().equals("SINGLE_CHOICE_IMAGE") || mPollItem.getType().equals("MULTI_CHOICE_IMAGE")) {

					return;

				} else {

					//2. get choices
					List<IPollChoice> choices = mPollItem.getChoices();

					if (choices != null) {
						for (IPollChoice choice : choices) {

							PollChoiceModel item = new PollChoiceModel();
							item.setText(choice.getText());
							// The boxed id is narrowed to int; a null id throws here and ends up
							// in the catch below.
							item.setPoll_choice_id(choice.getId().intValue());
							mPollChoiceList.add(item);
						}
					}

					setTitleAndListItems(mPollChoiceList, mPollItem);
				}
			}
		} catch (Exception ex) {
			// Any failure while building the models is logged and rethrown, so the activity
			// crashes rather than show a partial list.
			Log.e(TAG, ex.getLocalizedMessage(), ex);
			throw new RuntimeException("Failed to convert JSON object to PollChoice");
		}

	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		// This menu supplies the done item handled in onActionItemClicked.
		menuInflater.inflate(R.menu.menu_multi_choice_mode, menu);

		mode.setTitle("Select Items");
		setSubtitle(mode);

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_poll_detail, menu);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Clears every checked flag so a new action mode starts with nothing selected.
		for (PollChoiceModel item : mPollChoiceList) {
			item.setmItemChecked(false);
		}
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		// Keeps the model flag in step with the ListView check, since onActionItemClicked reads
		// only the flags.
		setSubtitle(mode);

		PollChoiceModel item = adapter.getItem(position);
		item.setmItemChecked(checked);

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		super.onListItemClick(list, view, position, id);

		PollChoiceModel item = adapter.getItem(position);

		// Single-answer types: the adapter remembers the tapped index, which onClick later reads
		// on submit.
		if (mPollItem.getType().name().equals("SINGLE_CHOICE_IMAGE") || mPollItem.getType().name().equals("SINGLE_CHOICE_TEXT")
				|| mPollItem.getType().name().equals("TRUE_FALSE") || mPollItem.getType().name().equals("NUMERIC_RATING")) {

			adapter.selectIndex(position);
			item.setmItemSelected(true);

		} else {

			//Handle this for multi choice
			if (item.ismItemChecked()) {
				// Toggling the ListView check state lets modal mode fire
				// onItemCheckedStateChanged, which updates the model flag.
				mListView.setItemChecked(position, false);
			} else {
				mListView.setItemChecked(position, true);
			}
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onNavigateUp() {
		// Finishing without setResult hands the caller RESULT_CANCELED and no answer.
		finish();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Here you can perform updates to the CAB due to
		// an invalidate() request
		return true;
	}

	public void setList(final List<PollChoiceModel> pollChoiceList, String choiceType) {
		// Dispatches on the enum constant's name; a type not listed sets no adapter and leaves the
		// list empty.
		switch (choiceType) {
			case "SINGLE_CHOICE_IMAGE":
				setSingleChoiceImageList(pollChoiceList);
				return;
			case "MULTI_CHOICE_IMAGE":
				setMultiChoiceImageList(pollChoiceList);
				return;
			case "SINGLE_CHOICE_TEXT":
				setSingleChoiceTextList(pollChoiceList);
				return;
			case "MULTI_CHOICE_TEXT":
				setMultiChoiceTextList(pollChoiceList);
				return;
			case "TRUE_FALSE":
				setTrueFalseList(pollChoiceList);
				return;
			case "NUMERIC_RATING":
				// Ignores the passed list; the rating is mapped back to choice ids when submitted.
				setNumericChoice();
				return;

		}

	}

	/**
	 * Multi choice image list e.g. select the best city painting
	 */
	public void setMultiChoiceImageList(List<PollChoiceModel> pollChoiceList) {
		adapter = new PollChoiceAdapter(this, R.layout.list_poll_choice_item, pollChoiceList, mPollItem);
		// Modal mode starts a contextual action mode on check, with this activity handling its
		// callbacks.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		mListView.setMultiChoiceModeListener(this);
		setListAdapter(adapter);

	}

	/**
	 * Multi choice text list e.g. what foods do you like
	 */
	public void setMultiChoiceTextList(List<PollChoiceModel> pollChoiceList) {

		adapter = new PollChoiceAdapter(this, R.layout.list_poll_choice_item, pollChoiceList, mPollItem);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		mListView.setMultiChoiceModeListener(this);
		setListAdapter(adapter);
	}

	public void setNumericChoice() {

		mListView.setVisibility(View.GONE);

		final RatingBar ratingBar = findViewById(R.id.poll_choice_rating_bar);
		ratingBar.setVisibility(View.VISIBLE);
		// Whole-star steps keep the rating integral, e.g. 4.0, so the later int cast loses
		// nothing.
		ratingBar.setStepSize(1);
		ratingBar.setNumStars(5);

		if (submitButton != null) {
			submitButton.setVisibility(View.VISIBLE);
			// Replaces the activity's listener, so numeric polls never reach the adapter-based
			// onClick path.
			submitButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
					builder.setTitle("Confirm rating")
							.setMessage("Are you sure you want to submit the rating of " + ratingBar.getRating())
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The rating is matched to choices by text, e.g. 4.0 becomes
									// "4" and picks the choice whose text is "4"; with no match an
									// empty list is still returned.
									int rating = (int) ratingBar.getRating();

									ArrayList<Integer> selectedIdsList = new ArrayList<Integer>();
									for (IPollChoice choice : mPollItem.getChoices()) {
										if (choice.getText().equalsIgnoreCase(String.valueOf(rating))) {
											selectedIdsList.add(choice.getId().intValue());
										}
									}

									callBackResult(selectedIdsList);
								}
							})
							.setNegativeButton("Cancel", null);

					AlertDialog dialog = builder.create();
					// The dialog closes only through its Ok or Cancel buttons; Cancel has no
					// listener and just dismisses it.
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
			});
		}
	}

	/**
	 * Single choice image list e.g. select 1 image
	 */
	public void setSingleChoiceImageList(List<PollChoiceModel> pollChoiceList) {

		adapter = new PollChoiceAdapter(this, R.layout.list_poll_choice_item, pollChoiceList, mPollItem);
		setListAdapter(adapter);
		// Single-choice answers are confirmed through the submit button rather than by the tap
		// itself.
		submitButton.setVisibility(View.VISIBLE);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	/**
	 * Single choice text list e.g. what is your favorite color
	 */
	public void setSingleChoiceTextList(List<PollChoiceModel> pollChoiceList) {

		adapter = new PollChoiceAdapter(context, R.layout.list_poll_choice_item, pollChoiceList, mPollItem);
		submitButton.setVisibility(View.VISIBLE);
		setListAdapter(adapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	/**
	 * True or false list e.g is java a nice language
	 */
	public void setTrueFalseList(List<PollChoiceModel> pollChoiceList) {
		if (pollChoiceList == null) {
			pollChoiceList = Lists.newArrayList();
		}
		// Replaces any models built from choices: the poll's first choice id becomes True and its
		// second becomes False, so at least two choices are required.
		pollChoiceList.clear();

		submitButton.setVisibility(View.VISIBLE);

		PollChoiceModel trueModel = new PollChoiceModel();
		trueModel.setText("True");
		trueModel.setPoll_id(mPollItem.getId().intValue());
		trueModel.setPoll_choice_id(mPollItem.getChoices().get(0).getId().intValue());
		pollChoiceList.add(0, trueModel);

		PollChoiceModel falseModel = new PollChoiceModel();
		falseModel.setText("False");
		falseModel.setPoll_id(mPollItem.getId().intValue());
		falseModel.setPoll_choice_id(mPollItem.getChoices().get(1).getId().intValue());
		pollChoiceList.add(1, falseModel);

		adapter = new PollChoiceAdapter(this, R.layout.list_poll_choice_item, pollChoiceList, mPollItem);
		setListAdapter(adapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
}
