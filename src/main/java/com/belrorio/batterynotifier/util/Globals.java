/*
 * Static helpers with no state of their own. Every preference read and write goes through one
 * private store per name, and every write uses apply, so memory is updated at once and disk later,
 * without blocking. The intent helpers build the intent, copy extras only when given, set flags
 * and then start or send it. The rest wrap toasts, string resources, time formatting and value
 * checks.
 */
package com.belrorio.batterynotifier.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.Toast;

import java.util.Date;

/**
 * Shared helpers: private preference stores, toasts, resources, times and generic intents.
 */
public class Globals {

    /**
     * The same name returns the same shared store, so a value saved through one helper is seen at
     * once by the matching loader.
     */
    private static SharedPreferences getPreferences(String preferencesName, Context context) {
        return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    /**
     * The overloads differ only in value type, and a key must be read with the loader of the type
     * it was saved with; reading a long as an int throws ClassCastException.
     */
    public static void savePreferences(String key, boolean value, String preferencesName, Context context) {
        getPreferences(preferencesName, context).edit().putBoolean(key, value).apply();
    }

    public static void savePreferences(String key, long value, String preferencesName, Context context) {
        getPreferences(preferencesName, context).edit().putLong(key, value).apply();
    }

    public static void savePreferences(String key, int value, String preferencesName, Context context) {
        getPreferences(preferencesName, context).edit().putInt(key, value).apply();
    }

    /**
     * The default comes back whenever the key is absent, including after a remove.
     */
    public static boolean loadBooleanPreferences(String key, String preferencesName, Context context, boolean defaultValue) {
        return getPreferences(preferencesName, context).getBoolean(key, defaultValue);
    }

    public static long loadLongPreferences(String key, String preferencesName, Context context, long defaultValue) {
        return getPreferences(preferencesName, context).getLong(key, defaultValue);
    }

    public static int loadIntPreferences(String key, String preferencesName, Context context, int defaultValue) {
        return getPreferences(preferencesName, context).getInt(key, defaultValue);
    }

    /**
     * Forgets the last charging and plugged state, so the next broadcast compares afresh.
     */
    public static void resetBatteryServiceStatus(Context context) {
        // Both keys are removed in one edit, so loaders then return their defaults; the tests read
        // -1 this way.
        getPreferences("BatteryData", context).edit().remove("batteryLastStatus").remove("batteryLastPlugged").apply();
    }

    public static void showToastMessage(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static String getStringFromResources(int id, Context context) {
        return context.getResources().getString(id);
    }

    /**
     * The time of day of millis, in the device's 12 or 24 hour format.
     */
    public static String getTime(long millis, Context context) {
        // Only the time of day is formatted; the date part of millis is dropped.
        return DateFormat.getTimeFormat(context).format(new Date(millis));
    }

    public static boolean isValidValue(String value) {
        // False for null and for a zero-length string; a string of spaces still counts as valid.
        return value != null && !value.isEmpty();
    }

    public static int dateCompare(long first, long second) {
        // Long.compare gives the sign without the overflow that subtracting two longs and casting
        // to int could cause.
        return Long.compare(first, second);
    }

    public static void startGenericActivity(Activity activity, Bundle extras, int flags, Class<?> target) {
        Intent intent = new Intent(activity, target);
        if (extras != null)
            intent.putExtras(extras);
        // setFlags replaces any flags the intent already had instead of adding to them.
        intent.setFlags(flags);
        activity.startActivity(intent);
    }

    public static void startGenericService(Context context, String packageName, String className, Bundle extras, int flags) {
        Intent intent = new Intent();
        // The target is set by package and class name, so the caller needs no class reference.
        intent.setClassName(packageName, className);
        if (extras != null)
            intent.putExtras(extras);
        intent.setFlags(flags);
        context.startService(intent);
    }

    public static void sendGenericBroadcast(Context context, String action, Bundle extras) {
        // Only the action is set, so every receiver registered for that action gets the broadcast.
        Intent intent = new Intent(action);
        if (extras != null)
            intent.putExtras(extras);
        context.sendBroadcast(intent);
    }
}
