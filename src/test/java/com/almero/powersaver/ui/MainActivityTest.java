package com.almero.powersaver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.almero.powersaver.Device;
import com.almero.powersaver.R;
import com.almero.powersaver.util.Data;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	// Rows of the shipped device file: 0 #Tags, 1 365 Calendar, 2 Diary (secret), 3 Facebook, 4 weather, 5 카카오톡
	private Context context;
	private SharedPreferences prefs;
	/**
	 * Kept so a test can recreate the last launched activity.
	 */
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		context = Device.setUp("stubs/device.txt", "");
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	private MainActivity launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	private MultiCheckAdapter adapter(MainActivity activity) {
		return (MultiCheckAdapter) ((ListView) activity.findViewById(R.id.app_list)).getAdapter();
	}

	private View row(MainActivity activity, int position) {
		// getChildAt counts visible children, so the index equals the adapter position only while
		// the list sits at its top, as it does right after launch.
		return ((ListView) activity.findViewById(R.id.app_list)).getChildAt(position);
	}

	private void touch(MainActivity activity, int action, int position) {
		View row = row(activity, position);
		long now = SystemClock.uptimeMillis();
		// The coordinates are in the list's own space: half the row's width and the row's top plus
		// half its height, which is the row's centre.
		MotionEvent event = MotionEvent.obtain(now, now, action, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0);
		activity.findViewById(R.id.app_list).dispatchTouchEvent(event);
		// Idling runs work that the touch posted, such as showing a dialog.
		ShadowLooper.idleMainLooper();
	}

	private void tap(MainActivity activity, int position) {
		touch(activity, MotionEvent.ACTION_DOWN, position);
		touch(activity, MotionEvent.ACTION_UP, position);
	}

	@Test
	public void listsAppsWithTrafficInGroupOrderCheckedFromPreferences() {
		// Diary, the secret app, is hidden, so five rows show. The marks follow preferences, and
		// apps with no entry are unchecked.
		prefs.edit().putBoolean("com.facebook.katana", true).putBoolean("com.kakao.talk", false).commit();
		assertEquals(Arrays.asList("[ ] #Tags", "[ ] 365 Calendar", "[x] Facebook", "[ ] weather", "[ ] 카카오톡"),
				Device.rows(launch()));
	}

	@Test
	@Config(qualifiers = "ko")
	public void koreanLocalePutsHangulBeforeLatin() {
		assertEquals(Arrays.asList("[ ] #Tags", "[ ] 365 Calendar", "[ ] 카카오톡", "[ ] Facebook", "[ ] weather"),
				Device.rows(launch()));
	}

	@Test
	public void tapFlipsTheRowAndItsBox() {
		MainActivity activity = launch();
		tap(activity, 1);
		// One tap sets the adapter state, the list's checked item and the row's box together.
		assertTrue(adapter(activity).getCheckedState(1));
		assertTrue(((ListView) activity.findViewById(R.id.app_list)).isItemChecked(1));
		assertEquals("[x] 365 Calendar", Device.rows(activity).get(1));
		// A second tap clears all three.
		tap(activity, 1);
		assertEquals("[ ] 365 Calendar", Device.rows(activity).get(1));
	}

	@Test
	public void dragThatScrollsOrLeavesTheRowFlipsNothing() throws Exception {
		MainActivity activity = launch();
		touch(activity, MotionEvent.ACTION_DOWN, 1);
		// Lifting on row 4 after pressing on row 1 flips neither row.
		touch(activity, MotionEvent.ACTION_UP, 4);
		// Calling onScrollStateChanged directly marks this press as scrolled, and the listener
		// ignores its view argument, so null is passed. The lift that follows on the same row then
		// flips nothing.
		touch(activity, MotionEvent.ACTION_DOWN, 1);
		((MultiCheckListener) Device.get(MainActivity.class, activity, "mListener"))
				.onScrollStateChanged(null, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		touch(activity, MotionEvent.ACTION_UP, 1);
		assertFalse(adapter(activity).getCheckedState(1));
		assertFalse(adapter(activity).getCheckedState(4));
	}

	@Test
	public void enterAndDpadCenterOnTheBoxFlipIt() {
		MainActivity activity = launch();
		View box = row(activity, 4).findViewById(R.id.checkbox_view);
		for (int key : new int[] { KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER }) {
			// before is taken for each key, so the loop checks two flips in a row, both made
			// through the box's own key handling.
			boolean before = adapter(activity).getCheckedState(4);
			box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
			assertEquals(!before, adapter(activity).getCheckedState(4));
		}
	}

	@Test
	public void checkingASocialAppAsksAndCancelUnchecksIt() {
		MainActivity activity = launch();
		// Checking Facebook brings up the dialog, and Cancel leaves it unchecked. In Device.rows
		// it sits at index 2 because the hidden Diary row at position 2 is skipped.
		tap(activity, 3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Block background data", shadowOf(dialog).getTitle());
		assertEquals("While the screen is off, Facebook will not receive messages or notifications.",
				shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("[ ] Facebook", Device.rows(activity).get(2));

		// Position 5 is 카카오톡, which shows at index 4. OK keeps it checked.
		tap(activity, 5);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("[x] 카카오톡", Device.rows(activity).get(4));
		// Once the dialog record is cleared, three taps follow: unchecking 카카오톡, checking weather,
		// and checking #Tags after its package is removed. None of them is expected to show a
		// dialog.
		ShadowAlertDialog.reset();
		tap(activity, 5);
		tap(activity, 4);
		shadowOf(context.getPackageManager()).removePackage("com.example.tags");
		tap(activity, 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void okSavesEveryRowWritesTheFileAndTellsTheServer() throws Exception {
		// #Tags starts marked, and the taps below check weather and uncheck #Tags.
		prefs.edit().putBoolean("com.example.tags", true).commit();
		MainActivity activity = launch();
		tap(activity, 4);
		tap(activity, 0);
		activity.findViewById(R.id.ok_btn).performClick();
		// OK saves each row, including the hidden Diary as false, and the file lists only weather.
		assertTrue(prefs.getBoolean("com.example.weather", true));
		assertFalse(prefs.getBoolean("com.example.tags", true));
		assertFalse(prefs.getBoolean("com.example.diary", true));
		String xml = new String(Files.readAllBytes(new File("data/system/restrictions.xml").toPath()), "UTF-8");
		assertTrue(xml, xml.contains("<user id=\"10011\" />") && xml.contains("<package id=\"com.example.weather\" />"));
		// 10014 is #Tags, which is now unmarked.
		assertFalse(xml, xml.contains("10014"));
		assertEquals("ACTION_POWERSAVER_READ_FILE",
				shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelAndUpLeaveWithoutSaving() {
		MainActivity activity = launch();
		tap(activity, 1);
		activity.findViewById(R.id.cancel_btn).performClick();
		assertTrue(activity.isFinishing());
		activity = launch();
		tap(activity, 1);
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		assertTrue(activity.isFinishing());
		// Neither way out wrote preferences, and setUp writes none either.
		assertTrue(prefs.getAll().isEmpty());
	}

	@Test
	public void checksSurviveRotation() {
		MainActivity activity = launch();
		tap(activity, 1);
		// recreate goes through a configuration change, and the new activity must show the same
		// mark.
		controller.recreate();
		assertTrue(adapter(controller.get()).getCheckedState(1));
		assertEquals("[x] 365 Calendar", Device.rows(controller.get()).get(1));
	}

	@Test
	public void secretAppsShowOnlyInSecretModeWithHiddenRowsKeepingPositions() {
		MainActivity activity = launch();
		// Diary is hidden, yet the adapter keeps it at position 2, so weather is still position 4.
		assertEquals(5, Device.rows(activity).size());
		tap(activity, 4);
		assertTrue(adapter(activity).getCheckedState(4));
		assertEquals("com.example.weather", ((Data) adapter(activity).getItem(4)).pkgName);

		// With this property set on the default model, Diary shows at index 2.
		ShadowSystemProperties.override("persist.vega.secretmode", "1");
		assertEquals("[ ] Diary", Device.rows(launch()).get(2));
		// On this model the first property no longer shows Diary. The second property does, giving
		// six rows.
		ShadowBuild.setModel("IM-A910S");
		assertEquals(5, Device.rows(launch()).size());
		ShadowSystemProperties.override("persist.sky.kg.secretmode", "1");
		assertEquals(6, Device.rows(launch()).size());
	}

	@Test
	public void modelsPickThemeLayoutsAndIcons() {
		MainActivity activity = launch();
		// The default model gets the white theme and its own home icon.
		assertEquals(R.style.AppBaseTheme_White, activity.getThemeResId());
		assertEquals(R.drawable.n_shortcut_icon23, iconOf(activity.getWindow().getDecorView(), android.R.id.home));

		ShadowBuild.setModel("IM-A900S");
		// IM-A900S uses the launcher icon as its home icon.
		assertEquals(R.drawable.ic_launcher, iconOf(launch().getWindow().getDecorView(), android.R.id.home));

		ShadowBuild.setModel("IM-A910S");
		// IM-A910S gets the black theme, a black list background, grey dividers and other icons.
		// An app row there uses general_app_icon.
		activity = launch();
		assertEquals(R.style.AppBaseTheme_Black, activity.getThemeResId());
		assertEquals(0xFF000000, ((ColorDrawable) ((View) activity.findViewById(R.id.app_list).getParent()).getBackground()).getColor());
		assertEquals(0xFF444444, ((ColorDrawable) row(activity, 0).findViewById(R.id.divider_1).getBackground()).getColor());
		assertEquals(R.drawable.shortcut_icon_new_icon_08, iconOf(activity.getWindow().getDecorView(), android.R.id.home));
		assertEquals(R.drawable.general_app_icon, iconOf(row(activity, 0), R.id.app_icon));
		shadowOf(context.getPackageManager()).removePackage("com.example.tags");
		// With no convert view, getView builds a fresh row, and a removed package still gets
		// general_app_icon.
		assertEquals(R.drawable.general_app_icon, iconOf(adapter(activity).getView(0, null, null), R.id.app_icon));
	}

	private int iconOf(View parent, int id) {
		// Returns the resource id the drawable was created from, as the Robolectric shadow records
		// it.
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
