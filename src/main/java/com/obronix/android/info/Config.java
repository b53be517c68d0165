/*
 * Seeds default preferences, prepares the app's external-files directories, and fetches two sets
 * of server options whose fields it copies into preferences for the rest of the app to read. All
 * the work happens in the constructor. It sets the paths, reseeds defaults when the stored config
 * version is older than CONFIG_VERSION, then builds an EndPoints for URLs and an APIManager to
 * send requests. The first request is a GET; its result is passed on to the caller's listener
 * after its fields are saved. The second is a POST whose result only updates the clock offset and
 * slides and is never reported. ROOT_URI and TEMP_URI are static state shared through doInitPath.
 */
package com.obronix.android.info;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.obronix.android.MyApplication;
import com.obronix.android.utils.APIManager;
import com.obronix.android.utils.LogUtils;
import com.obronix.android.utils.MemberUtils;
import com.obronix.android.utils.PreferencesManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Holds app-wide constants. Constructing it sets up the storage paths, seeds the default
 * preferences, and starts the options and ObroNix options requests.
 */
public class Config {

    private static final String TAG = Config.class.getCanonicalName();

    /** * CONFIGURATIONS ***/
    public static final int DATABASE_VERSION = 19;
    public static final int DEBUG_LEVEL = 7;
    public static final boolean DEBUG = true;

    public static final String BASE_NAME = "ObroNix";
    public static final String PACKAGE_NAME = "android";
    public static final String SECRET = "YOUR_SECRET";
    /**
     * Resolves to "obronix.sqlite".
     */
    public static final String DATABASE_NAME = (BASE_NAME.toLowerCase() + ".sqlite");


    /*** APADANA CONFIGURATIONS ***/
    public static final boolean APADANA_IS_LOCAL = false;
    /**
     * EndPoints appends this to the API sub-URL as "/v" plus the number, so 1 with the default
     * sub-URL gives a path ending in /api/v1.
     */
    public static final int APADANA_API_VERSION = 1;
    /**
     * The constructor stores this under APADANA_KEY_APADANA_HOME_URL when it reseeds, and
     * EndPoints falls back to it when nothing is stored.
     */
    public static final String APADANA_DEFAULT_HOME_URL = "https://site.example";
    public static final String APADANA_DEFAULT_PROFILE_IMAGES_SUBURL = "contents/uploads/profile_images";
    public static final String APADANA_DEFAULT_SYSTEM_SUBURL = "apadana";
    public static final String APADANA_DEFAULT_API_SUBURL = "api";
    public static final String APADANA_LOCAL_HOME_URL = "http://192.168.1.102";

    public static final String APADANA_DEFAULT_COUNTRIES = "[]";
    public static final String APADANA_DEFAULT_PACKAGES = "[]";
    public static final int APADANA_DEFAULT_PROFILE_IMAGE_MAX_FILE_SIZE = 200;
    public static final String APADANA_DEFAULT_LANGUAGE = "fa_IR";
    public static final String APADANA_DEFAULT_RECOVERY_TYPE = "email";
    public static final String APADANA_DEFAULT_TIMEZONE = "Asia/Tehran";

    public static final String APADANA_KEY_REST_API = "YOUR_REST_API_KEY";
    /**
     * These four keys hold the URL parts seeded by the constructor and read back by EndPoints to
     * build every server URL.
     */
    public static final String APADANA_KEY_APADANA_HOME_URL = "apadana_home_url";
    public static final String APADANA_KEY_APADANA_SYSTEM_SUBURL = "apadana_system_suburl";
    public static final String APADANA_KEY_APADANA_API_SUBURL = "apadana_api_suburl";
    public static final String APADANA_KEY_APADANA_PROFILE_IMAGES_SUBURL = "apadana_profile_images_suburl";

    /**
     * Each key here is both the preference name and, with its "apadana_" prefix removed, the field
     * read from the options response. For example, apadana_timezone is filled from the response
     * field timezone.
     */
    public static final String APADANA_KEY_TIMEZONE = "apadana_timezone";
    public static final String APADANA_KEY_LANGUAGE = "apadana_language";
    public static final String APADANA_KEY_RECOVERY_TYPE = "apadana_recovery_type";
    public static final String APADANA_KEY_VERSION_CHECK = "apadana_version_check";
    public static final String APADANA_KEY_LAST_VERSION = "apadana_last_version";
    public static final String APADANA_KEY_MINIMUM_VERSION = "apadana_minimum_version";
    public static final String APADANA_KEY_DOWNLOAD_LINK = "apadana_download_link";
    public static final String APADANA_KEY_UPDATE_DETAILS = "apadana_update_details";
    public static final String APADANA_KEY_PACKAGES = "apadana_packages";
    public static final String APADANA_KEY_MAINTENANCE_MODE = "apadana_maintenance_mode";
    public static final String APADANA_KEY_MAINTENANCE_TIME = "apadana_maintenance_time";
    /**
     * After the prefix is stripped this reads the response field "payment_countries", not
     * "countries".
     */
    public static final String APADANA_KEY_COUNTRIES = "apadana_payment_countries";
    public static final String APADANA_KEY_PROFILE_IMAGE_MAX_FILE_SIZE = "apadana_profile_image_max_file_size";

