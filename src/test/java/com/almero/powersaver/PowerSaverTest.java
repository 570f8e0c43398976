/*
 * Checks the power-saver engine, its screen service, the boot receiver and the restrictions file
 * against the shipped device file. Before each test, Device.setUp resets the singletons and
 * empties data/system, and Facebook (10010) and weather (10011) are marked in preferences. Tests
 * reach the code through public calls, reflection on private fields, the service controller and
 * real broadcasts. The broadcast helper runs the main looper and then waits on the engine's worker
 * thread, so uid policies are settled before NetworkPolicyManager reads them back.
 */
package com.almero.powersaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.INetworkStatsService;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.almero.net.NetworkPolicyManager;
import com.almero.net.NetworkStatsService;
import com.almero.powersaver.service.BootupReceiver;
import com.almero.powersaver.service.ScreenService;
import com.almero.powersaver.util.Data;
import com.almero.powersaver.util.PowerSaver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class PowerSaverTest {
	// uids of the shipped device file: 10010 Facebook, 10011 weather, 10012 365 Calendar, 10013 카카오톡, 10014 #Tags, 10015 Diary
	private Context context;
	private SharedPreferences prefs;
	private NetworkPolicyManager policies;

	/**
	 * commit writes synchronously, so the marks are in place before any engine or service code
	 * reads them.
	 */
	@Before
	public void setUp() throws Exception {
		context = Device.setUp("stubs/device.txt", "");
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		policies = NetworkPolicyManager.from(context);
		prefs.edit().putBoolean("com.facebook.katana", true).putBoolean("com.example.weather", true).commit();
	}

	private ServiceController<ScreenService> start() {
		// create and then startCommand run onCreate and onStartCommand, with flags 0 and start id
		// 1.
		return Robolectric.buildService(ScreenService.class).create().startCommand(0, 1);
	}

	private void broadcast(String action) throws Exception {
		// Robolectric queues the broadcast on the main looper, so idling delivers it. The join
		// then waits up to ten seconds for the setAppRBD worker, and it returns at once if that
		// field is null.
		context.sendBroadcast(new Intent(action));
		ShadowLooper.idleMainLooper();
		Device.join(PowerSaver.getInstance(), "setAppRBD");
	}

	private List<String> sent() {
		List<String> actions = new ArrayList<String>();
		// Every intent sent through the application context is recorded, including the test's own
		// broadcasts, so indices count those too.
		for (Intent intent : shadowOf((android.app.Application) context).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	private String uids(List<Data> list) {
		StringBuilder uids = new StringBuilder();
		for (Data data : list) {
			uids.append(data.uid).append(' ');
		}
		// An empty list gives the empty string.
		return uids.toString().trim();
	}

	private String restrictions() throws Exception {
		// Throws if the file was never written, since Device.setUp deletes it before each test.
		return new String(Files.readAllBytes(new File("data/system/restrictions.xml").toPath()), "UTF-8");
	}

	@Test
	public void serviceStartGoesForegroundRestoresWritesAndAnnounces() throws Exception {
		// A marked app is left at policy 1 before the service starts. The start is expected to set
		// it back to POLICY_NONE and to list it in the file.
		policies.setUidPolicy(10011, 1);
		ServiceController<ScreenService> service = start();
		Notification noti = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals(R.drawable.stat_sys_saving, noti.getSmallIcon().getResId());
		assertEquals("Power saver", noti.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Background data of the chosen apps is blocked while the screen is off",
				noti.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Power saver is on", noti.tickerText.toString());
		assertTrue((noti.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(NetworkPolicyManager.POLICY_NONE, policies.getUidPolicy(10011));
		assertTrue(restrictions().contains("<user id=\"10011\" />"));
		// At this point only the service's own two broadcasts exist, in this order.
		assertEquals(Arrays.asList("ACTION_POWERSAVER_TURN_ON", "ACTION_POWERSAVER_READ_FILE"), sent());

		service.destroy();
		// destroy adds the third broadcast. After that, a screen-off is expected not to touch
		// 10011.
		assertEquals("ACTION_POWERSAVER_TURN_OFF", sent().get(2));
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertEquals(NetworkPolicyManager.POLICY_NONE, policies.getUidPolicy(10011));
	}

	@Test
	public void screenOffRestrictsCheckedAppsAndScreenOnReleasesThemOffEf63EvenWithTravelSet() throws Exception {
		// The travel setting is on but the model stays Device's default. Screen-off is therefore
		// expected to act per app and to leave mobile background data open.
		Settings.System.putInt(context.getContentResolver(), "traveler_mode_enable", 1);
		start();
		// 10010 is marked and already at policy 1, while 10012 is unmarked at policy 4.
		policies.setUidPolicy(10010, 1);
		policies.setUidPolicy(10012, 4);
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertEquals(1, policies.getUidPolicy(10011));
		// A marked app that already holds policy 1 when the screen goes off loses its mark in
		// preferences.
		assertFalse(prefs.getBoolean("com.facebook.katana", true));
		assertTrue(policies.getRestrictBackgroundWifi() && !policies.getRestrictBackground());
		broadcast(Intent.ACTION_SCREEN_ON);
		// Screen-on releases the uid that screen-off restricted, while 10010 and 10012 keep the
		// policies they had before.
		assertEquals(NetworkPolicyManager.POLICY_NONE, policies.getUidPolicy(10011));
		assertEquals(1, policies.getUidPolicy(10010));
		assertEquals(4, policies.getUidPolicy(10012));
		assertFalse(policies.getRestrictBackgroundWifi());
	}

	/** As if a forward pass had stopped at index 2: the worker walks back from there. */
	private void resumeReversePassFromIndex2(PowerSaver saver, int action) throws Exception {
		// Both fields and the action are set before startAppRBDThread, so the worker sees them.
		// The join lets the worker's policy writes finish before the caller asserts.
		Device.set(PowerSaver.class, saver, "operation", 1);
		Device.set(PowerSaver.class, saver, "RBDIndex", 2);
		saver.setcurrentAction(action);
		saver.startAppRBDThread();
		Device.join(saver, "setAppRBD");
	}

	@Test
	public void interruptedPassIsWalkedBackFromWhereItStopped() throws Exception {
		PowerSaver saver = PowerSaver.getInstance();
		saver.setContext(context);
		// Four apps are marked now: 10010, 10011, 10012 and 10013.
		prefs.edit().putBoolean("com.example.calendar", true).putBoolean("com.kakao.talk", true).commit();
		saver.setcurrentAction(2);
		saver.preSetAppRBD();
		// RBDlists is read by reflection. The same object is checked again further down, so
		// changes made to it in place show through pass.
		ArrayList<?> pass = (ArrayList<?>) Device.get(PowerSaver.class, saver, "RBDlists");
		assertEquals("10010 10012 10013 10011", uids((List<Data>) pass));
		for (int uid : new int[] { 10010, 10012, 10013, 10011 }) {
			// Every listed uid starts at policy 2, as if a forward pass had restricted them all.
			policies.setUidPolicyPersist(uid, 2, false);
		}
		resumeReversePassFromIndex2(saver, 1);
		// Walking back from index 2 covers indices 2, 1 and 0, which are 10013, 10012 and 10010.
		// Index 3, uid 10011, lies past the start and keeps policy 2.
		for (int uid : new int[] { 10010, 10012, 10013 }) {
			assertEquals(NetworkPolicyManager.POLICY_NONE, policies.getUidPolicy(uid));
		}
		assertEquals(2, policies.getUidPolicy(10011));
		assertFalse(policies.getRestrictBackgroundWifi());

		policies.setUidPolicy(10013, 1);
		resumeReversePassFromIndex2(saver, 2);
		// With 10013 moved to policy 1, the second walk back drops it from the list in place,
		// leaving 10010 10012 10011, and puts 10012 at policy 1.
		assertEquals("10010 10012 10011", uids((List<Data>) pass));
		assertEquals(1, policies.getUidPolicy(10012));
	}

	@Test
	public void travelModeRestrictsAllBackgroundDataWhileTheScreenIsOff() throws Exception {
		// In this test the model and the travel setting together make screen-off restrict all
		// background data. The earlier test had the setting without this model and did not.
		ShadowBuild.setModel("IM-A910S");
		Settings.System.putInt(context.getContentResolver(), "traveler_mode_enable", 1);
		ServiceController<ScreenService> service = start();
		assertEquals(Arrays.asList("ACTION_POWERSAVER_TURN_ON", "ACTION_POWERSAVER_READ_FILE"), sent());
		// 10012 is unmarked, yet the file lists it.
		assertTrue(restrictions().contains("<user id=\"10012\" />"));
		// The travel helper that the service holds owns the travelThread joined below.
		Object travel = Device.get(ScreenService.class, service.get(), "powerSaverTravel");
		// The loop runs once with global restriction off and once with it on, to check that
		// screen-on restores whichever value was there before.
		for (boolean before : new boolean[] { false, true }) {
			policies.setRestrictBackground(before);
			context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
			// Idling 300 ms of looper time also runs work posted with a delay up to that long.
			ShadowLooper.idleMainLooper(300, MILLISECONDS);
			Device.join(travel, "travelThread");
			assertTrue(policies.getRestrictBackground() && policies.getRestrictBackgroundWifi());
			context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
			ShadowLooper.idleMainLooper(300, MILLISECONDS);
			Device.join(travel, "travelThread");
			assertEquals(before, policies.getRestrictBackground());
			assertFalse(policies.getRestrictBackgroundWifi());
		}
		// The per-app policy of the marked 10011 stays open throughout travel mode.
		assertEquals(NetworkPolicyManager.POLICY_NONE, policies.getUidPolicy(10011));
		service.destroy();
		// Index 6 comes after TURN_ON, READ_FILE and the test's four screen broadcasts at indices
		// 2 to 5.
		assertEquals("ACTION_POWERSAVER_TURN_OFF", sent().get(6));
	}

	@Test
	public void travelStateChangesOnlyOnceEachWay() {
		// setTotalRBDOn and setTotalRBDOff each act only when the state changes. A repeated call
		// leaves alone a value that was set behind the engine's back, and setTravelStateInit lets
		// the next off call act again.
		PowerSaver saver = PowerSaver.getInstance();
		saver.setContext(context);
		saver.setTotalRBDOn();
		policies.setRestrictBackground(false);
		saver.setTotalRBDOn();
		assertFalse(policies.getRestrictBackground());
		saver.setTotalRBDOff();
		policies.setRestrictBackground(true);
		saver.setTotalRBDOff();
		assertTrue(policies.getRestrictBackground());
		saver.setTravelStateInit();
		saver.setTotalRBDOff();
		assertFalse(policies.getRestrictBackground());
	}

	@Test
	public void bootReleasesCheckedAppsStillRestricted() throws Exception {
		// 10010 is marked and 10012 is not, and both start at policy 1.
		policies.setUidPolicy(10010, 1);
		policies.setUidPolicy(10012, 1);
		// The locked-boot action is handed straight to the receiver and is expected to change
		// nothing.
		new BootupReceiver().onReceive(context, new Intent("android.intent.action.LOCKED_BOOT_COMPLETED"));
		assertEquals(1, policies.getUidPolicy(10010));
		// The full boot broadcast goes through the looper and releases only the marked uid.
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals(NetworkPolicyManager.POLICY_NONE, policies.getUidPolicy(10010));
		assertEquals(1, policies.getUidPolicy(10012));
	}

	@Test
	public void utilities() throws Exception {
		PowerSaver saver = PowerSaver.getInstance();
		saver.setContext(context);
		// initCheckXML writes the file. When it is called again after Facebook is unmarked, the
		// file is still expected to list 10010.
		saver.initCheckXML();
		assertTrue(restrictions().contains("<user id=\"10010\" />"));
		prefs.edit().putBoolean("com.facebook.katana", false).commit();
		saver.initCheckXML();
		assertTrue(restrictions().contains("<user id=\"10010\" />"));

		policies.setUidPolicy(10011, 1);
		// Expected to restrict background data on Wi-Fi and to release the marked 10011 from
		// policy 1.
		saver.setAppRestrictBackground(true);
		assertEquals(NetworkPolicyManager.POLICY_NONE, policies.getUidPolicy(10011));
		assertTrue(policies.getRestrictBackgroundWifi());

		// The result turns true once the activity manager's running services include
		// ScreenService.
		assertFalse(saver.isRunningService(context));
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(context, ScreenService.class);
		shadowOf(context.getSystemService(ActivityManager.class)).setServices(Arrays.asList(info));
		assertTrue(saver.isRunningService(context));
	}

	@Test
	public void appListsByModeAndDirectionLeavingOutSystemGsfExceptionsAndUnlabelled() throws Exception {
		PowerSaver saver = PowerSaver.getInstance();
		saver.setContext(context);
		// With 10011 at policy 1, the expected lists are as follows. Mode 0 gives all six uids
		// with 10011 last, and mode 1 gives the two marked uids. Mode 1 with direction 2 gives
		// only 10011, mode 2 gives the four unmarked uids, and mode 3 gives none.
		policies.setUidPolicy(10011, 1);
		assertEquals("10010 10012 10013 10014 10015 10011", uids(saver.getAppLists(0, 1)));
		assertEquals("10010 10011", uids(saver.getAppLists(1, 1)));
		assertEquals("10011", uids(saver.getAppLists(1, 2)));
		assertEquals("10012 10013 10014 10015", uids(saver.getAppLists(2, 1)));
		assertEquals("", uids(saver.getAppLists(3, 1)));

		// uid 10020 gets a name and packages but no installed package. The new stats table has
		// traffic only for 10020 and 10010.
		shadowOf(context.getPackageManager()).setNameForUid(10020, "com.example.gone");
		shadowOf(context.getPackageManager()).setPackagesForUid(10020, "com.example.gone");
		Map<Integer, long[]> traffic = new HashMap<Integer, long[]>();
		traffic.put(10020, new long[] { 10, 10 });
		traffic.put(10010, new long[] { 10, 10 });
		ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
				NetworkStatsService.create(traffic));
		// setContext is called again, now with the new stats service in place, before the query.
		saver.setContext(context);
		// Only 10010 remains. The other device apps have no traffic now, and 10020 is left out
		// despite its traffic.
		assertEquals("10010", uids(saver.getAppLists(0, 1)));
	}

	@Test
	public void restrictionsFileListsCheckedAppsOrAllOfThemInTravelMode() throws Exception {
		PowerSaver saver = PowerSaver.getInstance();
		saver.setContext(context);
		// With the flag false, the file holds a user and package pair for each marked app, 10010
		// before 10011.
		saver.writeRestrictedListLocked(false);
		assertEquals("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<users>\n"
				+ "    <user id=\"10010\" />\n    <package id=\"com.facebook.katana\" />\n"
				+ "    <user id=\"10011\" />\n    <package id=\"com.example.weather\" />\n</users>\n", restrictions());
		saver.writeRestrictedListLocked(true);
		// Splitting on the user tag yields one piece more than there are tags, so 6 means each of
		// the six device apps is listed.
		assertEquals(6, restrictions().split("<user ").length - 1);
	}
}
