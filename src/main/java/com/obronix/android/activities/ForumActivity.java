/*
 * Shows one forum thread taken from the local database by the "id" intent extra, then fills in the
 * answers and their replies from the server page by page. onCreate finishes the activity at once
 * unless a member is logged in and the forum row exists, and only then builds the header list, the
 * answer list and the initial view request. Every network call follows the same pattern: post with
 * the member id, report the result in a snackbar, and on an "Invalid Session" error re-run
 * MemberUtils.checkLogin and repeat the same call. That retry is capped by the shared
 * MyApplication.INVALID_SESSION_ERRORS counter, so repeated session failures stop looping after
 * three attempts in total.
 */
package com.obronix.android.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.obronix.android.MyApplication;
import com.obronix.android.R;
import com.obronix.android.adapters.ForumAdapter;
import com.obronix.android.info.EndPoints;
import com.obronix.android.model.Forum;
import com.obronix.android.utils.APIManager;
import com.obronix.android.utils.CustomFunctions;
import com.obronix.android.utils.DatabaseOpenHelper;
import com.obronix.android.utils.DeviceManager;
import com.obronix.android.utils.LogUtils;
import com.obronix.android.utils.MemberUtils;
import com.obronix.android.utils.PreferencesManager;
import com.obronix.android.utils.StringUtils;
import com.obronix.android.utils.WidgetManager;
import com.obronix.android.utils.view.ButtonPlus;
import com.obronix.android.utils.view.CircularProgressButtonPlus;
import com.obronix.android.utils.view.EditTextPlus;
import com.obronix.android.utils.view.TextViewPlus;
import com.makeramen.roundedimageview.RoundedImageView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** class to show forum details and answers
 */
