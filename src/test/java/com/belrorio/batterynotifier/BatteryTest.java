/*
 * Robolectric tests of the battery path. Each test writes templates straight into the SQLite
 * table, starts BatteryService so its receiver is registered, sends ACTION_BATTERY_CHANGED
 * broadcasts, and checks the next started or stopped service intent. The static running flags of
 * the speech and sound services are cleared before each test. The default time zone, which the
 * sleep-interval helper changes, is restored after each test. Preferences and fired flags set by
 * one step stay in place for the next step, so the order of steps inside a test matters.
 */
package com.belrorio.batterynotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ListView;

import com.belrorio.batterynotifier.dao.TemplateDAO;
import com.belrorio.batterynotifier.receivers.BatteryReceiver;
import com.belrorio.batterynotifier.services.BatteryService;
import com.belrorio.batterynotifier.services.SoundService;
import com.belrorio.batterynotifier.services.TTSService;
import com.belrorio.batterynotifier.util.Globals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The start, the battery monitor and its suspension, and the package change receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryTest {

	private Application app;
	/**
	 * Captured when the test instance is built, before any test changes the default, so tearDown
	 * can put it back.
	 */
	private final TimeZone timeZone = TimeZone.getDefault();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// These flags are static, so they are cleared here to keep one test's running state from
		// reaching the next.
		SoundService.isRunning = false;
		TTSService.isRunning = false;
		TTSService.isTTSServiceStoppedFromUser = false;
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(timeZone);
	}

	private void insert(String category, int level, String type, String pathOrText) {
		TemplateDAO templateDao = new TemplateDAO(app);
		// Running one query through the DAO first makes its helper create the table, so the raw
		// insert below has a table to write into.
		templateDao.getTemplates(category, "ASC");
		templateDao.close();
		SQLiteDatabase db = app.openOrCreateDatabase(TemplateDAO.DATABASE_NAME, Context.MODE_PRIVATE, null);
		ContentValues values = new ContentValues();
		values.put("category", category);
		values.put("level", level);
		values.put("type", type);
		// TTS templates keep their words in the text column and the others keep theirs in path,
		// matching how the launcher and Processor read them.
		values.put("TTS".equals(type) ? "text" : "path", pathOrText);
		// Ids autoincrement from 1, so the first template inserted in a test has id 1, which
		// batteryBroadcastStartsTheReachedTemplateOnce checks.
		db.insert(TemplateDAO.TABLE, null, values);
		db.close();
	}

	/** Sends a battery broadcast to whatever the running app has registered for it. */
	private Intent battery(int level, boolean charging) {
		// A scale of 100 makes the level a percent. Charging pairs the charging status with AC
		// plugged, and the other case pairs discharging with plugged 0.
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING)
				.putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0);
		app.sendBroadcast(intent);
		// Idling the main looper lets the receiver handle the broadcast before the queue of
		// started services is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the broadcast started nothing; the tests use this to assert that no task ran.
		return shadowOf(app).getNextStartedService();
	}

	private void startBatteryService() {
		// create registers the receiver, and startCommand passes flags 0 and start id 1.
		Robolectric.buildService(BatteryService.class).create().startCommand(0, 1);
	}

	private void runningTts() {
		// Gives the test a running speech task, so it can check that a later broadcast stops it.
		Robolectric.buildService(TTSService.class, new Intent().putExtra("TEXT", "hi").putExtra("ID", 9L)).create().startCommand(0, 1);
		assertTrue(TTSService.isRunning());
	}

	/**
	 * Makes the local time of day now hour:minute (through the default time zone) and stores a
	 * sleep interval from 22:00 to 06:00, as Settings' pickers store it.
	 */
	private void nightIntervalAt(int hour, int minute) {
		long day = 24 * 3600 * 1000L;
		// Java's % keeps the sign, and the offset comes out right either way. At 10:00 UTC, a
		// target of 23:30 gives (84600000 - 36000000) % day = +13:30, so local time is 23:30. A
		// target of 05:00 gives -5:00, so local time is 05:00.
		long offset = ((hour * 60 + minute) * 60000L - System.currentTimeMillis() % day) % day;
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
		// Built in the new zone, so 22:00 and 06:00 are local times of the same day. The end lies
		// before the start, which makes the interval cross midnight.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 22);
		Globals.savePreferences("sleep_interval_start", calendar.getTimeInMillis(), "preferences", app);
		calendar.set(Calendar.HOUR_OF_DAY, 6);
		Globals.savePreferences("sleep_interval_end", calendar.getTimeInMillis(), "preferences", app);
	}

	@Test
	public void launcherListsTemplatesAndStartsBatteryService() {
		insert("CHARGING_LEVEL", 80, "MEDIA", "/sdcard/full.mp3");
		ListTemplatesActivity activity = Robolectric.buildActivity(ListTemplatesActivity.class).setup().get();

		ListView list = activity.findViewById(android.R.id.list);
		// One inserted template gives exactly one row, and the row text includes its path.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(list.getAdapter().getItem(0).toString().contains("/sdcard/full.mp3"));
		// The launcher's own service start is the first one queued.
		assertEquals(BatteryService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void batteryBroadcastStartsTheReachedTemplateOnce() {
		insert("CHARGING_LEVEL", 80, "RINGTONE", "content://media/ring");
		startBatteryService();

		Intent sound = battery(85, true);
		assertEquals(SoundService.class.getName(), sound.getComponent().getClassName());
		assertEquals("content://media/ring", sound.getStringExtra("PATH"));
		assertEquals("RINGTONE", sound.getStringExtra("TYPE"));
		assertEquals(1L, sound.getLongExtra("ID", -1));
		// A second broadcast above the level starts nothing, because the first one marked the
		// template as fired.
		assertNull(battery(86, true));
	}

	@Test
	public void templatesFollowCategoryOrderThresholdsAndFlags() {
		insert("CHARGING_LEVEL", 50, "MEDIA", "/c50");
		insert("CHARGING_LEVEL", 80, "MEDIA", "/c80");
		insert("CHARGING_LEVEL", 90, "MEDIA", "/c90");
		insert("DISCHARGING_LEVEL", 10, "MEDIA", "/d10");
		insert("DISCHARGING_LEVEL", 20, "MEDIA", "/d20");
		insert("PLUGGED", 0, "TTS", "plugged");
		insert("UNPLUGGED", 0, "TTS", "unplugged");
		startBatteryService();

		// The highest level reached while charging; the lower one is flagged with it, PLUGGED is not.
		assertEquals("/c80", battery(85, true).getStringExtra("PATH"));
		// One task per broadcast: the PLUGGED task comes on the next broadcast, and a third finds
		// nothing left to start.
		assertEquals("plugged", battery(85, true).getStringExtra("TEXT"));
		assertNull(battery(85, true));
		// Unplugging resets the flags and stops what runs; the lowest level reached while discharging.
		runningTts();
		// At 15% only the 20% template is reached, since 10% is still below. Unplugging also stops
		// the speech started just before.
		assertEquals("/d20", battery(15, false).getStringExtra("PATH"));
		assertEquals(TTSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals("unplugged", battery(15, false).getStringExtra("TEXT"));
		// Unplugging cleared the fired flags, so charging past 80% again starts /c80 once more.
		assertEquals("/c80", battery(85, true).getStringExtra("PATH"));
	}

	@Test
	public void suspensionStopsTasksInsteadOfStartingThem() {
		insert("CHARGING_LEVEL", 10, "MEDIA", "/c10");
		startBatteryService();
		AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

		// Silent mode counts only with "ignore audio profile" off.
		audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		Globals.savePreferences("ignore_audio_profile", false, "preferences", app);
		runningTts();
		// With silent mode counted, the broadcast starts nothing, sets the stopped-from-user flag
		// and stops the running speech.
		assertNull(battery(50, true));
		assertTrue(TTSService.isTTSServiceStoppedFromUser);
		assertEquals(TTSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		Globals.savePreferences("ignore_audio_profile", true, "preferences", app);

		// Switching service_status off also stops any task from starting.
		Globals.savePreferences("service_status", false, "preferences", app);
		assertNull(battery(50, true));
		Globals.savePreferences("service_status", true, "preferences", app);

		// The sleep interval also forgets the stored battery status.
		Globals.savePreferences("batteryLastStatus", 1, "BatteryData", app);
		// 23:30 lies inside 22:00 to 06:00.
		nightIntervalAt(23, 30);
		Globals.savePreferences("sleep_interval_enabled", true, "preferences", app);
		assertNull(battery(50, true));
		// -1 is the loader's default, so it proves the key was removed.
		assertEquals(-1, Globals.loadIntPreferences("batteryLastStatus", "BatteryData", app, -1));

		Globals.savePreferences("sleep_interval_enabled", false, "preferences", app);
		// With every suspension lifted, the 10% template fires at 50%.
		assertEquals("/c10", battery(50, true).getStringExtra("PATH"));
	}

	@Test
	public void sleepIntervalAcrossMidnight() {
		nightIntervalAt(23, 30);
		// 23:30 and 05:00 fall inside the interval on either side of midnight; 10:00 and 21:00
		// fall outside it.
		assertTrue(BatteryReceiver.validRange(app));
		nightIntervalAt(5, 0);
		assertTrue(BatteryReceiver.validRange(app));
		nightIntervalAt(10, 0);
		assertFalse(BatteryReceiver.validRange(app));
		nightIntervalAt(21, 0);
		assertFalse(BatteryReceiver.validRange(app));
	}

	@Test
	public void packageReplacedStartsBatteryService() {
		// Robolectric registers manifest receivers by action alone, so the host's delivery of this
		// package: intent is done here.
		Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()));
		// Every registered receiver whose filter has the action is called directly with the
		// package: data intact.
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			if (wrapper.getIntentFilter().hasAction(Intent.ACTION_PACKAGE_REPLACED))
				wrapper.getBroadcastReceiver().onReceive(app, replaced);
		}
		assertEquals(BatteryService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
