/*
 * Static helpers shared across the app: locale-aware short date and time formats, a calendar-day
 * comparison, distance text in the unit the user picked, UTF-8 stream reading, small values that
 * outlive the process, and the ongoing tracking notification. Stored values take two steps, Java
 * serialization and then Base64 text, put in a private SharedPreferences file separate from the
 * default preferences. readValue undoes those steps in reverse and needs the same key that
 * storeValue used. All members are static and hold no state of their own.
 */
package app.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.dorrilin.trackmylocations.MainActivity;
import com.dorrilin.trackmylocations.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Calendar;

/**
 * Application utilities: formats, the distance unit, stored state and the tracking notification
 */
public class AppUtils {

    /** file of the values kept by storeValue */
    public static final String STATE_FILE = "app_state";

    /**
     * Only null and "" count as empty; a string of spaces does not.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Each call builds a new format in the default locale, with date and time both SHORT.
     */
    public static DateFormat getDateTimeFormat() {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    }

    public static DateFormat getTimeFormat() {
        return DateFormat.getTimeInstance(DateFormat.SHORT);
    }

    /**
     * Both calendars use the default time zone, and year and day of year must both match. So 23:00
     * on the last day of a year and 01:00 the next day give false, because YEAR differs even
     * though the times are two hours apart.
     */
    public static boolean isSameDay(long time1, long time2) {
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(time1);
        Calendar second = Calendar.getInstance();
        second.setTimeInMillis(time2);
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Distance in the unit chosen in pref_distance_unit, for example "12 m" or "39 ft".
     */
    public static String formatDistance(Context context, float metres) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is the metre string itself, so a missing preference shows metres.
        String unit = preferences.getString("pref_distance_unit", context.getString(R.string.meter));
        // Any value other than the foot string, including an unknown one, falls through to metres.
        if (context.getString(R.string.foot).equals(unit)) {
            // 0.3048 m is one foot, so 12 m gives 12 / 0.3048 = 39.37, which rounds to "39 ft".
            return Math.round(metres / 0.3048F) + " ft";
        }
        return Math.round(metres) + " m";
    }

    public static String readStream(InputStream stream) throws IOException {
        StringBuilder text = new StringBuilder();
        // The stream is decoded as UTF-8 whatever its source and is read in 4096-char chunks.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        char[] buffer = new char[4096];
        int count;
        // read returns -1 only at end of stream, and a chunk may be shorter than the buffer, so
        // only count chars are appended.
        while ((count = reader.read(buffer)) != -1) {
            text.append(buffer, 0, count);
        }
        return text.toString();
    }

    /**
     * Keeps a serializable value under key so that it outlives the process; null removes it.
     */
    public static void storeValue(Context context, Object value, String key) {
        // Uses STATE_FILE rather than the default preferences, so these values never mix with the
        // settings.
        SharedPreferences.Editor editor = context.getSharedPreferences(STATE_FILE, Context.MODE_PRIVATE).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bytes);
                // The value and everything it references must be Serializable; otherwise
                // writeObject throws an IOException, which is turned into an
                // IllegalArgumentException below.
                out.writeObject(value);
                // Closing flushes the object stream, so toByteArray sees every byte.
                out.close();
                // NO_WRAP keeps the text on one line, and readValue decodes with the same flag.
                editor.putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
            } catch (IOException e) {
                throw new IllegalArgumentException("Can not store " + key, e);
            }
        }
        // commit writes synchronously, so a readValue right after this returns the new value.
        editor.commit();
    }

    /**
     * The value stored under key, or null when none was stored.
     */
    public static Object readValue(Context context, String key) {
        // The null default tells a missing key apart from a stored value.
        String stored = context.getSharedPreferences(STATE_FILE, Context.MODE_PRIVATE).getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)));
            Object value = in.readObject();
            in.close();
            return value;
        } catch (IOException | ClassNotFoundException e) {
            Log.e("AppUtils", "Can not read " + key, e);
            return null;
        }
    }

    /**
     * Builds the tracking notification on the channel that MyApplication creates, posts it as
     * id 73 and returns it. Tapping it opens MainActivity.
     */
    public static Notification postTrackingNotification(Context context) {
        PendingIntent openApp = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        // From Android O a builder needs a channel id, and this string must match the channel that
        // was created; older releases use the constructor without a channel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, "com.dorrilin.trackmylocations")
                : new Notification.Builder(context);
        Notification notification = builder
                .setSmallIcon(R.drawable.ic_action_device_access_location_found)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.tracking_notification))
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setOngoing(true)
                .setContentIntent(openApp)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(73, notification);
        // The object is returned as well as posted, so the caller gets the same notification that
        // is shown.
        return notification;
    }
}
