package com.obronix.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.net.URLConnection;

/**
 * Hands URLs, files, mail and calls to other apps. An empty title starts the intent without a
 * chooser, so ActivityNotFoundException reaches the caller.
 */
public class Intents {
    private static final String INSTAGRAM_PACKAGE = "com.instagram.android";

    private static void start(Context context, String title, Intent intent) {
        Intent target = title == null || title.isEmpty() ? intent : Intent.createChooser(intent, title);
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(target);
    }

    public static void browseWebViaIntent(Context context, String title, String url) {
        start(context, title, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The MIME type comes from the file extension; a trailing ".tmp" of a download in progress is
     * skipped.
     */
    public static void openFileViaIntent(Context context, String title, String filePath) {
        String name = FileUtils.getFileName(filePath);
        if (name.endsWith(".tmp"))
            name = name.substring(0, name.length() - 4);
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null)
            mimeType = URLConnection.guessContentTypeFromName(name);
        if (mimeType == null)
            mimeType = "*/*";

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(UriManager.getUriFromFile(context, new File(filePath).getAbsolutePath()), mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, title, intent);
    }

    public static void sendEmailViaIntent(Context context, String title, String[] to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        start(context, title, intent);
    }

    public static void callViaIntent(Context context, String title, String phone) {
        start(context, title, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    /**
     * Opens the profile in the Instagram app when it is installed, otherwise in the browser.
     */
    public static void browseInstagramProfileViaIntent(Context context, String title, PackageManager packageManager, String profileUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(profileUrl));
        try {
            packageManager.getPackageInfo(INSTAGRAM_PACKAGE, 0);
            intent.setPackage(INSTAGRAM_PACKAGE);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        start(context, title, intent);
    }
}
