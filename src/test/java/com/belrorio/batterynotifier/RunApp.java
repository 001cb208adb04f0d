/*
 * Plays the host's start sequence in order. The launch intent is resolved from the package
 * manager, and that activity is built through setup. Then the first service it started is created
 * and started with the same intent. Only after that are the receivers for ACTION_BATTERY_CHANGED
 * looked up, because the service registers its receiver when it is created.
 */
package com.belrorio.batterynotifier;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start (mvn -q test -Dtest=RunApp): Robolectric plays the host. It launches the app's
 * launcher activity, prints its screen, and creates the service that the activity started.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails with this message if the manifest declares no launcher activity.
		assertNotNull("no launcher activity", launch);
		// The cast is unchecked, hence the suppression on the method.
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
		System.out.println("Started " + activityClass.getName() + ": " + activity.getTitle());
		// Read by the list id that ListActivity uses for its view.
		ListAdapter rows = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
		System.out.println(rows.getCount() + " stored templates");
		for (int i = 0; i < rows.getCount(); i++) {
			System.out.println("  " + rows.getItem(i));
		}

		// getNextStartedService takes the head of the queue, so this is the first service the
		// activity started.
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("the launcher started no service", started);
		Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
		// The started intent is passed on, so the service sees the same extras it was started
		// with.
		Robolectric.buildService(serviceClass, started).create().startCommand(0, 1);
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			if (wrapper.getIntentFilter().hasAction(Intent.ACTION_BATTERY_CHANGED)) {
				System.out.println(serviceClass.getSimpleName() + " runs; " + wrapper.getBroadcastReceiver().getClass().getSimpleName()
						+ " now listens for " + Intent.ACTION_BATTERY_CHANGED);
			}
		}
	}
}
