package com.melvarex.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.pelrilin.kabibi.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

    /**
     * Computes and returns the height which should have the action
     * bar. Nothing is done to set this height, we just compute it.
     */
    public static int getActionBarHeight(Context context) {
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Checks if we have access to a network.
     */
    public static boolean isNetworkReachable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // NetworkCapabilities needs API 23; older devices fall back to NetworkInfo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (connectivityManager != null) {
                NetworkCapabilities networkCapabilities =
                        connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if (networkCapabilities != null) {
                    // Only Wi-Fi or cellular transports count; Ethernet or VPN-only networks
                    // return false.
                    return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                }
            }
        } else {
            // This branch has no null check on connectivityManager, unlike the branch above.
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnectedOrConnecting();
        }

        return false;
    }

    /**
     * Checks if we have access to a Wi-Fi network.
     */
    public static boolean isWifiConnected(Context context) {
        final WifiManager wifiManager =
                (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // getNetworkId returns -1 when Wi-Fi is enabled but not associated with any network.
        return wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo().getNetworkId() != -1;
    }

    /**
     * Tries to just open the URL in a web browser.
     */
    public static void openWebPageInBrowser(Context context, String url) {

        if (Utils.isEmptyString(url)) {
            return;
        }
        Uri webpage = Uri.parse(url);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, webpage);
        // Without a browser, startActivity would throw ActivityNotFoundException, so this does
        // nothing instead.
        if (browserIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(browserIntent);
        }
    }

    /**
     * Closes the editor subscription screen if it is open.
     */
    public static void closeEditorSubscriptionScreen(Context context) {
        // The context must be an AppCompatActivity, or the cast throws ClassCastException.
        FragmentManager fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
        Fragment editorSubscriptionFragment = fragmentManager
                .findFragmentByTag("editor_subscription_fragment");
        if (editorSubscriptionFragment != null) {
            ((DialogFragment) editorSubscriptionFragment).dismiss();
        }
    }

    /**
     * Calculates the pixel value of the input dp value and returns it.
     */
    public static int convertDpToPx(Context context, int dp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Returns a slightly darker version of the input color.
     */
    public static int darkenColor(@ColorInt int color) {
        final float factor = 0.75f;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // The factor scales only the value (brightness) and keeps hue and saturation. Example: V
        // 0.8 becomes 0.6.
        hsv[2] *= factor;
        color = Color.HSVToColor(hsv);

        return color;
    }

    /**
     * Computes the spacing of the GridView used to display the
     * issues covers. This method takes the screen size and
     * orientation into account.
     */
    public static int computeSpacingForIssueGridView(Context context) {
        int minDimen = context.getResources().getDisplayMetrics().widthPixels;
        int maxDimen = context.getResources().getDisplayMetrics().heightPixels;

        int cleanWidth;

        // The swap makes minDimen the width in the current orientation, even when the display
        // metrics do not yet reflect the rotation.
        if ((context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && minDimen < maxDimen)
                || (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                && minDimen > maxDimen)) {
            int temp = minDimen;
            minDimen = maxDimen;
            maxDimen = temp;
        }

        cleanWidth = minDimen;

        int numberOfColumnsForIssues = context.getResources().getInteger(R.integer.number_of_columns_for_issues);

        // 23.6% of the width, truncated, is shared among columns+1 gaps. Example: 1080px with 3
        // columns gives 254 / 4 = 63.
        double colSpace = (int) (cleanWidth * 23.6 / 100.0);
        return (int) colSpace / (numberOfColumnsForIssues + 1);
    }

    /**
     * Returns true if the input string is null, empty, only whitespace or equal to "null".
     */
    @SuppressWarnings("RedundantIfStatement")
    public static boolean isEmptyString(String s) {
        // The trim test comes after isEmpty, so s is non-null when trim() runs.
        if (TextUtils.isEmpty(s)
                || TextUtils.isEmpty(s.trim())
                || TextUtils.equals(s, "null")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This method takes as input a list of strings and returns a string of type
     * string1 + string2 + string3 + ....
     *
     * @return A concatenation of the input strings, or an empty string if the input
     * list is empty.
     */
    public static String formatStringList(List<String> strList) {
        if (strList.isEmpty()) {
            return "";
        }

        StringBuilder result = new StringBuilder();

        for (String s : strList) {
            result.append(s).append(" + ");
        }

        String string = result.toString();
        // This drops the final " + " (3 characters). Example: [a, b] gives "a + b".
        String formattedString = string.substring(0, string.length() - 3);

        return formattedString;
    }

    /**
     * Converts a String of the input form "yyyy-MM-dd" to another one of the form "dd/MM/yyyy".
     *
     * @return The output string or empty if the input string was null or did not follow the given pattern.
     */
    public static String formatDateString(String date) {
        if (isEmptyString(date)) {
            return "";
        }

        @SuppressLint("SimpleDateFormat")
        DateFormat originalDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        DateFormat targetDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

        try {
            Date dateToFormat = originalDateFormat.parse(date);
            return targetDateFormat.format(dateToFormat);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the MD5 hash of the input string, or the empty string if it could not be computed.
     *
     * @param inputString A non-null String
     */
    public static String md5(final String inputString) {
        if (isEmptyString(inputString)) {
            return "";
        }

        String hash = "";
        MessageDigest md;

        try {
            md = MessageDigest.getInstance("MD5");
            md.update(inputString.getBytes(StandardCharsets.UTF_8));
            byte[] digest = md.digest();
            hash = convertToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hash;
    }

    /**
     * Returns the SHA1 hash of the input string, or a random number as a string
     * if it could not be computed.
     *
     * @param inputString A non-null String
     */
    public static String sha1(final String inputString) {
        Random random = new Random();
        // The range is 100000 to 1000099999, so the result is not stable. Identical empty input
        // gives different values on each call.
        int randomNumber = random.nextInt(1000000000) + 100000;
        String randomUIDString = Integer.toString(randomNumber);

        if (isEmptyString(inputString)) {
            return randomUIDString;
        }

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(inputString.getBytes(StandardCharsets.UTF_8));
            byte[] digest = md.digest();
            return convertToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return randomUIDString;
        }
    }

    /**
     * Converts a byte digest to a hex string.
     */
    private static String convertToHex(byte[] byteArray) {
        Formatter formatter = new Formatter();
        for (byte b : byteArray) {
            // %02x keeps the leading zero for each byte, so the output is always two hex
            // characters per byte (40 for SHA-1, 32 for MD5).
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    /**
     * Displays the Android keyboard.
     */
    public static void showKeyboard(Context context) {
        if (context == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // This toggles, so calling it while the keyboard is already visible hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
    }

    /**
     * Hides the Android keyboard.
     */
    public static void hideKeyboardFromView(Context context, View view) {
        if (context == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Creates and returns the URL that is used to download the high-definition thumbnail
     * of the issue at the given index.
     */
    public static String getHDThumbUrlForIssueAtPageIndex(Issue issue, int pageIndex) {
        // The index is zero-padded to three digits. Example: 7 gives "thumb007.jpg".
        return Utils.getThumbUrlForIssueAtPageIndex(issue, String.format(Locale.US, "thumb%03d.jpg", pageIndex));
    }

    /**
     * Creates and returns the URL that is used to download the small thumbnail
     * of the issue at the given index.
     */
    public static String getSmallThumbUrlForIssueAtPageIndex(Issue issue, int pageIndex) {
        return Utils.getThumbUrlForIssueAtPageIndex(issue, String.format(Locale.US, "mthumb%03d.jpg", pageIndex));
    }

    /**
     * Creates and returns the URL that is used to download the thumbnail specified by the
     * second argument, i.e. the "thumb" or "mthumb" file associated to the issue's page
     * at the given index. The token is obtained from the native library.
     */
    private static String getThumbUrlForIssueAtPageIndex(Issue issue, String thumbName) {
        String flippingBaseURL = AppParameters.PREVIEW_IMAGES_BASE_URL;

        // The thumbName passed in must match the file name in the URL, because the token is
        // derived from it.
        String token = Utils.getTokenForThumbnail(flippingBaseURL,
                String.valueOf(issue.pdfTimestamp),
                AppParameters.APP_ID,
                issue.contentId,
                thumbName);

        return flippingBaseURL
                + AppParameters.APP_ID + "/"
                + issue.pdfTimestamp + "/"
                + Utils.sha1(token) + "/"
                + issue.contentId + "/"
                + thumbName;
    }

    /**
     * Returns a security token that is used to create a link to get a thumbnail of an issue's page.
     *
     * @param flippingBaseURL The base URL used when loading online resources.
     * @param timeStamp       The timestamp associated with the issue.
     * @param appID           The App ID.
     * @param contentID       The issue's content ID.
     * @param file            The file name for which we need the token.
     */
    public native static String getTokenForThumbnail(String flippingBaseURL, String timeStamp,
                                                     String appID, String contentID, String file);

    /**
     * Uses a TaskDelegate to execute a task using an AsyncTask.
     *
     * @param context      Currently, this parameter is used inside onPostExecute() to
     *                     ensure that it does not run if the context is null.
     * @param taskDelegate The delegate containing the tasks to be executed.
     */
    public static void executeTask(Context context, TaskDelegate taskDelegate) {
        // The thread pool executor lets these tasks run in parallel instead of queuing behind
        // other AsyncTasks on the serial executor.
        new Task(context, taskDelegate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns true if both lists have the same size and every element of the first
     * list is contained in the second one.
     */
    public static boolean compareTwoStringLists(List<String> firstList, List<String> secondList) {
        List<String> remaining = new ArrayList<>(firstList);
        if (remaining.size() == secondList.size()) {
            // removeAll removes every copy, so [a, a] compared with [a, b] returns true; element
            // counts are not checked.
            remaining.removeAll(secondList);
            return remaining.isEmpty();
        }
        return false;
    }

    /**
     * This static class is used to execute a TaskDelegate using an AsyncTask.
     */
    @SuppressLint("StaticFieldLeak")
    private static class Task extends AsyncTask<Void, Void, String> {

        /**
         * Held weakly so a pending task does not keep a finished activity alive; its completion
         * step is skipped once the context is collected.
         */
        private WeakReference<Context> contextReference;
        private TaskDelegate taskDelegate;

        private Task(Context context, TaskDelegate taskDelegate) {
            contextReference = new WeakReference<>(context);
            this.taskDelegate = taskDelegate;
        }

        @Override
        protected String doInBackground(Void... params) {
            if (taskDelegate != null) {
                return taskDelegate.executeAsynchronously();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String metaDataDownloadUrl) {
            Context myContext = contextReference.get();
            if (myContext == null) {
                return;
            }

            if (taskDelegate != null) {
                taskDelegate.executeOnCompletion(metaDataDownloadUrl);
            }
        }

    }

    /**
     * Formats the number with at most two decimals.
     */
    private static String floatForm(double d) {
        return new DecimalFormat("#.##").format(d);
    }

    /**
     * @param bytes The size in bytes.
     * @return The size with proper units.
     */
    public static String bytesToHuman(long bytes) {
        long K = 1024;
        long M = K * K;
        long G = M * K;
        long T = G * K;
        long P = T * K;
        long E = P * K;

        if (bytes < K) {
            return floatForm(bytes) + " byte";
        }
        // The lower-bound checks are redundant after the earlier returns; they are kept in the
        // same order.
        if (bytes >= K && bytes < M) {
            // Example: 1536 gives "1.5 Kb".
            return floatForm((double) bytes / K) + " Kb";
        }
        if (bytes >= M && bytes < G) {
            return floatForm((double) bytes / M) + " Mb";
        }
        if (bytes >= G && bytes < T) {
            return floatForm((double) bytes / G) + " Gb";
        }
        if (bytes >= T && bytes < P) {
            return floatForm((double) bytes / T) + " Tb";
        }
        if (bytes >= P && bytes < E) {
            return floatForm((double) bytes / P) + " Pb";
        }
        if (bytes >= E) {
            return floatForm((double) bytes / E) + " Eb";
        }

        return "";
    }

    /**
     * @return The number of available bytes on the device.
     */
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize, availableBlocks;
        blockSize = stat.getBlockSizeLong();
        availableBlocks = stat.getAvailableBlocksLong();
        // The product is in bytes; both factors are longs, so large volumes do not overflow int.
        return availableBlocks * blockSize;
    }

    /**
     * @return The total number of bytes on the device.
     */
    public static long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize, totalBlocks;
        blockSize = stat.getBlockSizeLong();
        totalBlocks = stat.getBlockCountLong();
        return totalBlocks * blockSize;
    }

    /**
     * @param data The message to hash.
     * @param key  The key to use to hash the message.
     * @return The HASHed message as a HEX string.
     */
    public static String HMAC(String data, String key)
            throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA256");
        // getBytes() uses the platform default charset for both the key and the data, so non-ASCII
        // input depends on the device charset.
        mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA256"));
        return convertToHex(mac.doFinal(data.getBytes()));
    }

}
