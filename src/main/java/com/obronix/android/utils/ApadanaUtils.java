/*
 * Builds a country, province, city and neighborhood tree once from a JSON string kept in
 * preferences, caches it in a static list, and serves exact-slug lookups and substring searches at
 * each level. Each lookup level calls the level above it, so every query walks down from the
 * cached countries and returns the cached model objects themselves. A second routine reads
 * maintenance and version values from preferences and may show a dialog: a blocking maintenance
 * notice, a forced update, or an optional update with a skip choice. For links ending in ".apk",
 * that routine downloads the file in the app and opens the package installer.
 */
package com.obronix.android.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obronix.android.R;
import com.obronix.android.info.Config;
import com.obronix.android.model.apadana.City;
import com.obronix.android.model.apadana.Country;
import com.obronix.android.model.apadana.Neighborhood;
import com.obronix.android.model.apadana.Province;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApadanaUtils {
    private final static String TAG = ApadanaUtils.class.getCanonicalName();

    /**
     * Filled on the first getCountries call and returned as is from then on, so callers share and
     * can change the cached objects. An empty or partly parsed result is also kept for the life of
     * the process.
     */
    private static ArrayList<Country> countries;

    /**
     * Parses nested arrays in which every object needs "id", "slug" and "name", and every non-leaf
     * object also needs its child array. A missing key throws JSONException, which ends all
     * parsing. Each child gets the slugs of its ancestors copied into it, so a neighborhood knows
     * its country, province and city without a back-reference.
     */
    public static ArrayList<Country> getCountries(Context context) {
        if (countries != null)
            return countries;
        // Assigned before parsing so that a later call returns this list even if parsing fails
        // below.
        countries = new ArrayList<>();
        JSONArray countriesJsonArray, provincesJsonArray, citiesJsonArray, neighborhoodsJsonArray;
        JSONObject countryJsonObject, provinceJsonObject, cityJsonObject, neighborhoodJsonObject;
        try {
            // With the default "[]", the loop never runs and an empty list is cached.
            countriesJsonArray = new JSONArray(PreferencesManager.getString(context, "apadana_payment_countries", "[]"));
            for (int i = 0; i < countriesJsonArray.length(); i++) {
                countryJsonObject = countriesJsonArray.getJSONObject(i);
                Country country = new Country();
                country.id = countryJsonObject.getInt("id");
                country.slug = countryJsonObject.getString("slug");
                country.name = countryJsonObject.getString("name");
                country.provinces = new ArrayList<>();
                provincesJsonArray = countryJsonObject.getJSONArray("provinces");
                for (int j = 0; j < provincesJsonArray.length(); j++) {
                    provinceJsonObject = provincesJsonArray.getJSONObject(j);
                    Province province = new Province();
                    province.id = provinceJsonObject.getInt("id");
                    province.slug = provinceJsonObject.getString("slug");
                    province.name = provinceJsonObject.getString("name");
                    province.country = country.slug;
                    province.cities = new ArrayList<>();
                    citiesJsonArray = provinceJsonObject.getJSONArray("cities");
                    for (int k = 0; k < citiesJsonArray.length(); k++) {
                        cityJsonObject = citiesJsonArray.getJSONObject(k);
                        City city = new City();
                        city.id = cityJsonObject.getInt("id");
                        city.slug = cityJsonObject.getString("slug");
                        city.name = cityJsonObject.getString("name");
                        city.country = country.slug;
                        city.province = province.slug;
                        city.neighborhoods = new ArrayList<>();
                        neighborhoodsJsonArray = cityJsonObject.getJSONArray("neighborhoods");
                        for (int l = 0; l < neighborhoodsJsonArray.length(); l++) {
                            neighborhoodJsonObject = neighborhoodsJsonArray.getJSONObject(l);
                            Neighborhood neighborhood = new Neighborhood();
                            neighborhood.id = neighborhoodJsonObject.getInt("id");
                            neighborhood.slug = neighborhoodJsonObject.getString("slug");
                            neighborhood.name = neighborhoodJsonObject.getString("name");
                            neighborhood.country = country.slug;
                            neighborhood.province = province.slug;
                            neighborhood.city = city.slug;
                            city.neighborhoods.add(neighborhood);
                        }
                        province.cities.add(city);
                    }
                    country.provinces.add(province);
                }
                // A country is added only after all its descendants parsed. A failure inside it
                // drops that country but keeps the countries added before it.
                countries.add(country);
            }
        } catch (JSONException e) {
            // After an exception, the partial list is still returned and stays cached.
            LogUtils.e(1, TAG, Log.getStackTraceString(e));
        }
        return countries;
    }

    /**
     * Linear scan for an exact, case-sensitive slug match that returns the first hit. A null or
     * unknown slug gives null.
     */
    public static Country getCountry(Context context, String countrySlug) {
        ArrayList<Country> countries = getCountries(context);
        for (Country country : countries)
            if (country.slug.equals(countrySlug))
                return country;
        return null;
    }

    /**
     * An empty countrySlug searches every country, and a non-empty one searches only that country.
     * countrySlug must not be null, because isEmpty() is called on it. A null query keeps every
     * province; otherwise a province matches when its slug or name contains the query,
     * case-sensitively. For example, "te" matches a slug "tehran".
     */
    public static ArrayList<Province> getProvinces(Context context, String countrySlug, String query) {
        ArrayList<Country> countries = new ArrayList<>();
        ArrayList<Province> iterateProvinces = new ArrayList<>(), results = new ArrayList<>();
        // An unknown slug adds a null entry here, and the null check below skips it, so the result
        // is empty.
        if (!countrySlug.isEmpty())
            countries.add(getCountry(context, countrySlug));
        else
            countries = getCountries(context);
        for (Country country : countries)
            if (country != null)
                iterateProvinces.addAll(country.provinces);
        for (Province province : iterateProvinces)
            if (query == null || province.slug.contains(query) || province.name.contains(query)) {
                // Writes the province's country and slug into each of its cities. These are the
                // cached City objects, so the change is visible to every later lookup.
                for (int i = 0; i < province.cities.size(); i++) {
                    province.cities.get(i).country = province.country;
                    province.cities.get(i).province = province.slug;
                }
                results.add(province);
            }
        return results;
    }

    /**
     * Uses provinceSlug both as the search query and as the exact key. The substring search
     * narrows the list first, and equals then picks the exact slug. A null provinceSlug searches
     * all provinces and then matches nothing, giving null.
     */
    public static Province getProvince(Context context, String countrySlug, String provinceSlug) {
        ArrayList<Province> provinces = getProvinces(context, countrySlug, provinceSlug);
        for (Province province : provinces)
            if (province.slug.equals(provinceSlug))
                return province;
        return null;
    }

    /**
     * A non-empty provinceSlug limits the search to that province's cities. An empty one gathers
     * cities from every province in scope, which covers all countries if countrySlug is empty too.
     * An unknown province gives an empty result. The query filter works as in getProvinces.
     */
    public static ArrayList<City> getCities(Context context, String countrySlug, String provinceSlug, String query) {
        ArrayList<City> iterateCities = new ArrayList<>(), results = new ArrayList<>();
        if (!provinceSlug.isEmpty()) {
            Province province = getProvince(context, countrySlug, provinceSlug);
            if (province != null)
                iterateCities = province.cities;
        } else
            for (Province province : getProvinces(context, countrySlug, null))
                iterateCities.addAll(province.cities);
        for (City city : iterateCities)
            if (query == null || city.slug.contains(query) || city.name.contains(query)) {
                // Copies the city's country, province and slug into each of its cached
                // neighborhoods before returning the city.
                for (int i = 0; i < city.neighborhoods.size(); i++) {
                    city.neighborhoods.get(i).country = city.country;
                    city.neighborhoods.get(i).province = city.province;
                    city.neighborhoods.get(i).city = city.slug;
                }
                results.add(city);
            }
        return results;
    }

    /**
     * An exact slug match within the scope set by countrySlug and provinceSlug. If provinceSlug is
     * empty and two provinces hold the same city slug, the first in tree order wins.
     */
    public static City getCity(Context context, String countrySlug, String provinceSlug, String citySlug) {
        ArrayList<City> cities = getCities(context, countrySlug, provinceSlug, null);
        for (City city : cities)
            if (city.slug.equals(citySlug))
                return city;
        return null;
    }

    /**
     * Same scoping rules as getCities, one level down. An empty citySlug collects neighborhoods
     * from every city in scope, and a null query keeps them all.
     */
    public static ArrayList<Neighborhood> getNeighborhoods(Context context, String countrySlug, String provinceSlug, String citySlug, String query) {
        ArrayList<Neighborhood> iterateNeighborhoods = new ArrayList<>(), results = new ArrayList<>();
        if (!citySlug.isEmpty()) {
            City city = getCity(context, countrySlug, provinceSlug, citySlug);
            if (city != null)
                iterateNeighborhoods = city.neighborhoods;
        } else
            for (City city : getCities(context, countrySlug, provinceSlug, null))
                iterateNeighborhoods.addAll(city.neighborhoods);
        for (Neighborhood neighborhood : iterateNeighborhoods)
            if (query == null || neighborhood.slug.contains(query) || neighborhood.name.contains(query))
                results.add(neighborhood);
        return results;
    }

    /**
     * Returns the first neighborhood in scope whose slug equals neighborhoodSlug, or null if none
     * does.
     */
    public static Neighborhood getNeighborhood(Context context, String countrySlug, String provinceSlug, String citySlug, String neighborhoodSlug) {
        ArrayList<Neighborhood> neighborhoods = getNeighborhoods(context, countrySlug, provinceSlug, citySlug, null);
        for (Neighborhood neighborhood : neighborhoods)
            if (neighborhood.slug.equals(neighborhoodSlug))
                return neighborhood;
        return null;
    }

    /**
     * Checks maintenance first and only looks at versions when maintenance is off or already over.
     * At most one dialog is shown per call.
     */
    public static void checkVersionAndMaintenance(AppCompatActivity activity) {
        String maintenance_remaining_time = "";
        // The stored maintenance time and the "time_difference" offset are added in seconds,
        // converted to milliseconds, then compared with the clock and turned back into whole
        // seconds left. With both defaults at 0, remaining_seconds is negative and maintenance is
        // skipped.
        long maintenance_time = (PreferencesManager.getLong(activity, "apadana_maintenance_time", 0) + PreferencesManager.getInt(activity, "time_difference", 0)) * 1000,
                remaining_seconds = (maintenance_time - System.currentTimeMillis()) / 1000;
        final String download_link = PreferencesManager.getString(activity, "apadana_download_link", "");
        if (PreferencesManager.getBoolean(activity, "apadana_maintenance_mode", false) && remaining_seconds > 0) {
            // Splits the remaining seconds into days, hours and minutes. For example, 90061
            // seconds gives 1 day with 3661 left, then 1 hour with 61 left, then 1 minute.
            long remaining_days = remaining_seconds / 86400,
                    seconds_left = remaining_seconds - remaining_days * 86400,
                    remaining_hours = seconds_left / 3600;
            seconds_left -= remaining_hours * 3600;
            long remaining_minutes = seconds_left / 60;
            // Each non-zero part is appended followed by the localized "and", giving for 90061
            // seconds "1 days and 1 hours and 1 mins and ".
            if (remaining_days > 0)
                maintenance_remaining_time += remaining_days + " " + activity.getString(R.string.days) + " " + activity.getString(R.string.and) + " ";
            if (remaining_hours > 0)
                maintenance_remaining_time += remaining_hours + " " + activity.getString(R.string.hours) + " " + activity.getString(R.string.and) + " ";
            if (remaining_minutes > 0)
                maintenance_remaining_time += remaining_minutes + " " + activity.getString(R.string.mins) + " " + activity.getString(R.string.and) + " ";
            // Cuts the text at the last " and", leaving "1 days and 1 hours and 1 mins". Under 60
            // seconds every part is zero, the text stays empty, lastIndexOf returns -1, and the
            // "moments" string is used instead.
            if (maintenance_remaining_time.lastIndexOf(" " + activity.getString(R.string.and)) > 0)
                maintenance_remaining_time = maintenance_remaining_time.substring(0, maintenance_remaining_time.lastIndexOf(" " + activity.getString(R.string.and)));
            else
                maintenance_remaining_time = activity.getString(R.string.moments);
            AlertDialog alert_dialog = new AlertDialog.Builder(activity).create();
            alert_dialog.setTitle(activity.getString(R.string.error));
            // The "#TIME#" placeholder in the localized message receives the computed duration.
            alert_dialog.setMessage(activity.getString(R.string.maintenance_mode_please_try).replace("#TIME#", maintenance_remaining_time));
            alert_dialog.setButton(Dialog.BUTTON_POSITIVE, activity.getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog cannot be cancelled or dismissed by touch, so this button ending
                    // the process is the only way out.
                    System.exit(0);
                }
            });
            alert_dialog.setCancelable(false);
            alert_dialog.setCanceledOnTouchOutside(false);
            CustomFunctions.customAlertDialog(activity, alert_dialog);
            alert_dialog.show();
            CustomFunctions.customAlertDialog(activity, alert_dialog);
        } else {
            // Stays 0 if the package lookup fails, so any stored latest version above 0 then
            // counts as newer.
            int version = 0;
            try {
                version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                LogUtils.e(1, TAG, Log.getStackTraceString(e));
            }
            // No dialog unless checking is turned on and the stored latest version is greater than
            // the installed versionCode. Both preferences default to values that show nothing.
            if (PreferencesManager.getBoolean(activity, "apadana_version_check", false) && PreferencesManager.getInt(activity, "apadana_last_version", 0) > version) {
                // An installed version below the stored minimum gets the forced dialog, where
                // every path ends in a download or process exit. Otherwise the optional dialog is
                // shown.
                if (PreferencesManager.getInt(activity, "apadana_minimum_version", 0) > version) {
                    AlertDialog new_version_dialog = new AlertDialog.Builder(activity).create();
                    new_version_dialog.setTitle(activity.getString(R.string.new_version));
                    new_version_dialog.setMessage(activity.getString(R.string.new_version_must_update));
                    new_version_dialog.setButton(Dialog.BUTTON_POSITIVE, activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only links ending in ".apk" are downloaded in the app; any other
                            // link opens through a browse intent.
                            if (download_link.endsWith(".apk")) {
                                String directory = Config.ROOT_URI, fileName = FileUtils.getFileName(download_link);
                                // Any existing file with the same name under Config.ROOT_URI is
                                // deleted first, so an earlier copy is not left in the target
                                // path.
                                File downloadPath = new File(directory + "/" + fileName);
                                if (downloadPath.exists())
                                    downloadPath.delete();
                                final DownloadUtils.DownloadTask mDownloadTask = new DownloadUtils.DownloadTask();
                                final ProgressDialog mProgressDialog = new ProgressDialog(activity);
                                mProgressDialog.setTitle(WidgetManager.textWithFont(activity, activity.getString(R.string.new_version), activity.getString(R.string.font_regular)));
                                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                mProgressDialog.setCancelable(false);
                                mProgressDialog.setCanceledOnTouchOutside(false);
                                mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // In the forced path, cancelling stops the download and
                                        // also exits, so an outdated version cannot keep running.
                                        mDownloadTask.cancelDownload(true);
                                        System.exit(0);
                                    }
                                });
                                mDownloadTask.setOnEventListener(new DownloadUtils.OnEventListener() {
                                    @Override
                                    public void onProgressUpdate(Integer... progress) {
                                        long file_size = mDownloadTask.getFileSize(0);
                                        // progress[0] is a percentage, and the bytes done are
                                        // estimated from it. For example, 40 percent of a
                                        // 5,000,000-byte file shows 2,000,000 bytes over the
                                        // total. The product is computed in long because file_size
                                        // is long.
                                        mProgressDialog.setProgressNumberFormat(DownloadUtils.bytes2String(progress[0] * file_size / 100) + "/" + DownloadUtils.bytes2String(file_size));
                                        mProgressDialog.setProgress(progress[0]);
                                    }

                                    @Override
                                    public void onPostExecute(boolean success) {

                                        if (success) {
                                            // On success, opens the installer with a URI for the
                                            // downloaded file and read permission on it.
                                            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                                            intent.setDataAndType(UriManager.getUriFromFile(activity, downloadPath.getAbsolutePath()), "application/vnd.android.package-archive");
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                            mProgressDialog.dismiss();
                                            // setFlags replaces every flag set earlier, including
                                            // the read grant added above, so the grant is added
                                            // again on the next line.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            activity.startActivity(intent);
                                        } else
                                            mProgressDialog.dismiss();

                                        // Whether or not the install started, the process exits
                                        // five seconds after the download finishes.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                System.exit(0);
                                            }
                                        }, 5000);
                                    }
                                });
                                // Passes a single download job as one triple: URL, target
                                // directory and file name.
                                mDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[][]{new String[]{download_link, directory, fileName}});
                                mProgressDialog.show();
                            } else
                                Intents.browseWebViaIntent(activity, activity.getString(R.string.browse_web), download_link);
                        }
                    });
                    new_version_dialog.setButton(Dialog.BUTTON_NEGATIVE, activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(0);
                        }
                    });
                    CustomFunctions.customAlertDialog(activity, new_version_dialog);
                    new_version_dialog.show();
                    CustomFunctions.customAlertDialog(activity, new_version_dialog);
                } else {
                    // The skip key includes the latest version number; for example, version 42
                    // reads "skip_remind_version_42". Skipping one release therefore does not
                    // silence the reminder for a newer one.
                    if (!PreferencesManager.getBoolean(activity, "skip_remind_version_" + PreferencesManager.getInt(activity, "apadana_last_version", 0), false)) {
                        AlertDialog new_version_dialog = new AlertDialog.Builder(activity).create();
                        new_version_dialog.setTitle(activity.getString(R.string.new_version));
                        new_version_dialog.setMessage(activity.getString(R.string.new_version_available));
                        new_version_dialog.setButton(Dialog.BUTTON_POSITIVE, activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (download_link.endsWith(".apk")) {
                                    String directory = Config.ROOT_URI, fileName = FileUtils.getFileName(download_link);
                                    File downloadPath = new File(directory + "/" + fileName);
                                    if (downloadPath.exists())
                                        downloadPath.delete();
                                    final DownloadUtils.DownloadTask mDownloadTask = new DownloadUtils.DownloadTask();
                                    final ProgressDialog mProgressDialog = new ProgressDialog(activity);
                                    mProgressDialog.setTitle(WidgetManager.textWithFont(activity, activity.getString(R.string.new_version), activity.getString(R.string.font_regular)));
                                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    mProgressDialog.setCancelable(false);
                                    mProgressDialog.setCanceledOnTouchOutside(false);
                                    // Hide only hides the progress dialog; the download keeps
                                    // running and onPostExecute still dismisses the dialog.
                                    mProgressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, activity.getString(R.string.hide), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mProgressDialog.hide();
                                        }
                                    });
                                    mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // In the optional path, cancelling only stops the
                                            // download, and the app keeps running.
                                            mDownloadTask.cancelDownload(true);
                                        }
                                    });
                                    mDownloadTask.setOnEventListener(new DownloadUtils.OnEventListener() {
                                        @Override
                                        public void onProgressUpdate(Integer... progress) {
                                            long file_size = mDownloadTask.getFileSize(0);
                                            mProgressDialog.setProgressNumberFormat(DownloadUtils.bytes2String(progress[0] * file_size / 100) + "/" + DownloadUtils.bytes2String(file_size));
                                            mProgressDialog.setProgress(progress[0]);
                                        }

                                        @Override
                                        public void onPostExecute(boolean success) {
                                            // Unlike the forced path, no NEW_TASK flag is set and
                                            // the process does not exit afterwards.
                                            if (success) {
                                                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                                                intent.setDataAndType(UriManager.getUriFromFile(activity, downloadPath.getAbsolutePath()), "application/vnd.android.package-archive");
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                activity.startActivity(intent);
                                            }
                                            // Dismissed whether the download succeeded or failed.
                                            mProgressDialog.dismiss();
                                        }
                                    });
                                    mDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[][]{new String[]{download_link, directory, fileName}});
                                    mProgressDialog.show();
                                } else
                                    Intents.browseWebViaIntent(activity, activity.getString(R.string.browse_web), download_link);
                            }
                        });
                        // "No" just closes the dialog, so the reminder appears again on the next
                        // call.
                        new_version_dialog.setButton(Dialog.BUTTON_NEGATIVE, activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        new_version_dialog.setButton(Dialog.BUTTON_NEUTRAL, activity.getString(R.string.skip_this_version), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stores the skip flag under the current latest version, so this
                                // dialog is not shown again until the stored version number
                                // changes.
                                PreferencesManager.putBoolean(activity, "skip_remind_version_" + PreferencesManager.getInt(activity, "apadana_last_version", 0), true);
                            }
                        });
                        CustomFunctions.customAlertDialog(activity, new_version_dialog);
                        new_version_dialog.show();
                        CustomFunctions.customAlertDialog(activity, new_version_dialog);
                    }
                }
            }
        }
    }
}
