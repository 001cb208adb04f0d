/*
 * Hosts the sleep-interval and audio/task option settings, keeping each control in sync with a
 * shared "preferences" store through Globals. onCreate stores the activity in a static field
 * before building the views, because initViews, the click handler and the nested time picker all
 * use that field as the preference context. Sleep mode needs a start and an end time: a zero
 * stored time means "unset". Setting the start time opens the end picker, and setting the end time
 * turns sleep mode on. Closing a picker without a complete interval resets the whole sleep
 * configuration, and every preference write sets the static settingsChanged flag.
 */
package com.belrorio.batterynotifier;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belrorio.batterynotifier.util.Globals;

import java.util.Calendar;

public class Settings extends Activity implements View.OnClickListener, ActivityDynamics {
	
	/**
	 * Set in onCreate and used as the context for preference reads and writes, including those
	 * made from TimePickerFragment, which also updates this screen through it.
	 */
	public static Settings settingsActivity = null;

	/**
	 * Set to true after each preference write made from this screen; nothing in this class clears
	 * it.
	 */
	public static boolean settingsChanged = false;
	
	//Button of enable sleep mode
	public Button bEnable = null;
	//Enable sleep mode icon
	public ImageView iEnable = null;
	//TextViews with the hours of mode sleep
	public TextView tStartHour = null;
	public TextView tEndHour = null;
	//View containers where begin and end hour
	public View lStartHour = null;
	public View lEndHour = null;
	//Sleep mode mode enabled?
	public boolean sleepModeEnabled = false;

	//CheckBoxes for ignore audio profile, max media volume and task repeater
	public CheckBox cIgnoreAudioProfile;
	/**
	 * These defaults are replaced in initViews by the stored values, which also default to true.
	 */
	public boolean ignoreAudioProfile = true;
	public CheckBox cMaxVolume;
	public boolean maxMediaVolume = true;
	public CheckBox cEnableTaskRepeater;
	public boolean taskRepeaterEnabled = true;

	//Reference to the resources
	Resources res;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before initViews, which reads preferences with settingsActivity as the
		// context.
		settingsActivity = this;
		res = getResources();

