package com.almero.providers.skysettings;

import android.content.ContentResolver;
import android.provider.Settings;

/**
 * Stand-in for the vendor settings store, which only the vendor's devices have. It reads the
 * platform's system settings: a setting is on when it holds 1.
 */
public class SKYEco {
	public static boolean getBoolean(ContentResolver resolver, String name) {
		return Settings.System.getInt(resolver, name, 0) == 1;
	}
}
