/*
 * Shows the member's forum threads in three tabbed lists read from the local database, and lets
 * the member post a question or vote on a thread through the API. onCreate fills a set of static
 * fields that the static vote method and the static section fragment read: the activity, database
 * helper, endpoints, API manager, root view and progress bar. Those two therefore only work after
 * onCreate has run for the current activity. ForumsSectionsAdapter makes one ForumsSectionFragment
 * per tab, and each fragment sorts the same forums table a different way. Both network calls share
 * one error path: an "Invalid Session" reply triggers a login check and, if that succeeds, the
 * same request is sent again.
 */
package com.obronix.android.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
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
import com.obronix.android.utils.WidgetManager;
import com.obronix.android.utils.view.ButtonPlus;
import com.obronix.android.utils.view.EditTextPlus;
import com.obronix.android.utils.view.TextViewPlus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ForumsActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = ForumsActivity.class.getCanonicalName();
    /**
     * These are static so that doForumAction and ForumsSectionFragment, which have no activity
     * instance, can reach them. Each onCreate overwrites them, and progressBar is set only when
     * the member is logged in.
     */
    private static AppCompatActivity activity;
    private static DatabaseOpenHelper mDB;
    private static EndPoints mEndPoints;
    private static APIManager mAPIManager;
    private static View rootLayout;
    private static ProgressBar progressBar;
    private ViewPager2 viewPager;
    private ForumsSectionsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forums);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        activity = this;
        // The helper is created before the login check so that onDestroy, which closes it
        // unconditionally, has a helper even when the activity finishes at once.
        mDB = new DatabaseOpenHelper(this);
        rootLayout = findViewById(R.id.root_layout);
        mEndPoints = new EndPoints(this);
        mAPIManager = new APIManager(this);
        // When the member is not logged in, the activity closes and none of the toolbar, tab or
        // pager setup below runs.
        if (!MemberUtils.isLoggedIn(this)) {
            finish();
        } else {
            getSupportActionBar().setTitle(WidgetManager.textWithFont(getApplicationContext(), getString(R.string.forum), getString(R.string.font_bold)));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            try {
                // Reads the toolbar's title view through reflection on the field named
                // mTitleTextView so that a long title can scroll as a marquee. Focus and selection
                // are set because a TextView marquee only runs while the view is selected or
                // focused. If the field is missing or inaccessible, the exception is logged and
                // the title keeps its default look.
                Field titleField = toolbar.getClass().getDeclaredField("mTitleTextView");
                titleField.setAccessible(true);
                TextView barTitleView = (TextView) titleField.get(toolbar);
                barTitleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                barTitleView.setFocusable(true);
                barTitleView.setFocusableInTouchMode(true);
                barTitleView.requestFocus();
                barTitleView.setSingleLine(true);
                barTitleView.setSelected(true);
                // A limit of -1 repeats the marquee without end.
                barTitleView.setMarqueeRepeatLimit(-1);
            } catch (Exception e) {
                LogUtils.e(1, TAG, Log.getStackTraceString(e));
            }
            progressBar = findViewById(R.id.progressBar);
            ((ButtonPlus) findViewById(R.id.ask)).setOnClickListener(this);
            TabLayout tabLayout = findViewById(R.id.tabs);
            adapter = new ForumsSectionsAdapter(this);
            viewPager = findViewById(R.id.pager);
            viewPager.setAdapter(adapter);
            // Entry i is the label for tab i. The order must match the section numbers
            // ForumsSectionFragment sorts by (0 newest id, 1 views, 2 answers) and the item count
            // of 3 in ForumsSectionsAdapter.
            final String[] tabs_label = {
                getString(R.string.most_recent),
                getString(R.string.most_viewed),
                getString(R.string.most_discussed),
            };
            // For each tab position, the mediator inflates the custom tab layout and sets its text
            // from tabs_label. attach() then links tab selection with page swipes.
            new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
                View tabView = getLayoutInflater().inflate(R.layout.tab, null);
                ((TextViewPlus) tabView.findViewById(R.id.text)).setText(tabs_label[position]);
                tab.setCustomView(tabView);
            }).attach();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This closes the static helper that the section fragments also query.
        mDB.closeDB();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ask:
                // The ask button opens a dialog with subject and question fields. Close only
                // dismisses it, while Submit passes the current text to submitQuestion, which does
                // its own empty check.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View askForum = getLayoutInflater().inflate(R.layout.add_forum, null);
                builder.setView(askForum);
                final EditTextPlus et_subject = askForum.findViewById(R.id.subject);
                final EditTextPlus et_question = askForum.findViewById(R.id.question);
                builder.setNegativeButton(getString(R.string.close), null);
                builder.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitQuestion(et_subject.getText().toString(), et_question.getText().toString());
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.setTitle(getString(R.string.add_question));
                CustomFunctions.customAlertDialog(this, dialog);
                dialog.show();
                CustomFunctions.customAlertDialog(this, dialog);
                break;
        }
    }

    /**
     * Posts a vote action for one forum to the forum-action endpoint, sending the member id and
     * the action string; the fragments pass "vote_up" or "vote_down". The progress bar is shown
     * here and hidden in onComplete or onFail, and a success shows the server message in a
     * snackbar. Because the method is static, it uses the activity and views captured by the most
     * recent onCreate.
     */
    private static void doForumAction(final long forum_id, final String action) {
        progressBar.setVisibility(View.VISIBLE);
        mAPIManager.postRequest(mEndPoints.doObroNixForumAction(forum_id), new HashMap<String, String>() {{
            put("id", "" + MemberUtils.getId(activity));
            put("action", action);
        }}, new APIManager.OnResponseListener() {
            @Override
            public void onComplete(int statusCode, String message, JSONObject response, JSONObject errorResponse) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, String message, JSONObject response, JSONObject errorResponse) {
                CustomFunctions.successSnackBar(activity, rootLayout, message).show();
            }

            @Override
            public void onError(int statusCode, String message, JSONObject response, JSONObject errorResponse) {
                // The server message must be exactly "Invalid Session", and the app-wide counter
                // must be below 3. Each retry increments the counter and nothing here resets it,
                // so after three such errors every later one just shows a snackbar. Errors reading
                // errorResponse land in the catch and are only logged.
                try {
                    if (errorResponse.has("message")
                            && errorResponse.getString("message").equals("Invalid Session")
                            && MyApplication.INVALID_SESSION_ERRORS < 3) {
                        MyApplication.INVALID_SESSION_ERRORS++;
                        // After a good login check, the whole action is sent again with the same
                        // forum id and action, which shows the progress bar again. A failed check
                        // only shows a snackbar.
                        MemberUtils.checkLogin(activity, new APIManager.OnResponseListener() {
                            @Override
                            public void onSuccess(int statusCode, String message, JSONObject response, JSONObject errorResponse) {
                                doForumAction(forum_id, action);
                            }

                            @Override
                            public void onError(int statusCode, String message, JSONObject response, JSONObject errorResponse) {
                                CustomFunctions.errorSnackBar(activity, rootLayout, message).show();
                            }

                            @Override
                            public void onFail(String errorMessage) {
                                CustomFunctions.errorSnackBar(activity, rootLayout, activity.getString(R.string.unexpected_error)).show();
                                LogUtils.e(1, TAG, errorMessage);
                            }

                            @Override
                            public void onComplete(int statusCode, String message, JSONObject response, JSONObject errorResponse) {

                            }
                        });
                    } else {
                        // The text shown is the listener's message argument, not the "message"
                        // field inside errorResponse.
                        CustomFunctions.errorSnackBar(activity, rootLayout, message).show();
                    }
                } catch (Exception e) {
                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                }
            }

            @Override
            public void onFail(String errorMessage) {
                progressBar.setVisibility(View.INVISIBLE);
                CustomFunctions.errorSnackBar(activity, rootLayout, activity.getString(R.string.unexpected_error)).show();
                LogUtils.e(1, TAG, errorMessage);
            }
        });
    }

    /**
     * Validates and posts a new question, hiding the keyboard first in every case. Both strings
     * must be non-empty; a field holding only spaces still counts as filled, since only isEmpty is
     * checked. Example: subject "Help" with question "" shows the enter_requested_fields snackbar
     * and sends no request.
     */
    private void submitQuestion(final String subject, final String question) {
        DeviceManager.hideKeyboard(this);
        if (!subject.isEmpty() && !question.isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);
            mAPIManager.postRequest(mEndPoints.postObroNixForum(), new HashMap<String, String>() {{
                put("id", "" + MemberUtils.getId(getApplicationContext()));
                put("subject", subject);
                put("question", question);
            }}, new APIManager.OnResponseListener() {
                @Override
                public void onComplete(int statusCode, String message, JSONObject response, JSONObject errorResponse) {
                    progressBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, String message, JSONObject response, JSONObject errorResponse) {
                    CustomFunctions.successSnackBar(getApplicationContext(), rootLayout, message).show();
                }

                @Override
                public void onError(int statusCode, String message, JSONObject response, JSONObject errorResponse) {
                    // This follows the same Invalid Session rule as doForumAction and shares the
                    // same app-wide counter, so retries from voting and posting together are
                    // capped at three. A good login check resubmits the same subject and question.
                    try {
                        if (errorResponse.has("message")
                                && errorResponse.getString("message").equals("Invalid Session")
                                && MyApplication.INVALID_SESSION_ERRORS < 3) {
                            MyApplication.INVALID_SESSION_ERRORS++;
                            MemberUtils.checkLogin(getApplicationContext(), new APIManager.OnResponseListener() {
                                @Override
                                public void onSuccess(int statusCode, String message, JSONObject response, JSONObject errorResponse) {
                                    submitQuestion(subject, question);
                                }

                                @Override
                                public void onError(int statusCode, String message, JSONObject response, JSONObject errorResponse) {
                                    CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, message).show();
                                }

                                @Override
                                public void onFail(String errorMessage) {
                                    CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, getString(R.string.unexpected_error)).show();
                                    LogUtils.e(1, TAG, errorMessage);
                                }

                                @Override
                                public void onComplete(int statusCode, String message, JSONObject response, JSONObject errorResponse) {

                                }
                            });
                        } else {
                            CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, message).show();
                        }
                    } catch (Exception e) {
                        LogUtils.e(1, TAG, Log.getStackTraceString(e));
                    }
                }

                @Override
                public void onFail(String errorMessage) {
                    progressBar.setVisibility(View.INVISIBLE);
                    CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout, getString(R.string.unexpected_error)).show();
                    LogUtils.e(1, TAG, errorMessage);
                }
            });
        } else {
            CustomFunctions.errorSnackBar(getApplicationContext(), rootLayout,
                    getString(R.string.enter_requested_fields)).show();
        }
    }

    /**
     * One tab page. Its section number comes from the arguments set in createFragment, so it must
     * be created with them; without arguments, getArguments() returns null and onViewCreated
     * throws.
     */
    public static class ForumsSectionFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        public static final String SECTION = "section";

        public ForumsSectionFragment() {}

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_forums_section, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            final int section = getArguments().getInt(SECTION);
            RecyclerView rv_forums = view.findViewById(R.id.forums);
            rv_forums.setLayoutManager(new LinearLayoutManager(getContext()));
            final ForumAdapter adapter = new ForumAdapter(getContext());
            final ArrayList<Forum> forums = new ArrayList<>();
            // Section 0 lists the newest first by id, section 1 sorts by view count, and section 2
            // sorts by answer count, all from the local forums table through the static mDB. Any
            // other section leaves the list empty.
            if (section == 0) {
                forums.addAll(mDB.searchForums("SELECT * FROM forums ORDER BY id DESC"));
            } else if (section == 1) {
                forums.addAll(mDB.searchForums("SELECT * FROM forums ORDER BY views DESC"));
            } else if (section == 2) {
                forums.addAll(mDB.searchForums("SELECT * FROM forums ORDER BY answers DESC"));
            }
            adapter.setItems(forums);
            rv_forums.setAdapter(adapter);
            // Listener positions index into the local forums list, which assumes the adapter shows
            // items in that same order. A tap opens ForumActivity with the forum id, and thumbs up
            // or down calls the activity's static doForumAction.
            adapter.setListener(new ForumAdapter.Listener() {
                @Override
                public void onClickListener(int index) {
                    Intent intent = new Intent(getContext(), ForumActivity.class);
                    intent.putExtra("id", forums.get(index).id);
                    startActivity(intent);
                }

                @Override
                public void onThumbsUpClickListener(int index) {
                    doForumAction(forums.get(index).id, "vote_up");
                }

                @Override
                public void onThumbsDownClickListener(int index) {
                    doForumAction(forums.get(index).id, "vote_down");
                }

                @Override
                public boolean isClickable(int index) {
                    return true;
                }
            });
        }
    }

    /**
     * Builds a new ForumsSectionFragment for each position and passes the position as its section
     * number.
     */
    private class ForumsSectionsAdapter extends FragmentStateAdapter {

        public ForumsSectionsAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @Override
        public Fragment createFragment(int position) {
            Fragment fragment = new ForumsSectionFragment();
            Bundle args = new Bundle();
            args.putInt(ForumsSectionFragment.SECTION, position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getItemCount() {
            // This count must equal the length of tabs_label in onCreate, because the tab mediator
            // indexes that array by position.
            return 3;
        }
    }
}
