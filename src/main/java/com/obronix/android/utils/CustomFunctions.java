/*
 * Static helpers for an Android app: they style alert dialogs, toasts and snackbars with the app's
 * fonts, sizes and right-to-left layout, and block a screen behind a retry dialog while offline.
 * They also show push notifications and keep the local database in step with the server. The three
 * refresh methods each POST the member id and a timestamp through APIManager, upsert the returned
 * records on a background thread, delete local rows the server no longer lists and broadcast
 * "obronix_data_refreshed". refreshData chains them and stores "data_timestamp" only when all
 * three succeed, while MyApplication.INVALID_SESSION_ERRORS caps re-login retries across every
 * refresh. The remaining methods format distances, weekdays, relative times, dates, locales,
 * numbers and text summaries, and build list adapters for dialogs.
 */
package com.obronix.android.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.obronix.android.MyApplication;
import com.obronix.android.R;
import com.obronix.android.info.Config;
import com.obronix.android.info.EndPoints;
import com.obronix.android.model.Course;
import com.obronix.android.model.CoursesCategory;
import com.obronix.android.model.Example;
import com.obronix.android.model.Forum;
import com.obronix.android.model.Instructor;
import com.obronix.android.model.Product;
import com.obronix.android.model.ProductsCategory;
import com.obronix.android.model.Story;
import com.obronix.android.model.apadana.Order;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomFunctions {
    /**
     * Log tag passed to LogUtils.e on every caught exception in this class.
     */
    private static final String TAG = CustomFunctions.class.getCanonicalName();

    /**
     * Takes the direction from the first character of the locale's display name, which is written
     * in the default locale's language, so it reflects the display text rather than the locale's
     * own script; an empty display name makes charAt(0) throw.
     */
    public static boolean isRTL(Locale locale) {
        final byte directionality = Character.getDirectionality(locale.getDisplayName().charAt(0));
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    /**
     * Styles a dialog that already has its views: title, message and the three standard buttons
     * each get a font and a size in sp. Views that findViewById cannot find are skipped, so a
     * dialog that is not yet built comes back unchanged apart from the layout direction.
     */
    public static AlertDialog customAlertDialog(final AppCompatActivity activity, AlertDialog alertDialog, String titleFont, String normalFont, String buttonsFont, float titleFontSize, float normalFontSize, float buttonsFontSize) {
        TextView titleTV = alertDialog.findViewById(R.id.alertTitle);
        if (titleTV != null) {
            // setTextAlignment exists only from API 17, so older devices keep the default
            // alignment.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                titleTV.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            }
            WidgetManager.setTextViewFont(activity, titleFont, titleTV);
            titleTV.setTextSize(titleFontSize);
        }

        TextView messageTV = alertDialog.findViewById(android.R.id.message);
        if (messageTV != null) {
            WidgetManager.setTextViewFont(activity, normalFont, messageTV);
            messageTV.setTextSize(normalFontSize);
        }

        Button positiveButtonTV = alertDialog.findViewById(android.R.id.button1);
        Button negativeButtonTV = alertDialog.findViewById(android.R.id.button2);
        Button neutralButtonTV = alertDialog.findViewById(android.R.id.button3);
        if (positiveButtonTV != null) {
            WidgetManager.setTextViewFont(activity, buttonsFont, positiveButtonTV);
            positiveButtonTV.setTextSize(buttonsFontSize);
        }
        if (negativeButtonTV != null) {
            WidgetManager.setTextViewFont(activity, buttonsFont, negativeButtonTV);
            negativeButtonTV.setTextSize(buttonsFontSize);
        }
        if (neutralButtonTV != null) {
            WidgetManager.setTextViewFont(activity, buttonsFont, neutralButtonTV);
            neutralButtonTV.setTextSize(buttonsFontSize);
        }

        // Because isRTL() returns true, every styled dialog gets a right-to-left decor view; a
        // null window throws here, and the exception is caught and logged so the dialog is still
        // returned.
        try {
            if (isRTL())
                alertDialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } catch (Exception exception) {
            LogUtils.e(1, TAG, Log.getStackTraceString(exception));
        }

        return alertDialog;
    }

    /**
     * Turns dimension pixels back into density-independent units for setTextSize, which reads its
     * argument as sp; for example 48 px at density 3 becomes 16. Buttons reuse the message size.
     */
    public static AlertDialog customAlertDialog(AppCompatActivity activity, AlertDialog alertDialog) {
        float titleFontSize = (float) activity.getResources().getDimensionPixelSize(R.dimen.font_large) / activity.getResources().getDisplayMetrics().density;
        float normalFontSize = (float) activity.getResources().getDimensionPixelSize(R.dimen.font_medium) / activity.getResources().getDisplayMetrics().density;

        return customAlertDialog(activity, alertDialog, activity.getString(R.string.font_bold), activity.getString(R.string.font_light), activity.getString(R.string.font_medium), titleFontSize, normalFontSize, normalFontSize);
    }

    /**
     * A fontSize of -1 keeps the toast's own text size; any other value is applied in sp to every
     * TextView child.
     */
    public static Toast customToast(Context context, String text, int toastDuration, String font, float fontSize) {
        Toast toast = Toast.makeText(context, text, toastDuration);
        // If the toast has no custom view, getView returns null and the loop below throws; the
        // catch logs it and the toast is returned with default styling.
        ViewGroup toastVG = (ViewGroup) toast.getView();
        try {
            for (int i = 0; i < toastVG.getChildCount(); i++) {
                View child = toastVG.getChildAt(i);
                if (child instanceof TextView) {
                    TextView tv = (TextView) child;
                    WidgetManager.setTextViewFont(context, font, tv);
                    // -1 is the "leave size unchanged" marker shared with customSnackBar.
                    if (fontSize != -1) {
                        tv.setTextSize(fontSize);
                    }
                }
            }
        } catch (Exception exception) {
            LogUtils.e(1, TAG, Log.getStackTraceString(exception));
        }

        return toast;
    }

    /**
     * Same density division as the dialog overload, using the light font and the medium size.
     */
    public static Toast customToast(Context context, String text, int toastDuration) {
        float normalFontSize = (float) context.getResources().getDimensionPixelSize(R.dimen.font_medium) / context.getResources().getDisplayMetrics().density;

        return customToast(context, text, toastDuration, context.getString(R.string.font_light), normalFontSize);
    }

    /**
     * font styles the action button and messageFont styles the message text. fontSize and
     * backgroundColor use -1 as "keep default", but textColor has no marker: -1 is applied as is
     * and is the ARGB value of opaque white.
     */
    public static Snackbar customSnackBar(Context context, View parentView, String text, int toastDuration, String font, String messageFont, float fontSize, int backgroundColor, int textColor) {
        Snackbar snackbar = Snackbar.make(parentView, text, toastDuration);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        // Both snackbar_text and snackbar_action are expected inside the snackbar layout; a
        // missing one would make the next setter throw, since nothing here catches it.
        TextView textView = layout.findViewById(R.id.snackbar_text);

        textView.setTextColor(textColor);
        if (fontSize != -1) {
            textView.setTextSize(fontSize);
        }
        WidgetManager.setTextViewFont(context, messageFont, textView);
        if (backgroundColor != -1)
            layout.setBackgroundColor(backgroundColor);

        textView = layout.findViewById(R.id.snackbar_action);
        if (fontSize != -1)
            textView.setTextSize(fontSize);
        textView.setTextColor(textColor);
        WidgetManager.setTextViewFont(context, font, textView);

        // isRTL() is always true, so every snackbar built here is laid out right to left.
        if (isRTL())
            ViewCompat.setLayoutDirection(layout, ViewCompat.LAYOUT_DIRECTION_RTL);

        return snackbar;
    }

    /**
     * Long duration, the default background and white text (textColor -1).
     */
    public static Snackbar defaultSnackBar(Context context, View parentView, String text) {
        return customSnackBar(context, parentView, text, Snackbar.LENGTH_LONG, context.getString(R.string.font_medium), context.getString(R.string.font_regular), -1, -1, -1);
    }

    /**
     * Same as defaultSnackBar but on Color.BLUE.
     */
    public static Snackbar primarySnackBar(Context context, View parentView, String text) {
        return customSnackBar(context, parentView, text, Snackbar.LENGTH_LONG, context.getString(R.string.font_medium), context.getString(R.string.font_regular), -1, Color.BLUE, -1);
    }

    /**
     * Lets the caller choose the duration, for example Snackbar.LENGTH_INDEFINITE.
     */
    public static Snackbar primarySnackBar(Context context, View parentView, String text, int toastDuration) {
        return customSnackBar(context, parentView, text, toastDuration, context.getString(R.string.font_medium), context.getString(R.string.font_regular), -1, Color.BLUE, -1);
    }

    /**
     * Background comes from the app's error color resource.
     */
    public static Snackbar errorSnackBar(Context context, View parentView, String text) {
        return customSnackBar(context, parentView, text, Snackbar.LENGTH_LONG, context.getString(R.string.font_medium), context.getString(R.string.font_regular), -1, ContextCompat.getColor(context, R.color.error), -1);
    }

    /**
     * Background comes from the app's success color resource.
     */
    public static Snackbar successSnackBar(Context context, View parentView, String text) {
        return customSnackBar(context, parentView, text, Snackbar.LENGTH_LONG, context.getString(R.string.font_medium), context.getString(R.string.font_regular), -1, ContextCompat.getColor(context, R.color.success), -1);
    }

    /**
     * Returns true at once when NetworkUtils reports a connection. Otherwise it shows a blocking
     * dialog and returns false, so callers should stop their own loading on false.
     */
    public static boolean checkNetwork(final AppCompatActivity activity) {
        boolean result = true;
        if (!NetworkUtils.isOnline(activity)) {
            final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setTitle(activity.getString(R.string.error));
            alertDialog.setMessage(activity.getString(R.string.connect_to_internet));
            // On retry the dialog closes. If the device is now online, the activity restarts as a
            // fresh instance of its own class; if not, checkNetwork runs again and shows a new
            // dialog, repeating until a connection appears.
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                    if (NetworkUtils.isOnline(activity)) {
                        activity.startActivity(new Intent(activity, activity.getClass()));
                        activity.finish();
                    } else {
                        checkNetwork(activity);
                    }
                }
            });

            // Both flags stop the user from dismissing the dialog without pressing retry.
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            try {
                // Before show() the dialog's views are not built yet, so the null checks in the
                // first call skip most of them; the second call, after show(), styles the title,
                // message and button.
                customAlertDialog(activity, alertDialog);
                alertDialog.show();
                customAlertDialog(activity, alertDialog);
            } catch (Exception e) {
                LogUtils.e(1, TAG, Log.getStackTraceString(e));
            }

            result = false;
        }
        return result;
    }

    /**
     * Logs the payload, derives a notification id from flag and from, and shows a notification
     * with an empty Intent, so tapping it opens no specific screen.
     */
    public static void processPushNotification(Context context, String from, String flag, String title, String message, String data, String timeStamp) {
        LogUtils.e(2, TAG, "[processPushNotification] " + "New push message received from " + from + ": ");
        LogUtils.e(2, TAG, "[processPushNotification] " + "flag: " + flag + ", title: " + title + ", message: " + message + ", data: " + data + ", timestamp: " + timeStamp);

        DatabaseOpenHelper dbHelper = new DatabaseOpenHelper(context);

        int notificationId;
        try {
            String text = flag + from;
            // Prefixes "0" and keeps at most nine characters, so the number fits in an int and an
            // empty text still parses as 0. For example flag "12" with from "3456" gives
            // "0123456", which is 123456. Any non-digit throws NumberFormatException.
            notificationId = Integer.parseInt("0" + text.substring(0, Math.min(text.length(), 9)));
        } catch (Exception exception) {
            LogUtils.e(1, TAG, Log.getStackTraceString(exception));
            // Fallback id when the text does not parse, so every such message reuses and replaces
            // one notification slot.
            notificationId = Config.KEY_NOTIFICATION_PUSH;
        }

        LogUtils.e(2, TAG, "[processPushNotification] notification_id: " + notificationId);

        NotificationUtils.showNotification(context,
                NotificationUtils.createNotificationFromBuilder(NotificationUtils.createNotificationBuilder(context,
                        R.drawable.ic_notification, title, message, new Intent())), notificationId);

        dbHelper.closeDB();
    }

    /**
     * Syncs instructors, courses, course categories, stories, examples and forums. The caller's
     * onComplete, onError and onFail are forwarded as they arrive, but its onSuccess fires only
     * after the background sync has finished writing.
     */
    public static void refreshObroNixData(final Context context, final APIManager.OnResponseListener onResponseListener) {
        EndPoints endPoints = new EndPoints(context);
        APIManager apiManager = new APIManager(context);
        final DatabaseOpenHelper dbHelper = new DatabaseOpenHelper(context);
        // The server receives the member id and the last sync time ("data_timestamp" minus
        // "time_difference", both defaulting to 0, so the first sync sends "0").
        apiManager.postRequest(endPoints.getObroNixData(), new HashMap<String, String>() {
            {
                put("id", "" + MemberUtils.getId(context));
                put("timestamp", "" + (PreferencesManager.getLong(context, "data_timestamp", 0) - PreferencesManager.getInt(context, "time_difference", 0)));
            }
        }, new APIManager.OnResponseListener() {

            @Override
            public void onComplete(int responseCode, String message, final JSONObject dataJSON, JSONObject errorJSON) {
                if (onResponseListener != null)
                    onResponseListener.onComplete(responseCode, message, dataJSON, errorJSON);

                // The helper is closed as soon as the request completes, whatever its outcome.
                dbHelper.closeDB();
            }

            @Override
            public void onSuccess(final int responseCode, final String message, final JSONObject dataJSON, JSONObject errorJSON) {
                // A success with no data body leaves the database untouched and never calls the
                // caller's onSuccess.
                if (dataJSON == null)
                    return;
                // Database work runs on AsyncTask's shared background executor, so the caller's
                // onSuccess and the broadcast arrive off the main thread.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // All six arrays and six id strings are required. A missing key throws
                        // JSONException, which is only logged, so no further writes happen, the
                        // caller gets no success and nothing is broadcast.
                        try {
                            JSONArray instructorJsonArray = dataJSON.getJSONArray("instructors");
                            JSONArray coursesJsonArray = dataJSON.getJSONArray("courses");
                            JSONArray courseCatJsonArray = dataJSON.getJSONArray("courses_categories");
                            JSONArray storiesJsonArray = dataJSON.getJSONArray("stories");
                            JSONArray examplesJsonArray = dataJSON.getJSONArray("examples");
                            JSONArray forumsJsonArray = dataJSON.getJSONArray("forums");

                            // Upsert by id: an existing row is updated and a new one created, so
                            // repeated records in one response end up as one row holding the last
                            // values.
                            for (int i = 0; i < instructorJsonArray.length(); i++) {
                                Instructor instructor = Instructor.parseJSON(instructorJsonArray.getJSONObject(i));
                                if (dbHelper.checkInstructor(instructor.id))
                                    dbHelper.updateInstructor(instructor);
                                else
                                    dbHelper.createInstructor(instructor);
                            }

                            for (int i = 0; i < coursesJsonArray.length(); i++) {
                                Course course = Course.parseJSON(coursesJsonArray.getJSONObject(i));
                                if (dbHelper.checkCourse(course.id))
                                    dbHelper.updateCourse(course);
                                else
                                    dbHelper.createCourse(course);
                            }

                            for (int i = 0; i < courseCatJsonArray.length(); i++) {
                                CoursesCategory coursesCategory = CoursesCategory.parseJSON(courseCatJsonArray.getJSONObject(i));
                                if (dbHelper.checkCoursesCategory(coursesCategory.id))
                                    dbHelper.updateCoursesCategory(coursesCategory);
                                else
                                    dbHelper.createCoursesCategory(coursesCategory);
                            }

                            for (int i = 0; i < storiesJsonArray.length(); i++) {
                                Story story = Story.parseJSON(storiesJsonArray.getJSONObject(i));
                                if (dbHelper.checkStory(story.id))
                                    dbHelper.updateStory(story);
                                else
                                    dbHelper.createStory(story);
                            }

                            for (int i = 0; i < examplesJsonArray.length(); i++) {
                                Example example = Example.parseJSON(examplesJsonArray.getJSONObject(i));
                                if (dbHelper.checkExample(example.id))
                                    dbHelper.updateExample(example);
                                else
                                    dbHelper.createExample(example);
                            }

                            for (int i = 0; i < forumsJsonArray.length(); i++) {
                                Forum forum = Forum.parseJSON(forumsJsonArray.getJSONObject(i));
                                if (dbHelper.checkForum(forum.id))
                                    dbHelper.updateForum(forum);
                                else
                                    dbHelper.createForum(forum);
                            }

                            // Deletion keeps a local row only when ",id," occurs in the server
                            // list, so the list must be wrapped in commas. For example ",3,7,"
                            // keeps 3 and 7 and deletes 5, while "3,7" would match neither end and
                            // delete both.
                            String instructorsIds = dataJSON.getString("instructors_ids");
                            for (Instructor instructor : dbHelper.getAllInstructors())
                                if (!instructorsIds.contains("," + instructor.id + ","))
                                    dbHelper.deleteInstructor(instructor.id);

                            String coursesIds = dataJSON.getString("courses_ids");
                            for (Course course : dbHelper.getAllCourses())
                                if (!coursesIds.contains("," + course.id + ","))
                                    dbHelper.deleteCourse(course.id);

                            String coursesCatsIds = dataJSON.getString("courses_categories_ids");
                            for (CoursesCategory category : dbHelper.getAllCoursesCategories())
                                if (!coursesCatsIds.contains("," + category.id + ","))
                                    dbHelper.deleteCoursesCategory(category.id);

                            String storiesIds = dataJSON.getString("stories_ids");
                            for (Story story : dbHelper.getAllStories())
                                if (!storiesIds.contains("," + story.id + ","))
                                    dbHelper.deleteStory(story.id);

                            String examplesIds = dataJSON.getString("examples_ids");
                            for (Example example : dbHelper.getAllExamples())
                                if (!examplesIds.contains("," + example.id + ","))
                                    dbHelper.deleteExample(example.id);

                            String forumsIds = dataJSON.getString("forums_ids");
                            for (Forum forum : dbHelper.getAllForums())
                                if (!forumsIds.contains("," + forum.id + ","))
                                    dbHelper.deleteForum(forum.id);

                            // Success is reported before the broadcast, so listeners can act
                            // first, and only after both upserts and deletions are done.
                            if (onResponseListener != null)
                                onResponseListener.onSuccess(responseCode, message, dataJSON, errorJSON);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent().setAction("obronix_data_refreshed"));
                        } catch (JSONException e) {
                            LogUtils.e(1, TAG, Log.getStackTraceString(e));
                        }
                    }
                });
            }

            @Override
            public void onError(int responseCode, String message, JSONObject dataJSON, JSONObject errorJSON) {
                try {
                    // Re-login is tried only for the exact "Invalid Session" message while the
                    // app-wide counter is below 3. The counter is shared by all three refresh
                    // methods and is not reset here, so after three such errors in total every
                    // later one is passed to the caller.
                    if (errorJSON.has("message") && errorJSON.getString("message").equals("Invalid Session") && MyApplication.INVALID_SESSION_ERRORS < 3) {
                        MyApplication.INVALID_SESSION_ERRORS++;
                        // After a successful login the whole refresh runs again with the same
                        // listener. The failed attempt's onError is not forwarded, and if the
                        // login itself fails the caller hears nothing.
                        MemberUtils.checkLogin(context, new APIManager.OnResponseListener() {
                            @Override
                            public void onComplete(int responseCode, String message, JSONObject dataJSON, JSONObject errorJSON) {

                            }

                            @Override
                            public void onSuccess(int responseCode, String message, JSONObject dataJSON, JSONObject errorJSON) {
                                refreshObroNixData(context, onResponseListener);
                            }

                            @Override
                            public void onError(int responseCode, String message, JSONObject dataJSON, JSONObject errorJSON) {

                            }

                            @Override
                            public void onFail(String failMessage) {

                            }
                        });
                    } else {
                        // Every other error is forwarded unchanged. A null errorJSON throws above
                        // and is only logged, so the caller is not told.
                        if (onResponseListener != null)
                            onResponseListener.onError(responseCode, message, dataJSON, errorJSON);
                    }
                } catch (Exception e) {
                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                }
            }

            // A transport failure is forwarded and the helper closed.
            @Override
            public void onFail(String failMessage) {
                if (onResponseListener != null)
                    onResponseListener.onFail(failMessage);

                dbHelper.closeDB();
            }
        });
    }

    /**
     * Same flow as refreshObroNixData, for products and product categories, with the same
     * comma-wrapped id rule for deletion.
     */
    public static void refreshProductsData(final Context context, final APIManager.OnResponseListener onResponseListener) {
        EndPoints endPoints = new EndPoints(context);
        APIManager apiManager = new APIManager(context);
        final DatabaseOpenHelper dbHelper = new DatabaseOpenHelper(context);
        apiManager.postRequest(endPoints.getProductsData(), new HashMap<String, String>() {
            {
                put("id", "" + MemberUtils.getId(context));
                // Sends the same member id and sync timestamp as refreshObroNixData, so both read
                // one shared "data_timestamp".
                put("timestamp", "" + (PreferencesManager.getLong(context, "data_timestamp", 0) - PreferencesManager.getInt(context, "time_difference", 0)));
            }
        }, new APIManager.OnResponseListener() {

            @Override
            public void onComplete(int responseCode, String message, final JSONObject dataJSON, JSONObject errorJSON) {
                if (onResponseListener != null)
                    onResponseListener.onComplete(responseCode, message, dataJSON, errorJSON);

                dbHelper.closeDB();
            }

            @Override
            public void onSuccess(final int responseCode, final String message, final JSONObject dataJSON, JSONObject errorJSON) {
                // As in refreshObroNixData, an empty body skips the sync and the caller's
                // onSuccess.
                if (dataJSON == null)
                    return;
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray productsJsonArray = dataJSON.getJSONArray("products");
                            JSONArray productsCategoriesJsonArray = dataJSON.getJSONArray("products_categories");

                            for (int i = 0; i < productsJsonArray.length(); i++) {
                                Product product = Product.parseJSON(productsJsonArray.getJSONObject(i));
                                if (dbHelper.checkProduct(product.id))
                                    dbHelper.updateProduct(product);
                                else
                                    dbHelper.createProduct(product);
                            }

                            for (int i = 0; i < productsCategoriesJsonArray.length(); i++) {
                                ProductsCategory productsCategory = ProductsCategory.parseJSON(productsCategoriesJsonArray.getJSONObject(i));
                                if (dbHelper.checkProductsCategory(productsCategory.id))
                                    dbHelper.updateProductsCategory(productsCategory);
                                else
                                    dbHelper.createProductsCategory(productsCategory);
                            }

                            // Product and category ids are pruned with the same comma-wrapped
                            // matching, for example ",12,40,".
                            String productsIds = dataJSON.getString("products_ids");
                            for (Product product : dbHelper.getAllProducts())
                                if (!productsIds.contains("," + product.id + ","))
                                    dbHelper.deleteProduct(product.id);

                            String productsCatsIds = dataJSON.getString("products_categories_ids");
                            for (ProductsCategory productsCategory : dbHelper.getAllProductsCategories())
                                if (!productsCatsIds.contains("," + productsCategory.id + ","))
                                    dbHelper.deleteProductsCategory(productsCategory.id);

                            if (onResponseListener != null)
                                onResponseListener.onSuccess(responseCode, message, dataJSON, errorJSON);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent().setAction("obronix_data_refreshed"));
                        } catch (JSONException e) {
                            LogUtils.e(1, TAG, Log.getStackTraceString(e));
                        }
                    }
                });
            }

            @Override
            public void onError(int responseCode, String message, JSONObject dataJSON, JSONObject errorJSON) {
                try {
                    // Shares the three-attempt session counter with the other refresh methods; on
                    // re-login success it restarts refreshProductsData.
                    if (errorJSON.has("message") && errorJSON.getString("message").equals("Invalid Session") && MyApplication.INVALID_SESSION_ERRORS < 3) {
                        MyApplication.INVALID_SESSION_ERRORS++;
                        MemberUtils.checkLogin(context, new APIManager.OnResponseListener() {
                            @Override
                            public void onComplete(int responseCode, String message, JSONObject dataJSON, JSONObject errorJSON) {

                            }

                            @Override
                            public void onSuccess(int responseCode, String message, JSONObject dataJSON, JSONObject errorJSON) {
                                refreshProductsData(context, onResponseListener);
                            }

                            @Override
                            public void onError(int responseCode, String message, JSONObject dataJSON, JSONObject errorJSON) {

                            }

                            @Override
                            public void onFail(String failMessage) {

                            }
                        });
                    } else {
                        if (onResponseListener != null)
                            onResponseListener.onError(responseCode, message, dataJSON, errorJSON);
                    }
                } catch (Exception e) {
                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                }
            }

            @Override
            public void onFail(String failMessage) {
                if (onResponseListener != null)
                    onResponseListener.onFail(failMessage);

                dbHelper.closeDB();
            }
        });
    }

    /**
     * Syncs the member's orders only, using the same upsert, prune and broadcast steps as the
     * other refresh methods.
     */
    public static void refreshOrders(final Context context, final APIManager.OnResponseListener onResponseListener) {
        EndPoints endPoints = new EndPoints(context);
        APIManager apiManager = new APIManager(context);
        final DatabaseOpenHelper dbHelper = new DatabaseOpenHelper(context);
        // The member id is passed both to build the endpoint and in the request body.
        apiManager.postRequest(endPoints.getOrders("" + MemberUtils.getId(context)), new HashMap<String, String>() {
            {
                put("id", "" + MemberUtils.getId(context));
                put("timestamp", "" + (PreferencesManager.getLong(context, "data_timestamp", 0) - PreferencesManager.getInt(context, "time_difference", 0)));
            }
        }, new APIManager.OnResponseListener() {

            @Override
            public void onComplete(int responseCode, String message, final JSONObject dataJSON, JSONObject errorJSON) {
                if (onResponseListener != null)
                    onResponseListener.onComplete(responseCode, message, dataJSON, errorJSON);

                dbHelper.closeDB();
            }

            @Override
            public void onSuccess(final int responseCode, final String message, final JSONObject dataJSON, JSONObject errorJSON) {
                if (dataJSON == null)
                    return;
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // "orders" and "orders_ids" are both required; a missing one throws,
                            // the error is logged and the caller gets no success.
                            JSONArray ordersJsonArray = dataJSON.getJSONArray("orders");

                            for (int i = 0; i < ordersJsonArray.length(); i++) {
                                Order order = Order.parseJSON(ordersJsonArray.getJSONObject(i));
                                if (dbHelper.checkOrder(order.id))
                                    dbHelper.updateOrder(order);
                                else
                                    dbHelper.createOrder(order);
                            }

                            // A local order survives only if ",id," appears in the server's
                            // comma-wrapped list.
                            String ordersIds = dataJSON.getString("orders_ids");
                            for (Order order : dbHelper.getAllOrders())
                                if (!ordersIds.contains("," + order.id + ","))
                                    dbHelper.deleteOrder(order.id);

                            if (onResponseListener != null)
                                onResponseListener.onSuccess(responseCode, message, dataJSON, errorJSON);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent().setAction("obronix_data_refreshed"));
                        } catch (JSONException e) {
                            LogUtils.e(1, TAG, Log.getStackTraceString(e));
                        }
                    }
                });
            }

            @Override
            public void onError(int responseCode, String message, JSONObject dataJSON, JSONObject errorJSON) {
                try {
                    // Shares the same session retry budget; after a successful re-login the order
                    // refresh restarts.
                    if (errorJSON.has("message") && errorJSON.getString("message").equals("Invalid Session") && MyApplication.INVALID_SESSION_ERRORS < 3) {
                        MyApplication.INVALID_SESSION_ERRORS++;
                        MemberUtils.checkLogin(context, new APIManager.OnResponseListener() {
                            @Override
                            public void onComplete(int responseCode, String message, JSONObject dataJSON, JSONObject errorJSON) {

                            }

                            @Override
                            public void onSuccess(int responseCode, String message, JSONObject dataJSON, JSONObject errorJSON) {
                                refreshOrders(context, onResponseListener);
                            }

                            @Override
                            public void onError(int responseCode, String message, JSONObject dataJSON, JSONObject errorJSON) {

                            }

                            @Override
                            public void onFail(String failMessage) {

                            }
                        });
                    } else {
                        if (onResponseListener != null)
                            onResponseListener.onError(responseCode, message, dataJSON, errorJSON);
                    }
                } catch (Exception e) {
                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                }
            }

            @Override
            public void onFail(String failMessage) {
                if (onResponseListener != null)
                    onResponseListener.onFail(failMessage);

                dbHelper.closeDB();
            }
        });
    }

    /**
     * Runs the three refreshes one after another rather than in parallel: the next starts from the
     * previous one's onComplete or onFail, so the chain continues past errors. The caller's
     * listener receives only the orders step's callbacks.
     */
    public static void refreshData(final Context context, final APIManager.OnResponseListener onResponseListener) {
        // Success flags for the data, products and orders steps in that order; they are per call,
        // so concurrent refreshData calls keep separate flags.
        final boolean[] isDataLoaded = {false, false, false};

        // Final listener, passed only to refreshOrders.
        final APIManager.OnResponseListener finalListener = new APIManager.OnResponseListener() {
            @Override
            public void onComplete(int responseCode, String message, JSONObject dataJSON, JSONObject errorJSON) {
                if (onResponseListener != null)
                    onResponseListener.onComplete(responseCode, message, dataJSON, errorJSON);
            }

            @Override
            public void onSuccess(int responseCode, String message, JSONObject dataJSON, JSONObject errorJSON) {
                // The sync time is saved only if the first two steps had already reported success
                // when orders succeed; otherwise the next request resends the older timestamp and
                // the server can return the missed changes again.
                isDataLoaded[2] = true;
                if (isDataLoaded[0] && isDataLoaded[1])
                    PreferencesManager.putLong(context, "data_timestamp", System.currentTimeMillis());
                if (onResponseListener != null)
                    onResponseListener.onSuccess(responseCode, message, dataJSON, errorJSON);
            }

            @Override
            public void onError(int responseCode, String message, JSONObject dataJSON, JSONObject errorJSON) {
                if (onResponseListener != null)
                    onResponseListener.onError(responseCode, message, dataJSON, errorJSON);
            }

            @Override
            public void onFail(String failMessage) {
                if (onResponseListener != null)
                    onResponseListener.onFail(failMessage);
            }
        };

        // Middle link: records product success and starts the orders refresh once the products
        // request completes or fails.
        final APIManager.OnResponseListener productsListener = new APIManager.OnResponseListener() {
            @Override
            public void onComplete(int responseCode, String message, JSONObject dataJSON, JSONObject errorJSON) {
                // Orders start as soon as the products request completes; the products flag is set
                // later from the background sync, so the two run concurrently.
                refreshOrders(context, finalListener);
            }

            @Override
            public void onSuccess(int responseCode, String message, JSONObject dataJSON, JSONObject errorJSON) {
                // Set from the background thread after the product tables have been written.
                isDataLoaded[1] = true;
            }

            @Override
            public void onError(int responseCode, String message, JSONObject dataJSON, JSONObject errorJSON) {

            }

            @Override
            public void onFail(String failMessage) {
                // A failed products request still lets the orders refresh run.
                refreshOrders(context, finalListener);
            }
        };

        // First link; its onSuccess only marks the flag, and errors are neither forwarded nor stop
        // the chain.
        refreshObroNixData(context, new APIManager.OnResponseListener() {
            @Override
            public void onComplete(int responseCode, String message, JSONObject dataJSON, JSONObject errorJSON) {
                refreshProductsData(context, productsListener);
            }

            @Override
            public void onSuccess(int responseCode, String message, JSONObject dataJSON, JSONObject errorJSON) {
                isDataLoaded[0] = true;
            }

            @Override
            public void onError(int responseCode, String message, JSONObject dataJSON, JSONObject errorJSON) {

            }

            @Override
            public void onFail(String failMessage) {
                // A transport failure in the first step still moves on to products.
                refreshProductsData(context, productsListener);
            }
        });
    }

    /**
     * Great-circle distance in kilometres by the haversine formula on a sphere of radius 6371 km,
     * with inputs in degrees.
     */
    public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
        int r = 6371;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);
        // a is the squared half-chord between the points; c below is the angle it spans in
        // radians, and d = r * c.
        double a = sindLat * sindLat + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sindLng * sindLng;
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = r * c;
        // Rounds to one decimal place: 12.34 km gives 123.4, which rounds to 123 and becomes 12.3.
        return Math.round(d * 10.0) / 10.0;
    }

    /**
     * The week is numbered from Saturday: 0 is Saturday and 5 is Thursday.
     */
    public static String getWeekdayName(Context context, int intDay) {
        switch (intDay) {
            case 0:
                return context.getString(R.string.saturday);
            case 1:
                return context.getString(R.string.sunday);
            case 2:
                return context.getString(R.string.monday);
            case 3:
                return context.getString(R.string.tuesday);
            case 4:
                return context.getString(R.string.wednesday);
            case 5:
                return context.getString(R.string.thursday);
            case 6:
            // 6 and any out-of-range value, negative ones included, fall through to Friday.
            default:
                return context.getString(R.string.friday);
        }
    }

    /**
     * timestamp is in seconds. The first range that fits picks the unit, and the floored count
     * replaces "#TIME#" in that unit's string.
     */
    public static String normalPastTime(Context context, double timestamp) {
        // Integer division drops the milliseconds before the value becomes a double, so now is
        // whole seconds.
        double now = (double) (System.currentTimeMillis() / 1000);

        double seconds = now - timestamp;
        double minutes = seconds / 60;
        double hours = seconds / 3600;
        double days = seconds / 86400;
        double weeks = seconds / 604800;
        double months = seconds / 2592000;
        double years = seconds / 31536000;

        // A future timestamp gives negative seconds and lands here, showing a negative count.
        if (seconds < 60) {
            return context.getString(R.string.seconds_ago).replace("#TIME#", "" + (int) (seconds));
        } else if (seconds < (60 * 60)) {
            return context.getString(R.string.minutes_ago).replace("#TIME#", "" + (int) (Math.floor(minutes)));
        } else if (seconds < (60 * 60 * 24)) {
            return context.getString(R.string.hours_ago).replace("#TIME#", "" + (int) (Math.floor(hours)));
        } else if (seconds < (60 * 60 * 24 * 7)) {
            return context.getString(R.string.days_ago).replace("#TIME#", "" + (int) (Math.floor(days)));
        } else if (seconds < (60 * 60 * 24 * 30)) {
            // Weeks cover 7 to 29 days; months then count 30-day blocks up to 365 days. For
            // example 5,000,000 seconds (about 57.9 days) shows 1 month.
            return context.getString(R.string.weeks_ago).replace("#TIME#", "" + (int) (Math.floor(weeks)));
        } else if (seconds < (60 * 60 * 24 * 365)) {
            return context.getString(R.string.months_ago).replace("#TIME#", "" + (int) (Math.floor(months)));
        } else {
            return context.getString(R.string.years_ago).replace("#TIME#", "" + (int) (Math.floor(years)));
        }
    }

    /**
     * Returns the time of day as a 12-hour "hh:mm a" string in the fa_IR locale.
     */
    public static String getShortTime(Context context, long timeStamp) {
        TimeZone timezone = TimeZone.getTimeZone("UTC");
        Date date = DateManager.getDateFromTimestamp(timezone, timeStamp);

        // today and dateBeforeWeek are computed but not part of the returned string.
        Calendar today = Calendar.getInstance(TimeZone.getDefault());
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 00);
        Date dateBeforeWeek = today.getTime();

        today.setTime(new Date());
        int daysToAdd = today.get(Calendar.DAY_OF_WEEK) - today.getFirstDayOfWeek();
        today.add(Calendar.DAY_OF_MONTH, -daysToAdd - 7);
        dateBeforeWeek = today.getTime();

        today.setTime(date);
        // Formats in the device's default time zone, since SimpleDateFormat is given no zone.
        return new SimpleDateFormat("hh:mm a", stringToLocale("fa_IR")).format(date);
    }

    /**
     * Builds the weekday name from the DateManager helper and puts it before the
     * ShamsiDate.getShamsidate text for the fa_IR locale, with one space between.
     */
    public static String getShortDate(long timeStamp) {
        TimeZone timezone = TimeZone.getTimeZone("UTC");
        Date date = DateManager.getDateFromTimestamp(timezone, timeStamp);
        // The weekday is read back from Date.toString(), so the helper receives the English
        // default format.
        String weekDay = DateManager.getWeekDayPersianName(date.toString());

        return weekDay + " " + ShamsiDate.getShamsidate(CustomFunctions.stringToLocale("fa_IR"), date);
    }

    /**
     * Inverse of stringToLocale: for example language "fa" and country "IR" give "fa_IR".
     */
    public static String localeToString(Locale locale) {
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    /**
     * Splits on underscores and keeps at most the first two parts: "fa_IR" gives language fa and
     * country IR, "fa" gives no country, and a variant part is dropped.
     */
    public static Locale stringToLocale(String text) {
        StringTokenizer tokenizer = new StringTokenizer(text, "_");

        String language = "";
        if (tokenizer.hasMoreTokens())
            language = (String) tokenizer.nextElement();

        String country = "";
        if (tokenizer.hasMoreTokens())
            country = (String) tokenizer.nextElement();

        return new Locale(language, country);
    }

    /**
     * Drops the ".0" of whole numbers: 3.0 gives "3" and 3.5 gives "3.5". Whole values are cast to
     * int before printing.
     */
    public static String getShortNumber(double number) {
        if (Math.floor(number) == number)
            return (int) number + "";
        else return number + "";
    }

    /**
     * Splits on runs of whitespace. A text of wordsCount words or fewer comes back unchanged
     * without moreText; a longer one keeps its first wordsCount words joined by single spaces,
     * then moreText.
     */
    public static String getSummary(String text, int wordsCount, String moreText) {
        String result;
        String[] words = text.split("\\s+");
        // For example "one two  three" with wordsCount 2 and "..." gives "one two...".
        if (words.length <= wordsCount)
            return text;
        else {
            result = "";
            for (int i = 0; i < Math.min(wordsCount, words.length); i++)
                if (i == 0)
                    result = words[i];
                else
                    result += " " + words[i];
        }
        return result + moreText;
    }

    /**
     * Adapter for a simple dialog list. Each row uses the platform's select_dialog_item layout
     * with a 50 dp height, the medium font size and the regular font.
     */
    public static ListAdapter alertDialogAdapter(final Context context, String[] items) {
        return new ArrayAdapter<CharSequence>(context,
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView tv = view.findViewById(android.R.id.text1);
                // getDimension returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid
                // scaling it a second time.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_medium));
                tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        OtherUtils.getPxFromDp(getContext(), 50)));

                WidgetManager.setTextViewFont(context, context.getString(R.string.font_regular), tv);

                return view;
            }
        };
    }

    /**
     * Pairs each item with an icon by position. When icons is shorter, the last icon repeats:
     * three items with icons [a, b] get a, b, b. An empty icons array with any items throws
     * ArrayIndexOutOfBoundsException.
     */
    public static ListAdapter alertDialogAdapterWithIcons(Context context, String[] items, int[] icons, int tintColor) {
        List<alertDialogAdapterWithIconsAdapter.Model> models = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            alertDialogAdapterWithIconsAdapter.Model model = new alertDialogAdapterWithIconsAdapter.Model();
            model.text = items[i];
            model.icon = icons.length > i ? icons[i] : icons[icons.length - 1];
            models.add(model);
        }
        return new alertDialogAdapterWithIconsAdapter(context, models, tintColor);
    }

    /**
     * A tint of 1 means "no tint" to the adapter, so rows keep their layout's colors.
     */
    public static ListAdapter alertDialogAdapterWithIcons(Context context, String[] items, int[] icons) {
        return alertDialogAdapterWithIcons(context, items, icons, 1);
    }

    /**
     * Returns true unconditionally, so every dialog and snackbar styled here is laid out right to
     * left.
     */
    public static boolean isRTL() {
        return true;
    }

    /**
     * Shows one text and one icon per row from the item_with_icon layout, optionally tinting both.
     */
    public static class alertDialogAdapterWithIconsAdapter extends ArrayAdapter<alertDialogAdapterWithIconsAdapter.Model> {
        /**
         * Row data; icon is a drawable resource id passed straight to setImageResource.
         */
        public static class Model {
            public String text = "";
            public int icon = -1;
        }

        /**
         * 1 is the "no tint" marker checked in getView; any other int is used as a color.
         */
        private int tintColor = 1;

        /**
         * Caches the row's two views in the row's tag so recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView textView;
            ImageView iconImage;
        }

        public alertDialogAdapterWithIconsAdapter(Context context, List<Model> items) {
            super(context, R.layout.item_with_icon, items);
        }

        public alertDialogAdapterWithIconsAdapter(Context context, List<Model> items, int tintColor) {
            super(context, R.layout.item_with_icon, items);
            this.tintColor = tintColor;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            Model model = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            ViewHolder viewHolder;
            LayoutInflater inflater = LayoutInflater.from(getContext());

            // A new row is inflated without a parent and gets its holder; a recycled row reuses
            // the holder stored in its tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_with_icon, null);
                viewHolder.textView = convertView.findViewById(R.id.text);
                viewHolder.iconImage = convertView.findViewById(R.id.icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.textView.setText(model.text);
            viewHolder.iconImage.setImageResource(model.icon);
            // Text color and icon filter change only when a tint is set; rows keep the layout's
            // colors otherwise.
            if (tintColor != 1) {
                viewHolder.textView.setTextColor(tintColor);
                viewHolder.iconImage.setColorFilter(tintColor);
            }

            return convertView;
        }

        public interface Listener {
            void onLongClick(int position);
        }
    }
}
