package com.obronix.android.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * Background file downloads with progress reports.
 */
public class DownloadUtils {
    private static final String TAG = DownloadUtils.class.getCanonicalName();

    public static String bytes2String(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " " + units[0] : String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    public interface OnEventListener {
        void onProgressUpdate(Integer... progress);

        void onPostExecute(boolean success);
    }

    /**
     * Each row is {url, target directory, file name}; the file lands at directory/fileName.
     * Progress is published as the percent of the row being downloaded. Each execute starts a new
     * run, so a task kept for a url may be executed again once its last run has ended.
     */
    public static class DownloadTask {
        private OnEventListener listener;
        private long[] fileSizes = new long[0];
        private Run run;

        public void setOnEventListener(OnEventListener listener) {
            this.listener = listener;
        }

        public boolean isDownloading() {
            return run != null && run.getStatus() == AsyncTask.Status.RUNNING && !run.isCancelled();
        }

        public void cancelDownload(boolean mayInterruptIfRunning) {
            if (run != null)
                run.cancel(mayInterruptIfRunning);
        }

        public long getFileSize(int index) {
            return index < fileSizes.length ? fileSizes[index] : 0;
        }

        public void execute(String[]... rows) {
            run = new Run();
            run.execute(rows);
        }

        public void executeOnExecutor(Executor executor, String[]... rows) {
            run = new Run();
            run.executeOnExecutor(executor, rows);
        }

        private class Run extends AsyncTask<String[], Integer, Boolean> {
            @Override
            protected Boolean doInBackground(String[]... rows) {
                fileSizes = new long[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    if (!download(i, rows[i][0], new File(rows[i][1], rows[i][2])))
                        return false;
                }
                return true;
            }

            private boolean download(int index, String url, File target) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.connect();
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        LogUtils.e(1, TAG, "download of " + url + " answered " + connection.getResponseCode());
                        return false;
                    }
                    fileSizes[index] = connection.getContentLengthLong();
                    File parent = target.getParentFile();
                    if (parent != null && !parent.exists())
                        parent.mkdirs();

                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        long total = 0;
                        int lastPercent = -1, read;
                        while ((read = in.read(buffer)) != -1) {
                            if (isCancelled())
                                break;
                            out.write(buffer, 0, read);
                            total += read;
                            if (fileSizes[index] > 0) {
                                int percent = (int) (total * 100 / fileSizes[index]);
                                if (percent != lastPercent) {
                                    lastPercent = percent;
                                    publishProgress(percent);
                                }
                            }
                        }
                    }
                    if (isCancelled()) {
                        target.delete();
                        return false;
                    }
                    return true;
                } catch (Exception e) {
                    LogUtils.e(1, TAG, Log.getStackTraceString(e));
                    target.delete();
                    return false;
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                if (listener != null)
                    listener.onProgressUpdate(progress);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (listener != null)
                    listener.onPostExecute(success != null && success);
            }
        }
    }
}
