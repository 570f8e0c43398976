package com.almero.powersaver.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.almero.powersaver.Device;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = Device.setUp("stubs/device.txt", "");
	}

	@Test
	public void listsAppsWithTrafficInGroupOrderCheckedFromPreferences() {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("com.facebook.katana", true)
				.putBoolean("com.kakao.talk", false).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(Arrays.asList("[ ] #Tags", "[ ] 365 Calendar", "[x] Facebook", "[ ] weather", "[ ] 카카오톡"),
				Device.rows(activity));
	}
}
