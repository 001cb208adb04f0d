/*
 * Shows a title-less info screen whose title and detail text come from the launching Intent's
 * "INFO_TITLE" and "INFO_DETAIL" extras. onCreate sets the layout, looks up both TextViews, then
 * fills each one and hides it when Globals.isValidValue rejects its value. The ActivityDynamics
 * style hooks are empty here, and onDestroy calls releaseResources, which does nothing.
 */
package com.belrorio.batterynotifier;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belrorio.batterynotifier.util.Globals;

public class InfoActivity extends Activity implements ActivityDynamics {
	public final static String TAG = "InfoActivity";
	
	private Activity activity;
	Resources res;
	String infoDetail, infoTitle;
	
	TextView tInfoTitle, tInfoDetail;
	
	/**
	 * Must run after setContentView, because findViewById searches the inflated layout.
	 */
	private void initViews() {
		tInfoTitle = (TextView) findViewById(R.id.tInfoTitle);
		tInfoDetail = (TextView) findViewById(R.id.tInfoDetail);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before content is added, so this
		// precedes setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_info);
		// Setup Activity
		activity = this;
		res = getResources();
		// Init Views
		initViews();
		
		Intent intent = getIntent();
		if(intent != null) {
			Bundle bundle = intent.getExtras();
			if(bundle != null) {
				// A missing or null "INFO_TITLE" falls back to the app name; without any extras
				// both views keep their layout text.
				infoTitle = bundle.getString("INFO_TITLE", res.getString(R.string.app_name));
				infoDetail = bundle.getString("INFO_DETAIL", "");
				
				tInfoDetail.setText(infoDetail);
				// GONE rather than INVISIBLE, so a hidden view takes no layout space.
				tInfoDetail.setVisibility(Globals.isValidValue(infoDetail) ? View.VISIBLE : View.GONE);
				
				tInfoTitle.setText(infoTitle);
				tInfoTitle.setVisibility(Globals.isValidValue(infoTitle) ? View.VISIBLE : View.GONE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseResources();
	}
	
	@Override
	public void setCustomStyle(String newTheme) {

	}

	@Override
	public void setActionBarCustomStyle(String color) {

	}

	@Override
	public void setBottomActionBarCustomStyle(String colorName) {

	}

	@Override
	public void releaseResources() {
	}
	
	
}
