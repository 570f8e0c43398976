package com.almero.powersaver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.net.INetworkStatsService;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.secret.SecretAppsProvider;
import com.almero.net.NetworkStatsService;
import com.almero.powersaver.util.PowerSaver;
import com.android.server.PowerSaverService;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The stand-in device for runs and tests. It reads a device file (stubs/device.txt, or the one
 * that -Ddevice names), one app a line: uid, package, label, mobile bytes, Wi-Fi bytes, and
 * "secret" for an app that the secret-apps provider lists. It installs those apps, answers their
 * traffic through the network stats stand-in, registers the secret-apps provider, sets a SIM and
 * the model that -Dmodel names, and starts with an empty data/system under the working folder
 * (target/).
 */
public class Device {
	public static final Uri SECRET_APPS = Uri.parse("content://com.almero.app.secret.settings/table_secret_apps_settings");

	public static Context setUp() throws Exception {
		return setUp(System.getProperty("device", "stubs/device.txt"), System.getProperty("model", ""));
	}

	public static Context setUp(String deviceFile, String model) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		if (!model.isEmpty()) {
			ShadowBuild.setModel(model);
		}
		freshSingletons();
		File data = new File("data", "system");
		data.mkdirs();
		new File(data, "restrictions.xml").delete();

		File file = new File(deviceFile);
		if (!file.isAbsolute()) {
			file = new File(System.getProperty("basedir", "."), deviceFile);
		}
		Map<Integer, long[]> traffic = new LinkedHashMap<Integer, long[]>();
		SecretAppsProvider secret = Robolectric.setupContentProvider(SecretAppsProvider.class, SECRET_APPS.getAuthority());
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split(",");
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			int uid = Integer.parseInt(f[0].trim());
			PackageInfo info = new PackageInfo();
			info.packageName = f[1].trim();
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = info.packageName;
			info.applicationInfo.uid = uid;
			info.applicationInfo.nonLocalizedLabel = f[2].trim();
			shadowOf(context.getPackageManager()).installPackage(info);
			traffic.put(uid, new long[] { Long.parseLong(f[3].trim()), Long.parseLong(f[4].trim()) });
			if (f.length > 5 && f[5].trim().equals("secret")) {
				ContentValues values = new ContentValues();
				values.put(SecretAppsProvider.COLUMN_PACKAGE_NAME, info.packageName);
				secret.insert(SECRET_APPS, values);
			}
		}
		ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
				NetworkStatsService.create(traffic));
		shadowOf(context.getSystemService(TelephonyManager.class)).setSubscriberId("450050123456789");
		return context;
	}

	/** The app's and the server's singletons and statics start anew for each run. */
	private static void freshSingletons() throws Exception {
		PowerSaver.getInstance().stopAppRBDThread();
		Constructor<PowerSaver> constructor = PowerSaver.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		set(PowerSaver.class, null, "mInstance", constructor.newInstance());
		set(PowerSaver.class, null, "mIsPreTotalRBD", false);
		set(PowerSaver.class, null, "mTravelLCDAction", 0);
		set(PowerSaverService.class, null, "sInstance", null);
	}

	public static void set(Class<?> type, Object target, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	public static Object get(Class<?> type, Object target, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	/** The rows the list shows, each "[x] label" or "[ ] label". */
	public static List<String> rows(Activity activity) {
		ListView list = activity.findViewById(R.id.app_list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.findViewById(R.id.row_list).getVisibility() == View.VISIBLE) {
				boolean checked = ((CheckBox) row.findViewById(R.id.checkbox_view)).isChecked();
				rows.add((checked ? "[x] " : "[ ] ") + ((TextView) row.findViewById(R.id.app_label)).getText());
			}
		}
		return rows;
	}

	/** What the activity manager hands restrictService for a service of the package. */
	public static ServiceInfo serviceInfo(Context context, String pkgName) throws Exception {
		ServiceInfo service = new ServiceInfo();
		service.packageName = pkgName;
		service.applicationInfo = context.getPackageManager().getApplicationInfo(pkgName, 0);
		return service;
	}

	/** Waits for the worker thread that the owner's field holds to end. */
	public static void join(Object owner, String field) throws Exception {
		Thread worker = (Thread) get(owner.getClass(), owner, field);
		if (worker != null) {
			worker.join(10000);
		}
	}
}
