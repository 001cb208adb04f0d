/*
 * Robolectric tests that drive the other screens through clicks, key events and dialogs, then read
 * back views, toasts, preferences and broadcasts. The dialog helper idles the main looper before
 * and after each step, so posted dialogs appear and their listeners' work runs. The file-explorer
 * tests make AsyncTask run inline, so each folder listing arrives on the same thread. Steps within
 * a test depend on their order, because each click changes stored preferences that later
 * assertions read.
 */
package com.belrorio.batterynotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrorio.batterynotifier.util.Globals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

/**
 * Settings, InfoActivity, FileExplorer and the menu, each opened as the app opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	private boolean preference(String key, boolean defaultValue) {
		// Callers pass the opposite of the value they expect as the default, so a key that was
		// never written fails the assertion.
		return Globals.loadBooleanPreferences(key, "preferences", app, defaultValue);
	}

	private void pickTime(int hour, int minute) {
		// Idling first lets a dialog posted by the previous click be shown before it is fetched as
		// the latest one.
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		// The positive button fires the time-set listener; the second idle runs what it queues,
		// such as opening the chained end picker.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int iconOf(ImageView image) {
		// The resource id the drawable was built from, so icons can be compared by id.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void settingsPickTheIntervalToggleItAndSaveTheCheckboxes() {
		ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
		Settings settings = controller.get();
		// "-" stands for no stored start time.
		assertEquals("-", settings.tStartHour.getText().toString());
		assertEquals(R.drawable.ic_block_white_24dp, iconOf(settings.iEnable));

		// Without both times the enable button opens the start picker, which chains to the end one.
		// The open picker comes back when the screen is re-created, e.g. on rotation.
		settings.bEnable.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The recreated activity's picker takes the picks below, so settings is reassigned to read
		// the new views.
		settings = controller.recreate().get();
		pickTime(22, 0);
		pickTime(6, 30);
		// The label must equal the stored start millis formatted by getTime, which ties the view
		// to the saved value.
		assertEquals(Globals.getTime(Globals.loadLongPreferences("sleep_interval_start", "preferences", app, 0L), app), settings.tStartHour.getText().toString());
		assertTrue(preference("sleep_interval_enabled", false));
		assertEquals(R.drawable.ic_access_time_white_24dp, iconOf(settings.iEnable));

		// With both times stored, the same button now switches the interval off.
		settings.bEnable.performClick();
		assertFalse(preference("sleep_interval_enabled", true));
		assertEquals(R.drawable.ic_block_white_24dp, iconOf(settings.iEnable));
		assertEquals(app.getString(R.string.sleep_interval) + " " + app.getString(R.string.disabled), ShadowToast.getTextOfLatestToast());

		// Each click stores false for its preference; the restore below puts all three back to
		// true.
		settings.cMaxVolume.performClick();
		settings.cIgnoreAudioProfile.performClick();
		settings.cEnableTaskRepeater.performClick();
		assertFalse(preference("max_media_volume", true));
		assertFalse(preference("ignore_audio_profile", true));
		assertFalse(preference("task_repeater_enabled", true));

		// Restore also resets the interval start to 0, which brings the label back to "-".
		shadowOf(settings).clickMenuItem(R.id.restore);
		assertTrue(preference("max_media_volume", false) && preference("ignore_audio_profile", false) && preference("task_repeater_enabled", false));
		assertEquals(0L, Globals.loadLongPreferences("sleep_interval_start", "preferences", app, -1L));
		assertEquals("-", settings.tStartHour.getText().toString());
		assertEquals(app.getString(R.string.restore_successfully), ShadowToast.getTextOfLatestToast());

		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void settingsDismissingTheEndPickerClearsTheInterval() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// Tapping the end time with no start stored opens no picker.
		settings.lEndHour.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, ShadowDialog.getLatestDialog());

		settings.lStartHour.performClick();
		pickTime(22, 0);
		assertTrue(Globals.loadLongPreferences("sleep_interval_start", "preferences", app, 0L) > 0);
		// Dismissing the chained end picker clears the start already saved and leaves the interval
		// disabled.
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0L, Globals.loadLongPreferences("sleep_interval_start", "preferences", app, -1L));
		assertEquals("-", settings.tStartHour.getText().toString());
		assertFalse(preference("sleep_interval_enabled", true));
	}

	@Test
	public void infoActivityShowsItsExtras() {
		Intent intent = new Intent(app, InfoActivity.class).putExtra("INFO_TITLE", "Charged").putExtra("INFO_DETAIL", "80%");
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
		assertEquals("Charged", ((TextView) info.findViewById(R.id.tInfoTitle)).getText().toString());
		assertEquals("80%", ((TextView) info.findViewById(R.id.tInfoDetail)).getText().toString());

		// Without the title extra the title falls back to the app name and the detail view is
		// hidden.
		intent = new Intent(app, InfoActivity.class).putExtra("OTHER", 1);
		info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
		assertEquals(app.getString(R.string.app_name), ((TextView) info.findViewById(R.id.tInfoTitle)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.tInfoDetail).getVisibility());
	}

	@Test
	public void fileExplorerOpensFoldersPicksAFileAndGoesBack() throws Exception {
		// AsyncTask work runs inline, so listings finish before the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		File root = Environment.getExternalStorageDirectory();
		File music = new File(root, "Music");
		music.mkdirs();
		File song = new File(music, "song.mp3");
		try (FileOutputStream out = new FileOutputStream(song)) {
			// 1500 bytes is later shown as 1.5 kB in SI units.
			out.write(new byte[1500]);
		}
		FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = explorer.getListView();
		assertEquals(root.getAbsolutePath(), explorer.tPath.getText().toString());
		// Music is the only entry under the root, so it is row 0.
		View folderRow = list.getAdapter().getView(0, null, list);
		assertEquals("Music", ((TextView) folderRow.findViewById(R.id.text1)).getText().toString());
		assertEquals(R.drawable.ic_folder_white_18dp, iconOf((ImageView) folderRow.findViewById(R.id.iUserIcon)));
		// The marker drawable tells folders, deep orange, from files, blue grey.
		assertEquals(R.drawable.deep_orange_500_circle_drawable, shadowOf(folderRow.findViewById(R.id.btStopService).getBackground()).getCreatedFromResId());

		shadowOf(list).performItemClick(0);
		// A second tap before the new listing arrives still opens the folder that its row shows.
		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Inside a subfolder the label is shortened to ".../" plus the root folder's name and the
		// rest of the path.
		assertEquals(".../" + root.getName() + "/Music", explorer.tPath.getText().toString());
		View fileRow = list.getAdapter().getView(0, null, list);
		// Formatted with the default locale, because the decimal separator depends on it.
		assertEquals(String.format(Locale.getDefault(), "%.1f kB", 1.5), ((TextView) fileRow.findViewById(R.id.text)).getText().toString());
		assertEquals(R.drawable.ic_insert_drive_file_white_18dp, iconOf((ImageView) fileRow.findViewById(R.id.iUserIcon)));
		assertEquals(R.drawable.blue_grey_500_circle_drawable, shadowOf(fileRow.findViewById(R.id.btStopService).getBackground()).getCreatedFromResId());

		// Back goes up; at the top the first Back only warns.
		explorer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(root.getAbsolutePath(), explorer.tPath.getText().toString());
		explorer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// At the top, the first Back only shows this warning and the activity keeps running.
		assertEquals(app.getString(R.string.back_key_action), ShadowToast.getTextOfLatestToast());
		assertFalse(explorer.isFinishing());
		explorer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(explorer.isFinishing());
	}

	@Test
	public void fileExplorerBroadcastsThePickedFileAndExits() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		File folder = new File(Environment.getExternalStorageDirectory(), "Alarms");
		folder.mkdirs();
		File song = new File(folder, "bell.ogg");
		song.createNewFile();
		// The ROOT extra starts the listing at this folder, so bell.ogg is row 0.
		Intent intent = new Intent(app, FileExplorer.class).putExtra("ROOT", folder.getAbsolutePath());
		FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		shadowOf(explorer.getListView()).performItemClick(0);
		// Tapping a file opens a confirm dialog; its positive button broadcasts the path and
		// finishes the explorer.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// The last broadcast sent is the pick.
		Intent picked = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.belrorio.batterynotifier.PATH", picked.getAction());
		assertEquals(song.getAbsolutePath(), picked.getStringExtra("PATH"));
		assertTrue(explorer.isFinishing());

		explorer = Robolectric.buildActivity(FileExplorer.class, intent).setup().get();
		// The exit control finishes the explorer without a pick.
		explorer.lExit.performClick();
		assertTrue(explorer.isFinishing());
	}

	@Test
	public void menuWithoutItemsShowsAnErrorAndCloses() {
		// Written out in full because this menu class has the same simple name as the launcher in
		// this test's own package.
		com.belrorio.batterynotifier.menu.ListTemplatesActivity menu = Robolectric.buildActivity(com.belrorio.batterynotifier.menu.ListTemplatesActivity.class).setup().get();
		assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		assertTrue(menu.isFinishing());
	}

	@Test
	public void readableByteCountInBothUnits() {
		// With SI units (true), 999 stays in bytes and 1500 / 1000 gives 1.5 kB. With binary units
		// (false), 2048 / 1024 gives 2.0 KiB.
		assertEquals("999 B", FileExplorer.getReadableByteCount(999, true));
		assertEquals(String.format("%.1f kB", 1.5), FileExplorer.getReadableByteCount(1500, true));
		assertEquals(String.format("%.1f KiB", 2.0), FileExplorer.getReadableByteCount(2048, false));
	}
}
