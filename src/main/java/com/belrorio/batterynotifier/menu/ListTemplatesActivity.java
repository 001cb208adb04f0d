/*
 * Shows a list of templates for a configuration name read from the launching intent ("MENU" when
 * none is given). getMenuConfiguration builds the list. An empty or null result shows an error
 * toast and closes the screen; otherwise the list is shown through ListTemplatesAdapter. Tapping a
 * row passes the template's action on to another activity with FLAG_ACTIVITY_CLEAR_TOP and then
 * closes this one.
 */
package com.belrorio.batterynotifier.menu;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrorio.batterynotifier.R;
import com.belrorio.batterynotifier.util.Globals;

import java.util.ArrayList;
import java.util.List;

public class ListTemplatesActivity extends Activity implements AdapterView.OnItemClickListener {
	
	public static final String TAG = "ListTemplatesActivity";
	
	private Activity activity = null;
	
	private ListView lTemplates = null;
	
	private ListTemplatesAdapter mAdapter = null;
	
	private List<Template> mListTemplates = null;
	
	String configuration = "MENU";
	
	String itemType;
	String itemAction;
	int itemPosition;
	boolean itemHasAlarm;
	
	Resources res = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_menu);
		
		activity = this;
		res = getResources();
		
		initViews();
		
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			
			if (bundle != null) {
				// The two-argument getString returns "MENU" when the key is absent. The missing
				// int and boolean extras below read as 0 and false.
				configuration = bundle.getString("CONFIGURATION", "MENU");
				itemType = bundle.getString("ITEM_TYPE");
				itemAction = bundle.getString("ITEM_ACTION");
				itemPosition = bundle.getInt("ITEM_POSITION");
				itemHasAlarm = bundle.getBoolean("ITEM_HAS_ALARM");
			}
		}
		
		mListTemplates = getMenuConfiguration(configuration);
		
		// Both null and empty count as a failure.
		if (mListTemplates == null || mListTemplates.isEmpty()) {
			Globals.showToastMessage(Globals.getStringFromResources(R.string.error, activity), activity);
			finish();
		} else {
			mAdapter = new ListTemplatesAdapter(this, mListTemplates);
			lTemplates.setAdapter(mAdapter);
			lTemplates.setDivider(null);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void initViews () {
		lTemplates = (ListView)findViewById(R.id.lTemplates);
		lTemplates.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Template template = mAdapter.getItem(position);
		
		Bundle bundle = new Bundle();
		
		//Pass the selected menu action
		switch (configuration) {
		case "MENU":
			bundle.putString("MENU_ACTION", template.getAction());
			break;
		}
		Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP, com.belrorio.batterynotifier.ListTemplatesActivity.class);
		finish();
	}
	
	private List<Template> getMenuConfiguration (String configuration) {
		List<Template> listTemplates = null;
		// An exception is only printed, and whatever list exists at that point is returned to
		// onCreate, which checks it for null or empty.
		try {
			listTemplates = new ArrayList<Template>();
			
			switch (configuration) {
				case "MENU":
					break;	
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return listTemplates;
	}
	
}
