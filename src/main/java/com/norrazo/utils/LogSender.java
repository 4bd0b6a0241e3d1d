/*
 * Singleton that builds a report from a device header and filtered logcat output and emails it
 * through Mailer. sendLog runs uploadLog on an AsyncTask, can show a progress dialog and a
 * thank-you toast, and then notifies the listener. The carrier, version, package and user-message
 * setters store shared state that goes into every later report until it is set again.
 */
package com.norrazo.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.norrazo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogSender {

    private static LogSender instance;
    /**
     * Shared across calls and created only for non-silent sends.
     */
    private ProgressDialog progressDialog = null;
    private SendListener listener = null;
    /**
     * Empty-string defaults keep "null" out of the header unless a setter passes null.
     */
    private String carrier = "";
    private String appVersion = "";
    private String packageName = "";
    private String userMessage = "";

    public static LogSender getInstance() {
        if (instance == null) {
            instance = new LogSender();
        }
        return instance;
    }

    private LogSender() {
    }

    public void setListener(SendListener listener) {
        this.listener = listener;
    }

    public interface SendListener {
        void onSent();
    }

    public void sendLog(final Context context, final String subject, final boolean silent) {
        // onPreExecute and onPostExecute run on the UI thread and doInBackground on a pool thread;
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queueing
        // on the serial default executor.
        new AsyncTask<Object, Object, Object>() {

            boolean success = false;

            @Override
            protected Object doInBackground(Object[] params) {
                success = uploadLog(subject);
                return null;
            }

            @Override
            protected void onPreExecute() {
                if (!silent) {
                    progressDialog = ProgressDialog.show(context, context.getString(R.string.logs_sending),
                            "");
                    progressDialog.setCancelable(false);
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (!silent) {
                    try {
                        // Dismissing can throw when the context's window is gone; the exception is
                        // caught so the listener is still notified.
                        progressDialog.dismiss();
                        Toast.makeText(context,
                                R.string.logs_thank_you, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The listener is notified in silent and non-silent modes, whether or not the
                // upload succeeded.
                if (listener != null) {
                    listener.onSent();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * @param carrier Mobile Carrier information to add to the report.
     */
    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }

    public boolean uploadLog(String subject) {
        try {
            // The header ends with a newline, so this adds an empty line before the log lines.
            String body = buildHeader() + "\n" + readLogcat();
            // The mail host is decrypted here and port 443 is used.
            Mailer m = new Mailer(
                    StringCipher.decrypt("4Bbi9TVVwQSWRZ0njR5DLLi7iwLZts99"),
                    443);

            String from = StringCipher.decrypt("Jv6wz7XQ5FmWRZ0njR5DLLi7iwLZts99");
            String to = StringCipher.decrypt("Qw9T/vOBkl3wfkXU9ma1lFW1dGe/VhNt+w2Yg6R5do0=");
            m.sendMail(subject, body, from, to);
            return true;
        } catch (Exception e) {
            Log.e("LogSender", e.getMessage(), e);
        }
        return false;
    }

    private String buildHeader() {
        String header = "App Version: " + appVersion + "\n";
        header += "Package Name: " + packageName + "\n";
        header += "Manufacturer: " + Build.MANUFACTURER + "\n";
        header += "Model: " + Build.MODEL + "\n";
        header += "Fingerprint: " + Build.FINGERPRINT + "\n";
        header += "Brand: " + Build.BRAND + "\n";
        header += "Product: " + Build.PRODUCT + "\n";
        header += "Mobile Carrier: " + carrier + "\n";
        header += "SDK Version: " + Build.VERSION.SDK_INT + "\n";
        header += "User Message: " + userMessage + "\n";
        // Before API 23 (M) BASE_OS is unavailable, so only the release string is written.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            header += "Build Version: " + Build.VERSION.RELEASE + "\n";
        } else {
            header += "Build Version: " +
                    Build.VERSION.BASE_OS + " " + Build.VERSION.RELEASE + "\n";
        }
        return header;
    }

    private String readLogcat() {
        StringBuilder result = new StringBuilder();
        Process process = null;
        try {
            // "-d" dumps the current buffer and exits instead of streaming, so readLine reaches
            // null and the loop ends; "*:D" keeps debug and higher priorities for all tags.
            process = Runtime.getRuntime().exec("logcat -d *:D");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line;
            LogFilter filter = new LogFilter();
            while ((line = bufferedReader.readLine()) != null) {
                if (!filter.isIgnored(line)) {
                    result.append(line);
                    result.append("\n");
                }
            }
        } catch (IOException e) {
            // A read error yields an empty log; the finally block still destroys the process.
            return "";
        } finally {
            // Destroying the process also closes the stream that the reader reads.
            if (process != null) process.destroy();
        }
        return result.toString();
    }

    private class LogFilter {
        /**
         * Matching is a substring test on the whole line, so a message that merely mentions
         * "ACodec" is dropped too.
         */
        private String[] ignoredTags = {"AudioCapabilities", "VideoCapabilities", "AwContents", "stretchFimgApi_v5",
                "GPUAUX", "ACodec", "setTypeface with style"};

        public boolean isIgnored(String line) {

            for (String f : ignoredTags) {
                if (line.contains(f)) {
                    return true;
                }
            }
            return false;
        }
    }
}
