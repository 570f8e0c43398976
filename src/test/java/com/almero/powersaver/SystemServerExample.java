package com.almero.powersaver;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.almero.powersaver.service.ScreenService;
import com.almero.powersaver.util.Data;
import com.almero.powersaver.util.PowerSaver;
import com.android.server.PowerSaverService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The system server's part, and no more: `mvn -B test -Dtest=SystemServerExample [-Ddevice=FILE]`
 * starts PowerSaverService, lets the app's service write the restrictions file for the first app
 * on the stand-in device, and prints what restrictBroadcast and restrictService answer for it
 * and for the last app, with the screen off and then on.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemServerExample {
	@Test
	public void systemServer() throws Exception {
		Context context = Device.setUp();
		PowerSaverService server = PowerSaverService.getInstance();
		server.init(context);

		PowerSaver.getInstance().setContext(context);
		List<Data> apps = PowerSaver.getInstance().getAppLists(0, 1);
		Data restricted = apps.get(0);
		Data free = apps.get(apps.size() - 1);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(restricted.pkgName, true).commit();
		Robolectric.buildService(ScreenService.class).create();
		ShadowLooper.idleMainLooper();
		System.out.println("restrictions.xml read, restricted uids: " + java.util.Arrays.toString(server.getRestrictedUIDs()));

		for (String screen : new String[] { Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON }) {
			context.sendBroadcast(new Intent(screen));
			ShadowLooper.idleMainLooper();
			Device.join(PowerSaver.getInstance(), "setAppRBD");
			System.out.println(screen.equals(Intent.ACTION_SCREEN_OFF) ? "Screen off:" : "Screen on:");
			for (Data app : new Data[] { restricted, free }) {
				System.out.println("  " + app.pkgName + " (uid " + app.uid + "): restrictBroadcast "
						+ server.restrictBroadcast(new Intent("com.example.PING").setPackage(app.pkgName), app.uid, null)
						+ ", restrictService " + server.restrictService(new Intent("com.example.SYNC"), Device.serviceInfo(context, app.pkgName), null));
			}
		}
	}
}