    public static final String APADANA_INTENT_NEW_MESSAGE = "apadana_new_message";


    /*** OBRONIX ***/
    public static final String OBRONIX_INTENT_SMS_RETREIVED = "obronix_sms_retreived";
    public static final String OBRONIX_INTENT_DATA_REFRESHED = "obronix_data_refreshed";

    /**
     * Stored under this prefixed key and filled from the response field "slides" once "obronix_"
     * is removed.
     */
    public static final String OBRONIX_KEY_SLIDES = "obronix_slides";

    /**
     * Null until doInitPath succeeds. Both paths end with "/" so file names can be appended
     * directly.
     */
    public static String ROOT_URI = null; /* absolute application local external files data uri */
    public static String TEMP_URI = null; /* temp dir used to store temp files root URI */

    /*** OPTIONS ***/
    public static final String DEFAULT_WEBSITE_URL = "https://site.example";
    public static final String DEFAULT_EMAIL_ADDRESS = "info@site.example";
    public static final String DEFAULT_PHONE_NUMBER = "";
    public static final String DEFAULT_SMS_NUMBER = "";
    public static final String DEFAULT_INSTAGRAM_USERNAME = "example_user";
    public static final String DEFAULT_FACEBOOK_URL = "";
    public static final String DEFAULT_TWITTER_URL = "";
    public static final String DEFAULT_TELEGRAM_URL = "http://t.me/example_channel";
    public static String OBRONIX_DEFAULT_SLIDES = "[]";

    /**
     * Unprefixed option keys. A reseed overwrites them with the DEFAULT_ values above, and
     * EndPoints falls back to those same defaults when a key is missing.
     */
    public static final String APADANA_KEY_EMAIL = "email";
    public static final String APADANA_KEY_PHONE_NUMBER = "phone_number";
    public static final String APADANA_KEY_WEBSITE_URL = "website_url";
    public static final String APADANA_KEY_INSTAGRAM_USER = "instagram_user";
    public static final String APADANA_KEY_SMS_NUMBER = "sms_number";
    public static final String APADANA_KEY_FACEBOOK_URL = "facebook_url";
    public static final String APADANA_KEY_TWITTER_URL = "twitter_url";
    public static final String APADANA_KEY_TELEGRAM_URL = "telegram_url";

    public static final int KEY_NOTIFICATION_PUSH = 0x2711;
    public static final int APADANA_FLAG_PUSH_NOTIFICATION = 1000;
    public static final int APADANA_FLAG_PUSH_ORDER = 1001;
    public static final int APADANA_FLAG_PUSH_MESSAGE = 1002;

    /**
     * Created in the constructor and used only there, to build and send the two option requests.
     */
    private EndPoints mEndPoints;
    private APIManager mAPIManager;

    /* initialize environment */
    public static void doInitPath(Context context) {
        // ROOT_URI comes from the external files dir plus a slash, and TEMP_URI is its temp
        // subdirectory; mkdirs results are not checked. If the external dir is null, the exception
        // is logged and both fields keep their earlier values.
        try {
            ROOT_URI = context.getExternalFilesDir(null).getAbsolutePath() + "/";
            TEMP_URI = ROOT_URI + "temp" + "/";

            String directories[] = new String[]{ROOT_URI, TEMP_URI};
            for (String directory : directories) {
                File dir = new File(directory);
                dir.mkdirs();
            }

        } catch (Exception e) {
            LogUtils.e(1, TAG, Log.getStackTraceString(e));
        }

    }

    /**
     * Compared with the stored config_version, which reads as 0 when absent. With 10 here, a
     * stored 9 triggers a reseed that overwrites the seeded keys and resets data_timestamp, while
     * a stored 10 does not.
     */
    private static final int CONFIG_VERSION = 10;

