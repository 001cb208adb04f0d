/*
 * Launcher screen: on creation it starts the battery service, then reads each category's templates
 * in ascending level through TemplateDAO and turns each one into a text row of a plain list. The
 * DAO is opened, read and closed within onCreate, so the screen keeps no database connection while
 * it is shown.
 */
package com.belrorio.batterynotifier;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.belrorio.batterynotifier.dao.TemplateDAO;
import com.belrorio.batterynotifier.model.Template;
import com.belrorio.batterynotifier.util.Globals;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: starts BatteryService and lists the stored templates, one row each.
 */
public class ListTemplatesActivity extends ListActivity {
	
	/**
	 * Queried in this order, so rows come grouped by category and sorted by level inside each
	 * group.
	 */
	private static final String[] CATEGORIES = {"CHARGING_LEVEL", "DISCHARGING_LEVEL", "PLUGGED", "UNPLUGGED"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The service is named by package and class strings; null extras means the intent carries
		// none.
		Globals.startGenericService(this, "com.belrorio.batterynotifier", "com.belrorio.batterynotifier.services.BatteryService", null, Intent.FLAG_ACTIVITY_NEW_TASK);
		
		TemplateDAO templateDao = new TemplateDAO(this);
		List<String> rows = new ArrayList<String>();
		for (String category : CATEGORIES) {
			for (Template template : templateDao.getTemplates(category, "ASC")) {
				// For example, a MEDIA template at 80 in CHARGING_LEVEL becomes "CHARGING_LEVEL
				// 80%: MEDIA /sdcard/full.mp3"; a TTS row shows its spoken text instead of a path.
				rows.add(category + " " + template.getLevel() + "%: " + template.getType() + " "
						+ ("TTS".equals(template.getType()) ? template.getText() : template.getPath()));
			}
		}
		// Closing here is fine because every row is already copied into a string.
		templateDao.close();
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
