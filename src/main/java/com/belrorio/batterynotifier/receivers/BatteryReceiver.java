/*
 * Reacts to battery broadcasts by choosing at most one notification template and restarting tasks
 * for it, or by stopping all tasks while the service is off, in its sleep window or muted.
 * onReceive reads level, scale, status and plug source from the intent. setServiceStatus compares
 * the charging and plugged states with the values stored in the BatteryData preferences, clears
 * the fired flags of the matching template groups and stops tasks when either state changed.
 * getTemplate then scans the groups through TemplateDAO and marks the chosen template fired, so it
 * is not returned again until a later state change clears it.
 */
package com.belrorio.batterynotifier.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import com.belrorio.batterynotifier.dao.TemplateDAO;
import com.belrorio.batterynotifier.model.Template;
import com.belrorio.batterynotifier.util.Globals;
import com.belrorio.batterynotifier.util.Processor;

import java.util.Calendar;

public class BatteryReceiver extends BroadcastReceiver {

    /**
     * Created on first use by getTemplate or setServiceStatus, with whichever context reaches it
     * first.
     */
    private TemplateDAO mTemplateDao;
    int scale = -1;
    int level = -1;
    int voltage = -1;
    int temp = -1;
    int lastStatus, currentStatus, lastPluggedStatus, currentPluggedStatus;
    float batteryPct;

    public static boolean isServiceOff(Context context) {
        // Defaults to true, so a missing service_status preference leaves the service on.
        return !Globals.loadBooleanPreferences("service_status", "preferences", context, true);
    }

    public static boolean isServiceSuspended(Context context) {
        // isSleepMode runs first and short-circuits the other checks, and it has a side effect
        // when it returns true.
        return isSleepMode(context) || isSilentMode(context) || isServiceOff(context);
    }

    public static boolean isSilentMode(Context context) {
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final boolean SILENT_OR_VIBRATE = mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
        final boolean IGNORE_AUDIO = Globals.loadBooleanPreferences("ignore_audio_profile", "preferences", context, true);

        // ignore_audio_profile defaults to true, so silent or vibrate mode only suspends the
        // service once the user turns that preference off.
        return SILENT_OR_VIBRATE && !IGNORE_AUDIO;
    }

    public static boolean isSleepMode(Context context) {
        boolean sleepMode = Globals.loadBooleanPreferences("sleep_interval_enabled", "preferences", context, false);
        // validRange is only consulted when the sleep interval is enabled, which defaults to
        // false.
        final boolean validRange = sleepMode && validRange(context);
        if (validRange) {
            Log.d("isSleepMode", "true");
            Globals.resetBatteryServiceStatus(context);
        }
        return validRange;
    }

    public static boolean validRange(Context context) {

        Calendar startMidnight = Calendar.getInstance();
        startMidnight.set(Calendar.HOUR_OF_DAY, 0);
        startMidnight.set(Calendar.MINUTE, 0);
        startMidnight.set(Calendar.SECOND, 0);
        startMidnight.set(Calendar.MILLISECOND, 0);

        Calendar endMidnight = Calendar.getInstance();
        // Hour 24 on the default lenient calendar rolls over to midnight at the start of tomorrow.
        endMidnight.set(Calendar.HOUR_OF_DAY, 24);
        endMidnight.set(Calendar.MINUTE, 0);
        endMidnight.set(Calendar.SECOND, 0);
        endMidnight.set(Calendar.MILLISECOND, 0);

        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        noon.set(Calendar.SECOND, 0);
        noon.set(Calendar.MILLISECOND, 0);

        Calendar current = Calendar.getInstance();

        long st = Globals.loadLongPreferences("sleep_interval_start", "preferences", context, 0L);
        long et = Globals.loadLongPreferences("sleep_interval_end", "preferences", context, 0L);

        // Only the stored time of day survives, because year, month and day are replaced with
        // today's: 22:00 saved on any date becomes 22:00 today.
        Calendar startInterval = Calendar.getInstance();
        startInterval.setTimeInMillis(st);
        startInterval.set(Calendar.YEAR, current.get(Calendar.YEAR));
        startInterval.set(Calendar.MONTH, current.get(Calendar.MONTH));
        startInterval.set(Calendar.DAY_OF_YEAR, current.get(Calendar.DAY_OF_YEAR));

        Calendar endInterval = Calendar.getInstance();
        endInterval.setTimeInMillis(et);
        endInterval.set(Calendar.YEAR, current.get(Calendar.YEAR));
        endInterval.set(Calendar.MONTH, current.get(Calendar.MONTH));
        endInterval.set(Calendar.DAY_OF_YEAR, current.get(Calendar.DAY_OF_YEAR));

        // A start later than the end means the window spans midnight, e.g. 22:00 to 07:00. At
        // 23:30, after noon, the end moves to 07:00 tomorrow; at 05:00, before noon, the start
        // moves to 22:00 yesterday. At exactly noon or midnight neither branch runs, since both
        // checks are strict.
        if (startInterval.getTimeInMillis() > endInterval.getTimeInMillis()) {
            // check which day is current (yesterday or today)
            if (current.getTimeInMillis() > noon.getTimeInMillis() && current.getTimeInMillis() < endMidnight.getTimeInMillis()) {
                // if current is today, add a day for end date cause we are in the
                // range between start date and midnight.
                endInterval.add(Calendar.DATE, 1);
            } else if (current.getTimeInMillis() > startMidnight.getTimeInMillis() && current.getTimeInMillis() < noon.getTimeInMillis()) {
                startInterval.add(Calendar.DATE, -1); // today is end date day, so move start date to yesterday.
            }
        }
        return Globals.dateCompare(current.getTimeInMillis(), startInterval.getTimeInMillis()) >= 0
                && Globals.dateCompare(current.getTimeInMillis(), endInterval.getTimeInMillis()) <= 0;
    }