public class ForumActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Log tag passed to every LogUtils.e call in this activity.
	 */
	private static final String TAG                     = ForumActivity.class.getCanonicalName();
	private View                progressBar             = null;
	private View                rootLayout;
	private EndPoints           mEndPoints;
	private APIManager          mAPIManager;
	private LinearLayout        answersLayout;
	/**
	 * Thread loaded in onCreate; its id builds every endpoint URL below, so all later methods
	 * assume it is non-null, which the early finish in onCreate guarantees.
	 */
	private Forum               forum;
	private CircularProgressButtonPlus moreAnswersButton;
	/**
	 * Set from the server's "is_more" flag after each page; once false, loadAnswers returns
	 * immediately and the more button is hidden.
	 */
	private boolean             hasMoreAnswers          = true;
	/**
	 * Guards against overlapping page requests. It is set before posting and cleared in
	 * onComplete, onFail or the non-retry error branch, so a double tap on the more button cannot
	 * fetch the same offset twice.
	 */
	private boolean             isLoadingMoreAnswers    = false;
	/**
	 * Count of top-level answers already shown, sent as "offset" so the server returns the next
	 * page; replies are not counted because they are nested inside each answer.
	 */
	private int                 answersOffset           = 0;
	private RecyclerView        forumsRecyclerView;
	private DatabaseOpenHelper mDB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_forum);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Created before the early finish below, so onDestroy always has a helper to close.
		mDB = new DatabaseOpenHelper(this);

		rootLayout               = findViewById(R.id.root_layout);
		mEndPoints               = new EndPoints(this);
		mAPIManager              = new APIManager(this);
		// A missing extra reads as id 0, which still goes to getForum; when no row matches and the
		// result is null, the check below closes the screen.
		forum = mDB.getForum(getIntent().getLongExtra("id", 0), false);
		
		// Bail out before any view or network setup, since every later step reads forum.id and the
		// member id.
		if (!MemberUtils.isLoggedIn(this) || forum == null) {
			finish();
			return;
		}
		
		getSupportActionBar().setTitle(WidgetManager.textWithFont(getApplicationContext(), forum.subject, 
				getString(R.string.font_bold)));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // make the toolbar title scroll as a marquee
        try {
            // mTitleTextView is a private Toolbar field read by reflection; if the field is absent
            // or inaccessible the exception is logged and the title simply keeps its default
            // ellipsizing.
            Field titleField = toolbar.getClass().getDeclaredField("mTitleTextView");
            titleField.setAccessible(true);
            TextView barTitleView = (TextView) titleField.get(toolbar);
            {
                barTitleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                barTitleView.setFocusable(true);
                barTitleView.setFocusableInTouchMode(true);
                // A TextView marquee only scrolls while the view is focused or selected, hence the
                // focus request here and setSelected below.
                barTitleView.requestFocus();
                barTitleView.setSingleLine(true);
                barTitleView.setSelected(true);
                // A repeat limit of -1 makes the marquee repeat indefinitely.
                barTitleView.setMarqueeRepeatLimit(-1);
            }
        } catch (Exception e) {
            LogUtils.e(1, TAG, Log.getStackTraceString(e));
        }
		
		progressBar              = findViewById(R.id.progressBar);
		
		forumsRecyclerView = findViewById(R.id.forums);
		forumsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		// The header list sits inside the page's own scrolling layout, so its nested scrolling is
		// turned off and the outer layout scrolls as a whole.
		forumsRecyclerView.setNestedScrollingEnabled(false);
		initForums();

		answersLayout            = findViewById(R.id.answers);
		moreAnswersButton        = findViewById(R.id.more_answers);
		moreAnswersButton.saveInitialState();
		moreAnswersButton.setOnClickListener(this);
		
		((ButtonPlus) findViewById(R.id.answer)).setOnClickListener(this);

		loadAnswers();
		doView();
	}

	/**
	 * Puts the single forum item into a one-element list so ForumAdapter can render the header
	 * card; only the thumbs callbacks do anything, and they vote on the whole thread through
	 * doForumAction.
	 */
	private void initForums() {
		ArrayList<Forum> list = new ArrayList<>();
		list.add(forum);

		ForumAdapter adapter = new ForumAdapter(this);
		adapter.setItems(list);
		adapter.setListener(new ForumAdapter.Listener() {
			@Override
			public void onClickListener(int position) {

			}

			@Override
			public void onThumbsUpClickListener(int position) {
				doForumAction("vote_up");
			}

			@Override
			public void onThumbsDownClickListener(int position) {
				doForumAction("vote_down");
			}

			@Override
			public boolean isClickable(int position) {
				// Returning false keeps the header row from reacting as a clickable item; voting
				// still works through the thumbs callbacks.
				return false;
			}
		});

		forumsRecyclerView.setAdapter(adapter);
	}
	
	/**
	 * Fetches the next page of answers and appends each one, with its replies nested inside, to
	 * answersLayout. Called from onCreate, from the more button, and again after a successful
	 * re-login.
	 */
	private void loadAnswers() {
		// Skips the call when the last page has already arrived or a request is still running.
		if (!hasMoreAnswers || isLoadingMoreAnswers)
			return;
		
		isLoadingMoreAnswers = true;
		moreAnswersButton.startAnimation();
		
		// The double-brace map reads answersOffset when the request is built, so the offset sent
		// is the count shown before this page is added.
		mAPIManager.postRequest(mEndPoints.getObroNixForumAnswers(forum.id), 
		new HashMap<String, String>() {{
			put("id", "" + MemberUtils.getId(getApplicationContext()));
			put("offset", "" +answersOffset);
		}}, new APIManager.OnResponseListener() {
			
			@Override
			public void onSuccess(int statusCode, String message, JSONObject response,
					JSONObject errorResponse) {
				
				try {
					JSONArray answers = response.getJSONArray("answers");
					// A missing "is_more" key throws here, before any row is added, and the catch
					// below only logs it.
					hasMoreAnswers = response.getBoolean("is_more");
					
					if (!hasMoreAnswers)
						moreAnswersButton.setVisibility(View.GONE);
					
					// Advancing before the loop means, for example, a first page of 10 answers
					// moves the offset from 0 to 10, and the next tap requests offset 10. If a
					// later entry fails to parse, the offset has already counted it.
					answersOffset += answers.length();
					
					for (int i=0; i<answers.length(); i++) {
						JSONObject answer = answers.getJSONObject(i);
						
						// Inflated with a null parent, so the layout's own root parameters are not
						// applied until addView attaches it to answersLayout.
						LinearLayout answerView = (LinearLayout) 
								getLayoutInflater().inflate(R.layout.forum_answer, null);
						// Held in a final local so each row's reply and vote listeners keep their
						// own answer id rather than the loop's last one.
						final long answer_id = answer.getLong("id");
						
						RoundedImageView authorImage = answerView.findViewById(R.id.author_image);
						Glide.with(getApplicationContext())
								.load(answer.getString("author_image"))
								.apply(new RequestOptions()
										.placeholder(R.drawable.profile_image)
										.error(R.drawable.profile_image)
										.dontTransform()
										.timeout(30000))
								.into(authorImage);
						
						((TextViewPlus) answerView.findViewById(R.id.author)).setText(answer.getString("author_name"));
						// The stored time_difference preference, default 0, is added to the server
						// timestamp before formatting; for example created_at 1000 with a
						// difference of 30 is shown as the elapsed time since 1030.
						long time = answer.getLong("created_at") + PreferencesManager.getInt(getApplicationContext(), "time_difference", 0);
						((TextViewPlus) answerView.findViewById(R.id.time)).setText(StringUtils.toPersianDigits(CustomFunctions.normalPastTime(getApplicationContext(), time)));
						((TextViewPlus) answerView.findViewById(R.id.answer)).setText(answer.getString("answer"));
						
						((ButtonPlus) answerView.findViewById(R.id.reply)).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Replying opens the same dialog as the main answer button but
								// sends this answer's id as reply_to.
								createAnswerDialog(answer_id);
							}
						});
						
						TextViewPlus votesUp = answerView.findViewById(R.id.votes_up);
						votesUp.setText(StringUtils.toPersianDigits(StringUtils.formatNumber("" + answer.getInt("votes_up"), ",")));
						TextViewPlus votesDown = answerView.findViewById(R.id.votes_down);
						votesDown.setText(StringUtils.toPersianDigits(StringUtils.formatNumber("" + answer.getInt("votes_down"), ",")));
						
						((View) votesUp.getParent()).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								doForumAnswerAction(answer_id, "vote_up");
							}
						});
						
						((View) votesDown.getParent()).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								doForumAnswerAction(answer_id, "vote_down");
							}
						});
						
						// Each reply is built like an answer row, but without a reply button, and
						// is appended inside its parent answer's layout instead of the top-level
						// list.
						JSONArray replies = answer.getJSONArray("replies");
						for (int j=0; j<replies.length(); j++) {
							final JSONObject reply = replies.getJSONObject(j);
							
							final long reply_id = reply.getLong("id");
							
							View replyView = getLayoutInflater().inflate(R.layout.forum_answer_reply, null);

							RoundedImageView replyAuthorImage = replyView.findViewById(R.id.author_image);
							Glide.with(getApplicationContext())
									.load(reply.getString("author_image"))
									.apply(new RequestOptions()
											.placeholder(R.drawable.profile_image)
											.error(R.drawable.profile_image)
											.dontTransform()
											.timeout(30000))
									.into(replyAuthorImage);
							
							((TextViewPlus) replyView.findViewById(R.id.author)).setText(reply.getString("author_name"));
							long reply_time = reply.getLong("created_at") + PreferencesManager.getInt(getApplicationContext(), "time_difference", 0);
							((TextViewPlus) replyView.findViewById(R.id.time)).setText(StringUtils.toPersianDigits(CustomFunctions.normalPastTime(getApplicationContext(), reply_time)));
							((TextViewPlus) replyView.findViewById(R.id.answer)).setText(reply.getString("answer"));
							
							TextViewPlus replyVotesUp = replyView.findViewById(R.id.votes_up);
							replyVotesUp.setText(StringUtils.toPersianDigits(StringUtils.formatNumber("" + reply.getInt("votes_up"), ",")));
							TextViewPlus replyVotesDown = replyView.findViewById(R.id.votes_down);
							replyVotesDown.setText(StringUtils.toPersianDigits(StringUtils.formatNumber("" + reply.getInt("votes_down"), ",")));
							
							((View) replyVotesUp.getParent()).setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									doForumAnswerAction(reply_id, "vote_up");
								}
							});
							
							((View) replyVotesDown.getParent()).setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									doForumAnswerAction(reply_id, "vote_down");
								}
							});
							
							// Nesting the reply view in answerView keeps replies directly under
							// the answer they belong to.
							answerView.addView(replyView);
						}
						
						answersLayout.addView(answerView);
					}
				} catch (Exception e) {
					// Any JSON error stops processing the rest of the page; rows built before the
					// failing entry stay on screen.
					LogUtils.e(1, TAG, Log.getStackTraceString(e));
				}
			}
			
			@Override
			public void onFail(String errorMessage) {
				moreAnswersButton.revertAnimation();
				isLoadingMoreAnswers = false;
				CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, 
						getString(R.string.unexpected_error)).show();
				LogUtils.e(1, TAG, errorMessage);
			}
			
			@Override
			public void onError(int statusCode, String message, JSONObject response,
					JSONObject errorResponse) {
				
				try {
					// Only an "Invalid Session" message with fewer than three earlier retries
					// triggers re-login; other errors, or the fourth session failure, fall to the
					// else branch.
					if (errorResponse.has("message") && 
						errorResponse.getString("message").equals("Invalid Session") && 
						MyApplication.INVALID_SESSION_ERRORS < 3) {
						
						// The counter lives on MyApplication and this file only ever increments
						// it, so the three-attempt cap is shared by every retry path here.
						MyApplication.INVALID_SESSION_ERRORS++;
						MemberUtils.checkLogin(getApplicationContext(), new APIManager.OnResponseListener() {
							
							@Override
							public void onSuccess(int statusCode, String message, JSONObject response,
									JSONObject errorResponse) {
								// After a successful re-login the same page is requested again;
								// this works only if isLoadingMoreAnswers has been cleared by
								// then, otherwise the guard at the top returns.
								loadAnswers();
							}
							
							@Override
							public void onFail(String errorMessage) {
								CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, 
										getString(R.string.unexpected_error)).show();
								LogUtils.e(1, TAG, errorMessage);
							}
							
							@Override
							public void onError(int statusCode, String message, JSONObject response,
									JSONObject errorResponse) {
								CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, message).show();
							}
							
							@Override
							public void onComplete(int statusCode, String message, JSONObject response,
									JSONObject errorResponse) {}
						});
					} else {
						// A non-session error stops further paging, so later taps on the more
						// button do nothing.
						hasMoreAnswers = false;
						isLoadingMoreAnswers = false;
						moreAnswersButton.revertAnimation();
						CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, message).show();
					}
				} catch (Exception e) {
					LogUtils.e(1, TAG, Log.getStackTraceString(e));
				}
			}
			
			@Override
			public void onComplete(int statusCode, String message, JSONObject response,
					JSONObject errorResponse) {
				// Restores the button and unlocks loading so the next tap can fetch the following
				// page.
				moreAnswersButton.revertAnimation();
				isLoadingMoreAnswers = false;
			}
		});

	}
	
	/**
	 * Sends a vote for the whole thread, using the action string "vote_up" or "vote_down" from the
	 * header adapter. The counts shown in the header are not refreshed here; only a snackbar with
	 * the server's message reports the result.
	 */
	private void doForumAction(final String action) {

		progressBar.setVisibility(View.VISIBLE);

		mAPIManager.postRequest(mEndPoints.doObroNixForumAction(forum.id), 
		new HashMap<String, String>() {{
			put("id", "" + MemberUtils.getId(getApplicationContext()));
			put("action", action);
		}}, new APIManager.OnResponseListener() {
			
			@Override
			public void onSuccess(int statusCode, String message, JSONObject response,
					JSONObject errorResponse) {
				CustomFunctions.successSnackBar(getApplicationContext(), rootLayout, message).show();
			}
			
			@Override
			public void onFail(String errorMessage) {
				progressBar.setVisibility(View.INVISIBLE);
				CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, 
						getString(R.string.unexpected_error)).show();
				LogUtils.e(1, TAG, errorMessage);
			}
			
			@Override
			public void onError(int statusCode, String message, JSONObject response,
					JSONObject errorResponse) {
				
				try {
					if (errorResponse.has("message") && 
						errorResponse.getString("message").equals("Invalid Session") &&
						MyApplication.INVALID_SESSION_ERRORS < 3) {
						
						MyApplication.INVALID_SESSION_ERRORS++;
						MemberUtils.checkLogin(getApplicationContext(), new APIManager.OnResponseListener() {

							@Override
							public void onSuccess(int statusCode2, String message2,
									JSONObject response2, JSONObject errorResponse2) {
								// The action captured from the outer call is resent unchanged once
								// the session is renewed.
								doForumAction(action);
							}

							@Override
							public void onError(int statusCode2, String message2,
									JSONObject response2, JSONObject errorResponse2) {
								CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, message2).show();
							}

							@Override
							public void onFail(String errorMessage) {
								CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, 
										getString(R.string.unexpected_error)).show();
								LogUtils.e(1, TAG, errorMessage);
							}

							@Override
							public void onComplete(int statusCode2, String message2,
									JSONObject response2, JSONObject errorResponse2) {}
						});
					} else {
						CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, message).show();
					}
				} catch (Exception e) {
					LogUtils.e(1, TAG, Log.getStackTraceString(e));
				}
			}
			
			@Override
			public void onComplete(int statusCode, String message, JSONObject response,
					JSONObject errorResponse) {
				progressBar.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	/**
	 * Same flow as doForumAction but aimed at a single answer or reply, whose id selects the
	 * endpoint together with forum.id. Answers and replies both use it, so reply votes go through
	 * the same endpoint as answer votes.
	 */
	private void doForumAnswerAction(final long answer_id, final String action) {

		progressBar.setVisibility(View.VISIBLE);

		mAPIManager.postRequest(mEndPoints.doObroNixForumAnswerAction(forum.id, answer_id), 
		new HashMap<String, String>() {{
			put("id", "" + MemberUtils.getId(getApplicationContext()));
			put("action", action);
		}}, new APIManager.OnResponseListener() {
			
			@Override
			public void onSuccess(int statusCode, String message, JSONObject response,
					JSONObject errorResponse) {
				CustomFunctions.successSnackBar(getApplicationContext(), rootLayout, message).show();
			}
			
			@Override
			public void onFail(String errorMessage) {
				progressBar.setVisibility(View.INVISIBLE);
				CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, 
						getString(R.string.unexpected_error)).show();
				LogUtils.e(1, TAG, errorMessage);
			}
			
			@Override
			public void onError(int statusCode, String message, JSONObject response,
					JSONObject errorResponse) {
				
				try {
					if (errorResponse.has("message") && 
						errorResponse.getString("message").equals("Invalid Session") &&
						MyApplication.INVALID_SESSION_ERRORS < 3) {
						
						MyApplication.INVALID_SESSION_ERRORS++;
						MemberUtils.checkLogin(getApplicationContext(), new APIManager.OnResponseListener() {

							@Override
							public void onSuccess(int statusCode2, String message2,
									JSONObject response2, JSONObject errorResponse2) {
								// Repeats the vote with the same answer id and action after
								// re-login.
								doForumAnswerAction(answer_id, action);
							}

							@Override
							public void onError(int statusCode2, String message2,
									JSONObject response2, JSONObject errorResponse2) {
								CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, message2).show();
							}

							@Override
							public void onFail(String errorMessage) {
								CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, 
										getString(R.string.unexpected_error)).show();
								LogUtils.e(1, TAG, errorMessage);
							}

							@Override
							public void onComplete(int statusCode2, String message2,
									JSONObject response2, JSONObject errorResponse2) {}
						});
					} else {
						CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, message).show();
					}
				} catch (Exception e) {
					LogUtils.e(1, TAG, Log.getStackTraceString(e));
				}
			}
			
			@Override
			public void onComplete(int statusCode, String message, JSONObject response,
					JSONObject errorResponse) {
				progressBar.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	/**
	 * Posts a new answer, or a reply when reply_to is an answer id. A successful post only shows
	 * the server message; the new entry is not added to answersLayout by this method.
	 */
	private void submitAnswer(final String answer, final long reply_to) {
		DeviceManager.hideKeyboard(this);
		// Only a zero-length string is rejected; text made of spaces passes and is sent.
		if (answer.isEmpty()) {
			CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, 
					getString(R.string.enter_requested_fields)).show();
			return;
		}

		progressBar.setVisibility(View.VISIBLE);

		mAPIManager.postRequest(mEndPoints.postObroNixForumAnswer(forum.id), 
		new HashMap<String, String>() {{
			put("id", "" + MemberUtils.getId(getApplicationContext()));
			put("answer", answer);
			// 0 is what the main answer button passes; reply buttons pass the id of the answer
			// being replied to.
			put("reply_to", "" + reply_to);
		}}, new APIManager.OnResponseListener() {
			
			@Override
			public void onSuccess(int statusCode, String message, JSONObject response,
					JSONObject errorResponse) {
				CustomFunctions.successSnackBar(getApplicationContext(), rootLayout, message).show();
			}
			
			@Override
			public void onFail(String errorMessage) {
				progressBar.setVisibility(View.INVISIBLE);
				CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, 
						getString(R.string.unexpected_error)).show();
				LogUtils.e(1, TAG, errorMessage);
			}
			
			@Override
			public void onError(int statusCode, String message, JSONObject response,
					JSONObject errorResponse) {
				
				try {
					if (errorResponse.has("message") && 
						errorResponse.getString("message").equals("Invalid Session") &&
						MyApplication.INVALID_SESSION_ERRORS < 3) {
						
						MyApplication.INVALID_SESSION_ERRORS++;
						
						MemberUtils.checkLogin(getApplicationContext(), new APIManager.OnResponseListener() {

							@Override
							public void onSuccess(int statusCode2, String message2,
									JSONObject response2, JSONObject errorResponse2) {
								// Resubmits the same text and target after the session is renewed,
								// so the user does not need to type it again.
								submitAnswer(answer, reply_to);
							}

							@Override
							public void onError(int statusCode2, String message2,
									JSONObject response2, JSONObject errorResponse2) {
								CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, message2).show();
							}

							@Override
							public void onFail(String errorMessage) {
								CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, 
										getString(R.string.unexpected_error)).show();
								LogUtils.e(1, TAG, errorMessage);
							}

							@Override
							public void onComplete(int statusCode2, String message2,
									JSONObject response2, JSONObject errorResponse2) {}
						});
					} else {
						CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, message).show();
					}
				} catch (Exception e) {
					LogUtils.e(1, TAG, Log.getStackTraceString(e));
				}
			}
			
			@Override
			public void onComplete(int statusCode, String message, JSONObject response,
					JSONObject errorResponse) {
				progressBar.setVisibility(View.INVISIBLE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id: the more button asks for the next page, and the main answer
		// button opens the dialog for a top-level answer.
		switch(v.getId()) {
			case R.id.more_answers:
				loadAnswers();
				break;

			case R.id.answer:
				createAnswerDialog(0);
				break;
		}
		
	}

	/**
	 * Builds a dialog with one text field; only the positive button submits, passing the typed
	 * text and the reply target captured here, while the negative button just closes.
	 */
	private void createAnswerDialog(final long reply_to) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = getLayoutInflater().inflate(R.layout.add_forum_answer, null);
		builder.setView(dialogView);



		final EditTextPlus answerText 	= dialogView.findViewById(R.id.answer);


		builder.setNegativeButton(getString(R.string.close), null);
		builder.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Validation happens in submitAnswer, so an empty field still closes the dialog
				// and then shows the error snackbar.
				submitAnswer(answerText.getText().toString(), reply_to);
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.setTitle(getString(R.string.add_question));
		CustomFunctions.customAlertDialog(ForumActivity.this, alertDialog);
		alertDialog.show();
		CustomFunctions.customAlertDialog(ForumActivity.this, alertDialog);
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDB.closeDB();
	}

	/**
	 * Sends a view request for this thread; success is ignored and failures are only logged, so
	 * nothing on screen depends on it.
	 */
	private void doView() {
		mAPIManager.postRequest(mEndPoints.viewObroNixForum(forum.id),
				new HashMap<String, String>() {{
					put("id", "" + MemberUtils.getId(getApplicationContext()));
				}}, new APIManager.OnResponseListener() {

			@Override
			public void onSuccess(int statusCode, String message, JSONObject response, JSONObject errorResponse) {

			}

			@Override
			public void onError(final int statusCode, String message, JSONObject response, JSONObject errorResponse) {
				// Uses the same capped re-login as the other calls, but other errors and failures
				// of the re-login itself are dropped without any message to the user.
				try {
					if (errorResponse.has("message") &&
							errorResponse.getString("message").equals("Invalid Session") &&
							MyApplication.INVALID_SESSION_ERRORS < 3) {

						MyApplication.INVALID_SESSION_ERRORS++;
						MemberUtils.checkLogin(getApplicationContext(), new APIManager.OnResponseListener() {

							@Override
							public void onSuccess(int statusCode, String message, JSONObject response, JSONObject errorResponse) {

								// Repeats the view request once the session is valid again.
								doView();
							}

							@Override
							public void onError(int statusCode, String message, JSONObject response, JSONObject errorResponse) {

							}

							@Override
							public void onFail(String errorMessage) {

							}

							@Override
							public void onComplete(int statusCode, String message, JSONObject response, JSONObject errorResponse) {

							}
						});
					}
				} catch (Exception e) {
					LogUtils.e(1, TAG, Log.getStackTraceString(e));
				}
			}

			@Override
			public void onFail(String errorMessage) {
				LogUtils.e(1, TAG, errorMessage);
			}

			@Override
			public void onComplete(int statusCode, String message, JSONObject response, JSONObject errorResponse) {

			}
		});
	}

}
