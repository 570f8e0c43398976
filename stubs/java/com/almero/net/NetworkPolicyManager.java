/*
 * Managers are shared per application context through a weak map, and an unknown uid reads as
 * POLICY_NONE. The persist flag of setUidPolicyPersist is only logged.
 */
package com.almero.net;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the device's network policy manager, whose vendor members
 * (setUidPolicyPersist, setRestrictBackgroundWifi) the platform's SDK lacks. It keeps the uid
 * policies and the two restrict-background flags for each application, and logs each change.
 */
public class NetworkPolicyManager {
	private static final String TAG = "NetworkPolicyManager";
	public static final int POLICY_NONE = 0;

	private static final Map<Context, NetworkPolicyManager> sManagers = new WeakHashMap<Context, NetworkPolicyManager>();

	private final Map<Integer, Integer> mUidPolicies = new HashMap<Integer, Integer>();
	private boolean mRestrictBackground;
	private boolean mRestrictBackgroundWifi;

	public static synchronized NetworkPolicyManager from(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		NetworkPolicyManager manager = sManagers.get(app);
		if (manager == null) {
			manager = new NetworkPolicyManager();
			sManagers.put(app, manager);
		}
		return manager;
	}

	public synchronized int getUidPolicy(int uid) {
		Integer policy = mUidPolicies.get(uid);
		return policy == null ? POLICY_NONE : policy;
	}

	public synchronized void setUidPolicy(int uid, int policy) {
		Log.d(TAG, "setUidPolicy " + uid + " " + policy);
		mUidPolicies.put(uid, policy);
	}

	public void setUidPolicyPersist(int uid, int policy, boolean persist) {
		Log.d(TAG, "setUidPolicyPersist persist " + persist);
		setUidPolicy(uid, policy);
	}

	public synchronized boolean getRestrictBackground() {
		return mRestrictBackground;
	}

	public synchronized void setRestrictBackground(boolean restrict) {
		Log.d(TAG, "setRestrictBackground " + restrict);
		mRestrictBackground = restrict;
	}

	public synchronized boolean getRestrictBackgroundWifi() {
		return mRestrictBackgroundWifi;
	}

	public synchronized void setRestrictBackgroundWifi(boolean restrict) {
		Log.d(TAG, "setRestrictBackgroundWifi " + restrict);
		mRestrictBackgroundWifi = restrict;
	}
}
