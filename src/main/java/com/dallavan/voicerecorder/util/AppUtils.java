/*
 * Static helpers used across the recorder: preference access, time and percent formatting, the
 * storage folder, network and package checks, the Play Store, MediaStore bookkeeping for
 * recordings, joining MP4 files, dialogs and the soft keyboard. registerRecording tags each
 * recording in MediaStore with a fixed ARTIST value, and getRecordings finds rows by that tag and
 * sorts them using sort settings from preferences. appendRecording joins two MP4 files into a
 * temporary file, deletes both inputs, then renames the result onto the destination. No state is
 * kept here apart from what is read from the default shared preferences.
 */
package com.dallavan.voicerecorder.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.coremedia.iso.boxes.Container;
import com.dallavan.voicerecorder.model.RecordItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import exit.dialog.core.ExitDialog;
import exit.dialog.core.ExitListener;

import go.audio.voicerecorder.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppUtils {
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Splits millis into fields, with hours never wrapped. For 3,725,000 ms, s=5, m=2 and h=1,
     * giving "1:02:05". For 65,000 ms, h is 0, so the hours are dropped and the result is "01:05".
     */
    public static String formatDuration(long millis) {
        long s = ((millis / 1000) % 60);
        long m = ((millis / (1000 * 60)) % 60);
        long h = (millis / (1000 * 60 * 60));

        String out;

        String sStr = s < 10 ? "0" + s : "" + s;
        String mStr = m < 10 ? "0" + m : "" + m;
        String hStr = "" + h;

        if (h > 0) out = hStr + ":" + mStr + ":" + sStr;
        else out = mStr + ":" + sStr;

        return out;
    }

    public static int getProgressPercent(long progress, long total) {
        // Both values are truncated to whole seconds before dividing. For progress 45,500 and
        // total 90,000 this is 45/90*100 = 50. If total is under 1000 the divisor is 0, so the
        // double result is Infinity (intValue gives Integer.MAX_VALUE) or, when progress is also
        // under 1000, NaN (intValue gives 0).
        Double percentage = (((double) (int) (progress / 1000)) / (int) (total / 1000)) * 100.0;
        return percentage.intValue();
    }

    public static int percentOf(int percent, int num) {
        // num is cut to whole thousands before scaling, and the result is rounded down to a
        // multiple of 1000. For percent 25 and num 10,500: 10*0.25 = 2.5, truncated to 2, giving
        // 2000.
        return ((int)((num / 1000) * ((double) percent / 100))) * 1000;
    }

    public static String getStorePath(Context context) {
        String absolutePath;
        absolutePath = getPreferences(context).getString("com.dallavan.keys.PREF_STORE_PATH", "");

        // An empty stored path falls back to a VoiceRecorder folder under the external storage
        // root. The path is returned whether or not mkdirs succeeds.
        if ("".equals(absolutePath))
            absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VoiceRecorder";

        File f = new File(absolutePath);
        if (!f.exists()) {
            f.mkdirs();
        }

        return absolutePath;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, so that case reads as
        // unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static boolean isPackageInstalled(String packagename, PackageManager pm) {
        boolean found;
        try {
            // Only whether the lookup throws matters. The returned info is discarded, and
            // NameNotFoundException means the package is not installed.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            found = true;
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }

    public static void openMarket(Context context, String packageName) {
        Uri marketUri = Uri.parse("market://details?id=" + packageName);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }

    public static List<RecordItem> getRecordings(Context context) {
        List<RecordItem> recordItems = new ArrayList<>();

        // Matches only rows carrying the ARTIST tag that registerRecording writes, so other audio
        // on the device is left out. A null cursor yields an empty list.
        String selection = MediaStore.Audio.Media.ARTIST + " = ?";
        String[] selectionArgs = { "DallavanVN" };

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, selection, selectionArgs, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // extract information from Cursor here
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                long fileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                // registerRecording stores the time under DATE_ADDED.
                long dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));

                recordItems.add(new RecordItem(title, duration, fileSize, path, dateModified));
            }
            cursor.close();
        }

        SharedPreferences pref = getPreferences(context);
        // Sort type defaults to 2 and order to 1. They are handed to RecordItem as static values
        // just before Collections.sort applies its natural ordering.
        RecordItem.setSortType(pref.getInt("com.dallavan.keys.PREF_SORT", 2));
        RecordItem.setSortOrder(pref.getInt("com.dallavan.keys.PREF_SORT_ORDER", 1));

        Collections.sort(recordItems);
        return recordItems;
    }

    public static boolean appendRecording(Context context, String destPath, String srcPath) {
        try {
            // Appends destPath's own extension again to name the temporary output, so "/x/a.m4a"
            // becomes "/x/a.m4a.m4a". With no dot, substring(-1) throws
            // StringIndexOutOfBoundsException, which the IOException handler does not catch.
            String pathDummy = destPath + destPath.substring(destPath.lastIndexOf("."));
            File destFile = new File(destPath);
            File srcFile = new File (srcPath);

            // Both files must exist and be non-empty. Otherwise false is returned and nothing is
            // touched.
            if (destFile.exists() && destFile.length() > 0 && srcFile.exists() && srcFile.length() > 0) {
                appendMp4Tracks(destPath, srcPath, pathDummy);
                // The joined file is fully written before either input is deleted. If a delete or
                // the rename fails, false is returned and the joined data remains under pathDummy.
                if (destFile.delete() && srcFile.delete()) {
                    removeFromMediaStore(context, srcPath);
                    File dummyFile = new File(pathDummy);
                    if (dummyFile.renameTo(new File(destPath))) {
                        Logger.log("Rename success");
                        // Drops any MediaStore row keyed by the temporary path. destPath's own row
                        // is not refreshed here.
                        removeFromMediaStore(context, pathDummy);
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            Logger.log("Appending file failed", e.toString());
        }
        return false;
    }

    private static void appendMp4Tracks(String destPath, String srcPath, String pathDummy) throws IOException {
        Movie srcMovie = MovieCreator.build(new FileDataSourceImpl(srcPath));
        Movie destMovie = MovieCreator.build(new FileDataSourceImpl(destPath));

        Movie joined = new Movie();

        List<Track> srcTracks = srcMovie.getTracks();
        List<Track> destTracks = destMovie.getTracks();
        // Tracks are paired by index, so recordings with unequal track counts are not joined. In
        // each pair, destPath's track is passed first and srcPath's second.
        if (srcTracks.size() != destTracks.size()) {
            throw new IOException("Track counts differ");
        }
        // The counts were checked equal just above, so both halves of this condition end together.
        for (int i = 0; i < srcTracks.size() || i < destTracks.size(); i++) {
            Track srcTrack = srcTracks.get(i);
            Track destTrack = destTracks.get(i);

            Logger.log(destTrack.toString() + " - " + srcTrack.toString());
            // Each pair becomes one track holding destTrack's samples followed by srcTrack's, so
            // the output plays dest first, then src.
            joined.addTrack(new AppendTrack(destTrack, srcTrack));
        }

        // The output goes only to pathDummy, and neither input file is modified here.
        Container out = new DefaultMp4Builder().build(joined);
        FileOutputStream fos = new FileOutputStream(new File(pathDummy));
        out.writeContainer(Channels.newChannel(fos));
        fos.close();
    }

    public static RecordItem registerRecording(Context context, String path) {
        File file = new File(path);
        if (!file.exists())
            return null;

        // getDuration returns 0 for unreadable files, so those files and empty recordings are not
        // registered.
        long duration = getDuration(path);
        if (duration <= 0)
            return null;

        // The title is the file name up to its last dot.
        String name = stripExtension(file.getName());
        // MediaStore keeps dates in seconds.
        long time = System.currentTimeMillis() / 1000;

        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.TITLE, name);
        values.put(MediaStore.Audio.Media.DATE_ADDED, time);
        values.put(MediaStore.Audio.Media.SIZE, file.length());
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.ARTIST, "DallavanVN");

        ContentResolver cr = context.getContentResolver();
        String selection = MediaStore.Audio.Media.DATA + "= ?";
        String[] selectionArgs = { path };
        Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, null);
        // A matching row means the path is already indexed. Its row is overwritten instead of
        // inserting a duplicate, and only new inserts trigger a media scan broadcast.
        if (cursor != null && cursor.getCount() > 0) {
            Logger.log("Update media");
            cr.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Media.DATA + "= ?", selectionArgs);
        } else {
            Logger.log("Add media");
            Uri uri = cr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            Logger.log(uri + "");
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
        if (cursor != null) {
            cursor.close();
        }

        // time is in seconds, the same unit getRecordings reads back from DATE_ADDED.
        return new RecordItem(name, duration, file.length(), path, time);
    }

    public static void removeFromMediaStore(Context context, String path) {
        Logger.log("Remove media");
        String selection = MediaStore.Audio.Media.DATA + "= ?";
        String[] selectionArgs = {path};
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
    }

    private static long getDuration(String path) {
        long duration = 0;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(path);
            // extractMetadata can return null, and parseLong then throws. Every failure here is
            // logged and leaves duration at 0.
            duration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            Logger.log(e.toString());
        }
        try {
            // Release runs whether or not reading succeeded.
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            Logger.log(e.toString());
        }
        return duration;
    }

    private static String stripExtension (String str) {
        // Cuts at the last dot, so "a.b.m4a" becomes "a.b". A name with no dot makes substring(0,
        // -1) throw.
        return str.substring(0, str.lastIndexOf("."));
    }

    public static void setupExitDialog(Activity activity, ExitListener listener) {
        ExitDialog.a(activity)
                .b(0)
                .a(1)
                .c(99)
                .a(true)
                .c(false)
                .a(listener)
                .b();
    }

    public static boolean isPlayServicesAvailable(Activity activity) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    public static void checkPlayServices(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        // Only user-resolvable results show a dialog. SUCCESS and unresolvable errors return
        // silently.
        if (googleAPI.isUserResolvableError(result)) {
            showPlayServicesError(activity, result);
        }
    }

    private static void showPlayServicesError(Activity activity, int status) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // 197 is the request code passed back to the activity's onActivityResult when the dialog's
        // resolution finishes.
        Dialog dialog = googleAPI.getErrorDialog(activity, status, 197);
        dialog.show();
    }

    public static void showMessageDialog(Activity activity, int title, String message) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View titleView = inflater.inflate(R.layout.dialog_title_bar, null);
        ((TextView)titleView.findViewById(R.id.text_title)).setText(title);
        // title is a string resource id placed in the custom title view. The OK button has a null
        // listener, so it only dismisses the dialog.
        new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                .setCustomTitle(titleView)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, null)
                .show();
    }

    public static void forceShowKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current state, so calling this while the keyboard is shown can
        // hide it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void showKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                0);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager)
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();
        // Without a focused view there is no window token to pass, so the keyboard is left as it
        // is.
        if (currentFocusedView != null) {
            inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
        }
    }
}