		//Set up view and app theme
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.settings);

		initViews();

		//Set deep orange color for the action bar
		setCustomStyle("deep_orange");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.settings_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.restore:
			restoreSettings();
			break;
		case android.R.id.home:
			finish();
			break;
		}
		// Home is shown as an up arrow by setActionBarCustomStyle, so tapping it ends up here and
		// closes the screen.
		return false;
	}
	
	/**
	 * Restores settings: all settings to true values and sleep mode
	 * to the default values
	 */
	private void restoreSettings () {
		// Any failure is only printed, so the success toast is skipped and the settings written
		// before the failure stay written.
		try {
			//Sleep mode to default values
			restoreSleepModeSettings();
			
			//Default value for ignore audio profile checkbox and its to true
			Globals.savePreferences("ignore_audio_profile", true, "preferences", settingsActivity);
			cIgnoreAudioProfile.setChecked(true);
			
			//Default value for max media volume checkbox and its to true
			Globals.savePreferences("max_media_volume", true, "preferences", settingsActivity);
			cMaxVolume.setChecked(true);
			
			//Default value for task repeater checkbox and its to true
			Globals.savePreferences("task_repeater_enabled", true, "preferences", settingsActivity);
			cEnableTaskRepeater.setChecked(true);
			
			Settings.settingsChanged = true;
			
			//Show succesfully message
			Globals.showToastMessage(Globals.getStringFromResources(R.string.restore_successfully, settingsActivity), settingsActivity);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public void enableSleepMode (boolean enabled) {
		sleepModeEnabled = enabled;
		// Persisted before the redraw, so the stored flag and the icon cannot disagree after this
		// call.
		Globals.savePreferences("sleep_interval_enabled", sleepModeEnabled, "preferences", settingsActivity);
		
		refreshSleepModeView();
	}
	
	public void refreshSleepModeView () {
		if (sleepModeEnabled) {
			// Drawables are looked up by name at runtime; getIdentifier returns 0 when no resource
			// has that name.
			int drawableId = res.getIdentifier("deep_orange_500_circle_drawable", "drawable", getPackageName());
			bEnable.setBackgroundResource(drawableId);
			// Uses the fully qualified "package:type/name" form, which is why the type and package
			// arguments are null.
			drawableId = res.getIdentifier("com.belrorio.batterynotifier:drawable/ic_access_time_white_24dp", null, null);
			iEnable.setImageResource(drawableId);	
		} else {
			int drawableId = res.getIdentifier("blue_grey_500_circle_drawable", "drawable", getPackageName());
			bEnable.setBackgroundResource(drawableId);
			drawableId = res.getIdentifier("com.belrorio.batterynotifier:drawable/ic_block_white_24dp", null, null);
			iEnable.setImageResource(drawableId);
		}
	}
	
	private void initViews () {
		lStartHour = findViewById(R.id.lStartHour);
		lStartHour.setOnClickListener(this);
		tStartHour = (TextView)findViewById(R.id.tStartHour);
		// A stored value of 0 means the hour was never chosen, so the layout's own text is left in
		// place.
		long startHour = Globals.loadLongPreferences("sleep_interval_start", "preferences", settingsActivity, 0L);
		if (startHour > 0)
			tStartHour.setText(Globals.getTime(startHour, settingsActivity));
		
		lEndHour = findViewById(R.id.lEndHour);
		lEndHour.setOnClickListener(this);
		tEndHour = (TextView)findViewById(R.id.tEndHour);
		long endHour = Globals.loadLongPreferences("sleep_interval_end", "preferences", settingsActivity, 0L);
		if (endHour > 0)
			tEndHour.setText(Globals.getTime(endHour, settingsActivity));
		
		bEnable = (Button)findViewById(R.id.bEnable);
		bEnable.setOnClickListener(this);
		iEnable = (ImageView)findViewById(R.id.iEnable);
		// The stored flag decides the button colour and icon before the screen is first shown.
		sleepModeEnabled = Globals.loadBooleanPreferences("sleep_interval_enabled", "preferences", settingsActivity, false);
		refreshSleepModeView();
		
		cIgnoreAudioProfile = (CheckBox)findViewById(R.id.cIgnoreAudioProfile);
		cIgnoreAudioProfile.setOnClickListener(this);
		// The stored value, default true, drives both the field and the checkbox state.
		ignoreAudioProfile = Globals.loadBooleanPreferences("ignore_audio_profile", "preferences", settingsActivity, true);
		cIgnoreAudioProfile.setChecked(ignoreAudioProfile);
		
		cMaxVolume = (CheckBox)findViewById(R.id.cMaxVolume);
		cMaxVolume.setOnClickListener(this);
		maxMediaVolume = Globals.loadBooleanPreferences("max_media_volume", "preferences", settingsActivity, true);
		cMaxVolume.setChecked(maxMediaVolume);

		cEnableTaskRepeater = (CheckBox)findViewById(R.id.cEnableTaskRepeater);
		cEnableTaskRepeater.setOnClickListener(this);
		taskRepeaterEnabled = Globals.loadBooleanPreferences("task_repeater_enabled", "preferences", settingsActivity, true);
		cEnableTaskRepeater.setChecked(taskRepeaterEnabled);
	}
	
	@Override
	public void setCustomStyle (String styleName) {
		try {
			//Checks that the '500' style color exists before applying it
			int styleId = res.getIdentifier(styleName + "_500", "color", getPackageName());
			// getColor throws when the id is 0 or unknown, so a missing colour skips the action
			// bar styling and is only printed.
			res.getColor(styleId);
			setActionBarCustomStyle(styleName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setActionBarCustomStyle(String styleName) {
		try {
			//Getting '500' style color
			int styleId = res.getIdentifier(styleName + "_500", "color", getPackageName());
			int color500style = res.getColor(styleId);
			
			//Set the top action bar color with '500' color of the preference
			ColorDrawable colorActionBar = new ColorDrawable(color500style);
			ActionBar actionBar = getActionBar();
			actionBar.setBackgroundDrawable(colorActionBar);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setBottomActionBarCustomStyle(String styleName) {
	}

	@Override
	public void releaseResources() {

	}
	
	@Override
	public void onClick(View v) {
		
		// Both times are re-read on each click, so the checks below see values just saved by a
		// picker.
		long startHour = Globals.loadLongPreferences("sleep_interval_start", "preferences", settingsActivity, 0L);
		long endHour = Globals.loadLongPreferences("sleep_interval_end", "preferences", settingsActivity, 0L);
		
		switch (v.getId()) {
		case R.id.bEnable:
			// With either time unset, the button starts the picker chain (start, then end, then
			// enable) instead of toggling. For example, start=0 opens the start picker.
			if (!(startHour > 0 && endHour > 0)) {
				showTimePickerDialog("sleep_interval_start", tStartHour, res.getString(R.string.start_stand_by));
			} else {
				enableSleepMode(!sleepModeEnabled);
				// sleepModeEnabled already holds the toggled value here, so the toast reports the
				// new state.
				Globals.showToastMessage(res.getString(R.string.sleep_interval) + " " + (sleepModeEnabled ? res.getString(R.string.enabled) : res.getString(R.string.disabled)), settingsActivity);
				settingsChanged = true;
			}
			break;
		case R.id.lStartHour:
			showTimePickerDialog("sleep_interval_start", tStartHour, res.getString(R.string.start_stand_by));
			break;
		case R.id.lEndHour:
			// The end hour can only be picked once a start hour exists.
			if (startHour > 0) {
				showTimePickerDialog("sleep_interval_end", tEndHour, res.getString(R.string.end_stand_by));
			}
			break;
			
		case R.id.cIgnoreAudioProfile:
			// The click listener runs after the checkbox has toggled, so isChecked() is the new
			// value being saved.
			Globals.savePreferences("ignore_audio_profile", cIgnoreAudioProfile.isChecked(), "preferences", settingsActivity);
			settingsChanged = true;
			break;
		case R.id.cMaxVolume:
			Globals.savePreferences("max_media_volume", cMaxVolume.isChecked(), "preferences", settingsActivity);
			settingsChanged = true;
			break;
		case R.id.cEnableTaskRepeater:
			Globals.savePreferences("task_repeater_enabled", cEnableTaskRepeater.isChecked(), "preferences", settingsActivity);
			settingsChanged = true;
			break;
		}
	}
	
	public void showTimePickerDialog (String preferenceKey, TextView textView, String title) {
		DialogFragment newFragment = new TimePickerFragment(preferenceKey, textView, title);
		// The "timePicker" tag is shared by the start and end pickers.
		newFragment.show(getFragmentManager(), "timePicker");
	}
	
	public void restoreSleepModeSettings () {
		enableSleepMode(false);
		// Zero is the "unset" marker that onClick, initViews and onDismiss test for.
		Globals.savePreferences("sleep_interval_start", 0L, "preferences", getApplicationContext());
		tStartHour.setText("-");
		Globals.savePreferences("sleep_interval_end", 0L, "preferences", getApplicationContext());
		tEndHour.setText("-");
		settingsChanged = true;
	}
	
	/**
	 * Static with an empty constructor, so the framework can re-create an open picker from its
	 * arguments when the activity is re-created, e.g. on rotation.
	 */
	@SuppressLint("ValidFragment")
	public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
		
		private String preferenceKey = "";
		private TextView textView = null;
		private String title = "";
		/**
		 * time holds the chosen time of day on the current date as epoch milliseconds. timeSet
		 * records whether this picker instance saved a time.
		 */
		long time = 0;
		boolean timeSet = false;
		
		public TimePickerFragment () {
		}
		
		/**
		 * Only the TextView's id goes into the arguments; onCreateDialog finds the view again in
		 * the current activity.
		 */
		public TimePickerFragment (String preferenceKey, TextView textView, String title) {
			Bundle arguments = new Bundle();
			arguments.putString("preferenceKey", preferenceKey);
			arguments.putInt("textView", textView.getId());
			arguments.putString("title", title);
			setArguments(arguments);
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			preferenceKey = getArguments().getString("preferenceKey");
			textView = (TextView) getActivity().findViewById(getArguments().getInt("textView"));
			title = getArguments().getString("title");
		    //Use the current time as the default values for the picker
			final Calendar c = Calendar.getInstance();
			// The picker opens at the current time and uses 12- or 24-hour mode according to the
			// device setting.
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
	
			//Create a new instance of TimePickerDialog and return it
		    TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
		    dialog.setTitle(title);
		    return dialog;
		}

		//Resets sleep mode when the dialog is closed without a complete interval
		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			
			long startHour = Globals.loadLongPreferences("sleep_interval_start", "preferences", settingsActivity, 0L);
			long endHour = Globals.loadLongPreferences("sleep_interval_end", "preferences", settingsActivity, 0L);
			
			// timeSet belongs to this picker only. If the start is saved and the end picker is
			// then dismissed, end is still 0 and this picker's timeSet is false, so the start time
			// is cleared as well. A picker that saved its time skips the reset.
			if (!timeSet && (startHour == 0 || endHour == 0)) {
				settingsActivity.restoreSleepModeSettings();
			}
		}
	
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// A callback that arrives when the picker is no longer displayed is ignored, so
			// nothing is saved or chained.
			if (view.isShown()) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
				// Seconds and milliseconds are zeroed, so picking 22:30 stores today at
				// 22:30:00.000. That value is always above 0 and therefore counts as set.
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				this.time = calendar.getTimeInMillis();
				textView.setText(Globals.getTime(time, settingsActivity));
				Globals.savePreferences(preferenceKey, time, "preferences", settingsActivity.getApplicationContext());
				settingsChanged = true;
				this.timeSet = true;
				
				//Start hour set? Then ask for the end hour
				if (preferenceKey.equals("sleep_interval_start")) {
					// The chain goes on to the end picker. Its own onTimeSet then takes the else
					// branch and enables sleep mode.
					settingsActivity.showTimePickerDialog("sleep_interval_end", settingsActivity.tEndHour, settingsActivity.res.getString(R.string.end_stand_by));
				} else {
					// Also reached when only the end hour is edited from lEndHour.
					settingsActivity.enableSleepMode (true);
				}
			}
		}
	}

}
