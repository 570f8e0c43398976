/*
 * Drives PowerSaverService through real broadcasts on Robolectric's main looper and checks which
 * broadcasts and service starts it holds back. setUp marks two packages in the default
 * preferences, initialises the service, then reads the restriction file and turns the screen off.
 * Held broadcasts and service starts are then observed through the records of the shadow
 * application.
 */
package com.android.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.almero.powersaver.Device;
import com.almero.powersaver.util.PowerSaver;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PowerSaverServiceTest {
	private Context context;
	private PowerSaverService server;

	@Before
	public void setUp() throws Exception {
		context = Device.setUp("stubs/device.txt", "");
		// The tests below treat these two packages as restricted even under an unlisted uid such
		// as 10012.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("com.facebook.katana", true)
				.putBoolean("com.example.weather", true).commit();
		PowerSaver.getInstance().setContext(context);
		PowerSaver.getInstance().writeRestrictedListLocked(false);
		server = PowerSaverService.getInstance();
		server.init(context);
		// After these two broadcasts the service reports POWER_SAVER_READ_COMPLETE, screen off and
		// restricted uids {10010, 10011}, the state every test starts from.
		send(PowerSaverService.ACTION_POWERSAVER_READ_FILE, Intent.ACTION_SCREEN_OFF);
	}

	/**
	 * Idles the main looper after each broadcast so that its receiver has run before the next one
	 * is sent. The tests rely on this order, for example turning the saver on before the screen.
	 */
	private void send(String... actions) {
		for (String action : actions) {
			context.sendBroadcast(new Intent(action));
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * True means the service held back the start for the service info of pkgName. The last
	 * argument is null in every call.
	 */
	private boolean service(String pkgName, Intent intent) throws Exception {
		return server.restrictService(intent, Device.serviceInfo(context, pkgName), null);
	}

	@Test
	public void broadcastsSetStatusScreenAndRestrictedUids() throws Exception {
		assertEquals(PowerSaverService.POWER_SAVER_READ_COMPLETE, server.getStatus());
		assertFalse(server.getScreenOnOff());
		assertArrayEquals(new int[] { 10010, 10011 }, server.getRestrictedUIDs());
		send(PowerSaverService.ACTION_POWERSAVER_TURN_OFF);
		assertEquals(PowerSaverService.POWER_SAVER_OFF, server.getStatus());
		send(PowerSaverService.ACTION_POWERSAVER_TURN_ON, Intent.ACTION_SCREEN_ON);
		assertEquals(PowerSaverService.POWER_SAVER_ON, server.getStatus());
		assertTrue(server.getScreenOnOff());

		File file = new File("data/system/restrictions.xml");
		// A missing file leaves the previously read uids in place, while a file holding an empty
		// users element clears them to null.
		file.delete();
		send(PowerSaverService.ACTION_POWERSAVER_READ_FILE);
		assertArrayEquals(new int[] { 10010, 10011 }, server.getRestrictedUIDs());
		try (FileWriter writer = new FileWriter(file)) {
			writer.write("<users></users>");
		}
		send(PowerSaverService.ACTION_POWERSAVER_READ_FILE);
		assertNull(server.getRestrictedUIDs());
	}

	@Test
	public void broadcastsToRestrictedAppsWaitWhileTheScreenIsOffAndTheSaverOn() {
		// The intent's package decides when it is set, and otherwise the uid does: 10011 is listed
		// and 10012 is not. So katana is held under 10012, and calendar is let through under
		// 10011.
		assertTrue(server.restrictBroadcast(new Intent("x"), 10011, null));
		assertFalse(server.restrictBroadcast(new Intent("x"), 10012, null));
		assertTrue(server.restrictBroadcast(new Intent("x").setPackage("com.facebook.katana"), 10012, null));
		assertFalse(server.restrictBroadcast(new Intent("x").setPackage("com.example.calendar"), 10011, null));
		// Once the saver is off, or the screen is on, nothing is held.
		send(PowerSaverService.ACTION_POWERSAVER_TURN_OFF);
		assertFalse(server.restrictBroadcast(new Intent("x"), 10011, null));
		send(PowerSaverService.ACTION_POWERSAVER_TURN_ON, Intent.ACTION_SCREEN_ON);
		assertFalse(server.restrictBroadcast(new Intent("x"), 10011, null));
	}

	@Test
	public void heldBroadcastsOfTheTwoAppsGoOutOnceWhenTheScreenTurnsOn() {
		Intent held = new Intent("held").setPackage("com.facebook.katana");
		// The same intent held twice is delivered only once when the screen comes on.
		server.restrictBroadcast(held, 10010, null);
		server.restrictBroadcast(held, 10010, null);
		server.restrictBroadcast(new Intent("other").setPackage("com.example.weather"), 10011, null);
		send(Intent.ACTION_SCREEN_ON);
		// Advancing the clock by 100 ms lets any delivery delayed after screen-on run.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(1, countOf("held"));
		// The weather intent held under uid 10011 is not among the sent broadcasts.
		assertEquals(0, countOf("other"));
		send(Intent.ACTION_SCREEN_OFF);
		server.restrictBroadcast(held, 10010, null);
		// Turning the saver off before the screen comes on leaves the newly held intent unsent, so
		// the count stays 1.
		send(PowerSaverService.ACTION_POWERSAVER_TURN_OFF, Intent.ACTION_SCREEN_ON);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(1, countOf("held"));
	}

	private int countOf(String action) {
		int count = 0;
		// Counts every recorded sendBroadcast with this action. This includes the test's own
		// control broadcasts, whose actions differ.
		for (Intent sent : shadowOf((Application) context).getBroadcastIntents()) {
			count += action.equals(sent.getAction()) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void serviceStartsOfRestrictedAppsWaitAndStartOnceWhenTheScreenTurnsOn() throws Exception {
		Intent held = new Intent("sync").setPackage("com.example.weather");
		assertTrue(service("com.example.weather", held));
		assertTrue(service("com.example.weather", held));
		assertFalse(service("com.example.calendar", new Intent("sync")));
		send(Intent.ACTION_SCREEN_ON);
		// With the screen on, starts are no longer held.
		assertFalse(service("com.example.weather", held));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// getNextStartedService removes from the shadow's queue, so the null that follows shows
		// that the two held starts produced one start.
		assertEquals(held, shadowOf((Application) context).getNextStartedService());
		assertNull(shadowOf((Application) context).getNextStartedService());
	}
}