    /**
     * Runs all setup synchronously and returns before either request answers. onResponseListener
     * may be null, in which case the options result is saved but not reported.
     */
    public Config(final Context context, final APIManager.OnResponseListener onResponseListener) {
        Config.doInitPath(context); /// first
        if (CONFIG_VERSION > PreferencesManager.getInt(context, "config_version", 0)) {
            PreferencesManager.putString(context, APADANA_KEY_WEBSITE_URL, DEFAULT_WEBSITE_URL);
            PreferencesManager.putString(context, APADANA_KEY_EMAIL, DEFAULT_EMAIL_ADDRESS);
            PreferencesManager.putString(context, APADANA_KEY_PHONE_NUMBER, DEFAULT_PHONE_NUMBER);
            PreferencesManager.putString(context, APADANA_KEY_SMS_NUMBER, DEFAULT_SMS_NUMBER);
            PreferencesManager.putString(context, APADANA_KEY_INSTAGRAM_USER, DEFAULT_INSTAGRAM_USERNAME);
            PreferencesManager.putString(context, APADANA_KEY_FACEBOOK_URL, DEFAULT_FACEBOOK_URL);
            PreferencesManager.putString(context, APADANA_KEY_TWITTER_URL, DEFAULT_TWITTER_URL);
            PreferencesManager.putString(context, APADANA_KEY_TELEGRAM_URL, DEFAULT_TELEGRAM_URL);

            PreferencesManager.putString(context, APADANA_KEY_APADANA_HOME_URL, APADANA_DEFAULT_HOME_URL);
            PreferencesManager.putString(context, APADANA_KEY_APADANA_SYSTEM_SUBURL, APADANA_DEFAULT_SYSTEM_SUBURL);
            PreferencesManager.putString(context, APADANA_KEY_APADANA_PROFILE_IMAGES_SUBURL, APADANA_DEFAULT_PROFILE_IMAGES_SUBURL);
            PreferencesManager.putString(context, APADANA_KEY_APADANA_API_SUBURL, APADANA_DEFAULT_API_SUBURL);

            PreferencesManager.putInt(context, "config_version", CONFIG_VERSION);
            // Resetting to 0 makes the next ObroNix options POST send 0 minus any stored time
            // difference as its timestamp.
            PreferencesManager.putLong(context, "data_timestamp", 0);
        }

        // URLs are built after seeding, so after a reseed they use the freshly stored home URL and
        // sub-URLs.
        mEndPoints = new EndPoints(context);
        mAPIManager = new APIManager(context);

        // These device values travel as query parameters of the options URL.
        final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String deviceOS = Build.VERSION.RELEASE;
        final int versionCode;
        final String versionName;

        // If the package lookup fails, 0 and an empty string are sent as the version code and
        // name.
        int vCode = 0;
        String vName = "";
        try {
            vCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            vName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(1, TAG, Log.getStackTraceString(e));
        }
        versionCode = vCode;
        versionName = vName;

        // Requests tagged "config" are cancelled before the new request is queued under that same
        // tag.
        if (MyApplication.getInstance() != null)
            MyApplication.getInstance().cancelPendingRequests("config");

        // The member id is joined with "" to pass it as text.
        mAPIManager.getRequest(
                mEndPoints.getOptions(MemberUtils.getId(context) + "", PACKAGE_NAME, deviceId, versionCode + "",
                        versionName, deviceOS),
                new APIManager.OnResponseListener() {
                    @Override
                    public void onComplete(int statusCode, String message, JSONObject data, JSONObject errors) {
                        // onComplete is relayed unchanged, whether or not onSuccess later reports
                        // a save failure.
                        if (onResponseListener != null) onResponseListener.onComplete(statusCode, message, data, errors);
                    }

                    @Override
                    public void onSuccess(int statusCode, String message, JSONObject data, JSONObject errors) {
                        // Fields are saved one at a time. If any read or parse throws, the fields
                        // before it stay saved, the later ones keep their old values, and the
                        // caller hears onFail instead of onSuccess.
                        try {
                            PreferencesManager.putString(context, APADANA_KEY_TIMEZONE,
                                    data.getString(Config.APADANA_KEY_TIMEZONE.replace("apadana_", "")));
                            PreferencesManager.putString(context, APADANA_KEY_LANGUAGE,
                                    data.getString(Config.APADANA_KEY_LANGUAGE.replace("apadana_", "")));
                            PreferencesManager.putString(context, APADANA_KEY_RECOVERY_TYPE,
                                    data.getString(Config.APADANA_KEY_RECOVERY_TYPE.replace("apadana_", "")));
                            // Prefixing "0" turns an empty field into 0 and leaves digits
                            // unchanged, so "200" parses as 0200 = 200. A field like "-5" becomes
                            // "0-5" and throws, which lands in the catch.
                            PreferencesManager.putInt(context, APADANA_KEY_PROFILE_IMAGE_MAX_FILE_SIZE,
                                    Integer.parseInt("0" + data.getString(
                                            Config.APADANA_KEY_PROFILE_IMAGE_MAX_FILE_SIZE.replace("apadana_", ""))));

                            // Only the exact string "true" stores true; "True" or "1" store false.
                            PreferencesManager.putBoolean(context, APADANA_KEY_VERSION_CHECK, data
                                    .getString(Config.APADANA_KEY_VERSION_CHECK.replace("apadana_", "")).equals("true"));
                            PreferencesManager.putInt(context, APADANA_KEY_LAST_VERSION, Integer
                                    .parseInt("0" + data.getString(Config.APADANA_KEY_LAST_VERSION.replace("apadana_", ""))));
                            PreferencesManager.putInt(context, APADANA_KEY_MINIMUM_VERSION, Integer.parseInt("0"
                                    + data.getString(Config.APADANA_KEY_MINIMUM_VERSION.replace("apadana_", ""))));
                            PreferencesManager.putString(context, APADANA_KEY_DOWNLOAD_LINK,
                                    data.getString(Config.APADANA_KEY_DOWNLOAD_LINK.replace("apadana_", "")));
                            PreferencesManager.putString(context, APADANA_KEY_UPDATE_DETAILS,
                                    data.getString(Config.APADANA_KEY_UPDATE_DETAILS.replace("apadana_", "")));

                            // org.json's getBoolean accepts a JSON boolean or the strings
                            // "true"/"false"; any other value throws into the catch.
                            PreferencesManager.putBoolean(context, APADANA_KEY_MAINTENANCE_MODE, data.
                                    getBoolean(Config.APADANA_KEY_MAINTENANCE_MODE.replace("apadana_", "")));
                            // The long is turned back into text behind "0" and parsed again, so
                            // 1500 becomes "01500" and stores 1500.
                            PreferencesManager.putLong(context, APADANA_KEY_MAINTENANCE_TIME,
                                    Long.parseLong("0" + data.getLong(Config.APADANA_KEY_MAINTENANCE_TIME.replace("apadana_", ""))));

                            PreferencesManager.putString(context, APADANA_KEY_PACKAGES,
                                    data.getString(Config.APADANA_KEY_PACKAGES.replace("apadana_", "")));
                            PreferencesManager.putString(context, APADANA_KEY_COUNTRIES,
                                    data.getString(Config.APADANA_KEY_COUNTRIES.replace("apadana_", "")));

                            // The caller's onSuccess runs only after every field is saved, so it
                            // can read all of them from preferences.
                            if (onResponseListener != null) onResponseListener.onSuccess(statusCode, message, data, errors);
                        } catch (Exception e) {
                            LogUtils.e(1, TAG, Log.getStackTraceString(e));
                            if (onResponseListener != null) onResponseListener.onFail(e.getMessage());
                        }


                    }

                    @Override
                    public void onError(int statusCode, String message, JSONObject data, JSONObject errors) {
                        if (onResponseListener != null) onResponseListener.onError(statusCode, message, data, errors);
                    }

                    @Override
                    public void onFail(String message) {
                        if (onResponseListener != null) onResponseListener.onFail(message);
                    }
                }, "config");

        // Seconds since the epoch, taken before sending, so network delay is folded into the
        // stored offset.
        final int localTime = (int) (System.currentTimeMillis() / 1000);


        // The timestamp uses the time_difference saved by an earlier response, because this
        // request's own response has not arrived yet. For example, data_timestamp 5000 with
        // time_difference 30 sends "4970".
        mAPIManager.postRequest(mEndPoints.getObroNixOptions(), new HashMap<String, String>() {{
            put("timestamp",
                    PreferencesManager.getLong(context, "data_timestamp", 0) - PreferencesManager.getInt(context, "time_difference", 0) + "");
        }}, new APIManager.OnResponseListener() {
            // This request's other outcomes are ignored and nothing reaches the caller's listener;
            // the offset and slides keep their previous values.
            @Override
            public void onComplete(int statusCode, String message, JSONObject data, JSONObject errors) {
            }

            @Override
            public void onSuccess(int statusCode, String message, JSONObject data, JSONObject errors) {
                try {
                    // Positive when the device clock is ahead of the server: local 1000 and server
                    // 990 store 10.
                    PreferencesManager.putInt(context, "time_difference", (localTime - data.getInt("time")));
                    Log.e(TAG, "difference of local time: " + localTime + " and server time: "
                            + data.getInt("time") +
                            " is: " + PreferencesManager.getInt(context, "time_difference", 0));

                    // A missing "slides" field throws after the offset has already been saved, so
                    // only the slides keep their old value.
                    PreferencesManager.putString(context, OBRONIX_KEY_SLIDES, data.getJSONArray(Config.OBRONIX_KEY_SLIDES.replace("obronix_", "")).toString());
                } catch (Exception e) {
                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                }
            }

            @Override
            public void onError(int statusCode, String message, JSONObject data, JSONObject errors) {

            }

            @Override
            public void onFail(String message) {

            }
        });

    }
}