    /**
     * Groups are tried in a fixed order (charging levels, discharging levels, plugged, unplugged),
     * and the first unfired match wins, so one broadcast yields at most one template. No match, or
     * any exception, gives null.
     */
    public Template getTemplate(Context context, boolean chargingStatus, float batteryLevel, boolean isPluggedStatus) {
        try {
            if (mTemplateDao == null)
                mTemplateDao = new TemplateDAO(context);

            // Descending order returns the highest threshold already reached: charging at 85% with
            // templates at 90, 80 and 50 skips 90 and returns 80.
            for (Template template : mTemplateDao.getTemplates("CHARGING_LEVEL", "DESC")) {
                if (batteryLevel >= (float) template.getLevel() && chargingStatus && template.getFired() == 0) {
                    // Fired is set by level with the " <= " operator rather than by id, unlike the
                    // plugged groups below.
                    mTemplateDao.updateAllTemplates(1, "fired", " <= ", template.getLevel());
                    return template;
                }
            }
            // Ascending order returns the lowest threshold not yet passed: discharging at 15% with
            // templates at 10, 20 and 50 skips 10 and returns 20.
            for (Template template : mTemplateDao.getTemplates("DISCHARGING_LEVEL", "ASC")) {
                if (batteryLevel <= (float) template.getLevel() && !chargingStatus && template.getFired() == 0) {
                    mTemplateDao.updateAllTemplates(1, "fired", " >= ", template.getLevel());
                    return template;
                }
            }

            // Plugged and unplugged templates ignore the level; the first unfired one in the group
            // matching the plug state is returned, and only that row is marked, by its id.
            for (Template template : mTemplateDao.getTemplates("PLUGGED", "ASC")) {
                if (isPluggedStatus && template.getFired() == 0) {
                    mTemplateDao.updateTemplate(1, template.getId(), "fired");
                    return template;
                }
            }
            for (Template template : mTemplateDao.getTemplates("UNPLUGGED", "ASC")) {
                if (!isPluggedStatus && template.getFired() == 0) {
                    mTemplateDao.updateTemplate(1, template.getId(), "fired");
                    return template;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // While suspended, the stored states are not updated, so a change that happens during that
        // time is detected on the first broadcast after the suspension ends.
        if (isServiceSuspended(context)) {
            Processor.stopAllRunningTasks(context);
        } else {
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging, so reaching full neither flips the status nor
            // resets the level templates.
            boolean chargingStatus = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Wireless charging only counts from API 17 on. Every other value, including -1 for a
            // missing extra, means unplugged.
            boolean pluggedStatus = plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS);

            try {
                //Get a new battery level - Pct
                batteryPct = level / (float) scale * 100;
            } catch (Exception e) {
            }

            // This call must come before getTemplate, because on a charging or plug change it
            // clears the fired flags first, so the new state's templates can fire on this same
            // broadcast.
            setServiceStatus(context, chargingStatus, pluggedStatus);
            Template template = getTemplate(context, chargingStatus, batteryPct, pluggedStatus);
            if (template != null) {
                Processor.restartTasks(template, context);
            }
        }
    }

    public void setServiceStatus(Context serviceContext, boolean chargingStatus, boolean pluggedStatus) {
        try {
            if (mTemplateDao == null)
                mTemplateDao = new TemplateDAO(serviceContext);
            boolean stop;

            // A missing value reads as 0, so the first charging broadcast after install counts as
            // a change.
            lastStatus = Globals.loadIntPreferences("batteryLastStatus", "BatteryData", serviceContext, 0);
            currentStatus = chargingStatus ? 1 : 0;

            stop = false;
            if (currentStatus != lastStatus) {
                stop = true;
                mTemplateDao.updateAllTemplates(0, "fired",
                        new String[]{"CHARGING_LEVEL", "DISCHARGING_LEVEL"});
            }
            Globals.savePreferences("batteryLastStatus", currentStatus, "BatteryData", serviceContext);

            lastPluggedStatus = Globals.loadIntPreferences("batteryLastPlugged", "BatteryData", serviceContext, 0);
            currentPluggedStatus = pluggedStatus ? 1 : 0;

            if (currentPluggedStatus != lastPluggedStatus) {
                stop = true;
                mTemplateDao.updateAllTemplates(0, "fired",
                        new String[]{"PLUGGED", "UNPLUGGED"});
            }
            Globals.savePreferences("batteryLastPlugged", currentPluggedStatus, "BatteryData", serviceContext);
            // Tasks are stopped once, after both states are saved, if either state changed.
            if (stop)
                Processor.stopAllRunningTasks(serviceContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
