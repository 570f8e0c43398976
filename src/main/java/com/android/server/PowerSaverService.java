/*
 * Decides, while the screen is off and the saver is not off, whether broadcasts and service starts
 * for listed UIDs should be held back, and replays the held ones when the screen comes back on.
 * The single instance from getInstance needs init, which registers ScreenOnOffReceiver; that
 * receiver is the only writer of mScreenOn and mStatus and the only caller of the loader for
 * restrictions.xml. restrictBroadcast and restrictService read that state, check the UID through
 * isRestricted and queue intents in mBroadcastList or mServiceList, which the screen-on branch
 * posts again through startBroadcast and startService.
 */
package com.android.server;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Handler;
import android.util.Slog;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PowerSaverService extends Binder {
	private static final String TAG = "powerSaverService";
	private static boolean DEBUG = true;
	public static final int POWER_SAVER_OFF = 0;
    public static final int POWER_SAVER_ON = 1;
    public static final int POWER_SAVER_READ_COMPLETE = 2;
    public static final String ACTION_POWERSAVER_TURN_OFF = "ACTION_POWERSAVER_TURN_OFF";
    public static final String ACTION_POWERSAVER_TURN_ON = "ACTION_POWERSAVER_TURN_ON";
    public static final String ACTION_POWERSAVER_READ_FILE = "ACTION_POWERSAVER_READ_FILE";
	private static final String TAG_USERS = "users";
	private static final String TAG_USER = "user";
	private static final String TAG_PACKAGE = "package";
	private static final String TAG_NAME = "name";
	private static final String ATTR_ID = "id";
	private static final String ATTR_FLAGS = "flags";
	private static PowerSaverService sInstance;
	private boolean mScreenOn = true;
	/**
	 * Compared only against POWER_SAVER_OFF, so both POWER_SAVER_ON and POWER_SAVER_READ_COMPLETE
	 * let restriction apply.
	 */
	private int mStatus = POWER_SAVER_OFF;
	private Context mContext;
	private PackageManager mPackageManager;
	private ActivityManager mActivityManager;
	/**
	 * Null means no UIDs are restricted; both restrict methods check for null before isRestricted
	 * iterates the array.
	 */
	private int[] mRestrictedUIDs = null;
	private File mRestrictedListFile;
	/**
	 * Scratch list filled while parsing and then copied into mRestrictedUIDs.
	 */
	private ArrayList<Integer> mRestrictedList;
	/**
	 * Held intents are replayed and cleared on screen-on; the contains() checks keep one intent
	 * from being queued twice.
	 */
	private ArrayList<Intent> mServiceList;
	private ArrayList<Intent> mBroadcastList;
	
	private PowerSaverService() {
		File systemDir = new File("data", "system");
    	mRestrictedListFile = new File(systemDir, "restrictions.xml");
    	mRestrictedList = new ArrayList<Integer>();
    	mServiceList = new ArrayList<Intent>();
    	mBroadcastList = new ArrayList<Intent>();
	}
	
	public static synchronized PowerSaverService getInstance() {
        if (sInstance == null) {
            sInstance = new PowerSaverService();
        }
        return sInstance;
    }
	
	/**
	 * Must run before a restrict method reaches mPackageManager; until the receiver is registered,
	 * mScreenOn stays true and mStatus stays off, so both restrict methods return false early.
	 */
	public void init(Context context) {
		mContext = context;
		mPackageManager = mContext.getPackageManager();
		mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(PowerSaverService.ACTION_POWERSAVER_TURN_OFF);
        filter.addAction(PowerSaverService.ACTION_POWERSAVER_TURN_ON);
        filter.addAction(PowerSaverService.ACTION_POWERSAVER_READ_FILE);
        mContext.registerReceiver(new ScreenOnOffReceiver(), filter);
	}
	
	public boolean getScreenOnOff(){
		return mScreenOn;
	}
	
	public int getStatus(){
		return mStatus;
	}
	
	public int[] getRestrictedUIDs(){
		return mRestrictedUIDs;
	}
	
	private void readRestrictedListLocked() {
		if(DEBUG) Slog.v(TAG, "readRestrictedListLocked()");
		// A missing file leaves the previous mRestrictedUIDs in place.
		if(!mRestrictedListFile.exists()) {
			Slog.v(TAG, "No exist RestrictedList file");
			return;
		}else {
			mRestrictedList.clear();
			FileInputStream stream = null;
	        try {
	            stream = new FileInputStream(mRestrictedListFile);
	            XmlPullParser parser = Xml.newPullParser();
	            parser.setInput(stream, null);

	            int type;
	            // Advances to the root element; a file with no element at all ends here with an
	            // error log.
	            while ((type=parser.next()) != XmlPullParser.START_TAG
	                       && type != XmlPullParser.END_DOCUMENT) {
	                // Skip
	            }

	            if (type != XmlPullParser.START_TAG) {
	                Slog.e(TAG, "Unable to read user list");
	                return;
	            }

	            // Every user start tag after the root, at any depth, adds its id attribute; for
	            // example, user elements with ids 10050 and 10061 give the array [10050, 10061].
	            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
	                if (type == XmlPullParser.START_TAG
	                    && TAG_USER.equals(parser.getName())) {
	                	String id = parser.getAttributeValue(null, ATTR_ID);
	                	mRestrictedList.add(Integer.parseInt(id));
	                }
	            }
	            
	            // Only reached after a full parse; an IOException or XmlPullParserException
	            // earlier leaves mRestrictedUIDs as it was even though mRestrictedList was
	            // cleared.
	            if (mRestrictedList.size() == 0) {
	                mRestrictedUIDs = null;
	            } else {
	            	mRestrictedUIDs = new int[mRestrictedList.size()];
	            }
	            for (int i=0; i<mRestrictedList.size(); i++) {
	            	mRestrictedUIDs[i] = mRestrictedList.get(i);
	            	if(DEBUG) Slog.v(TAG, " "+mRestrictedUIDs[i]);
	            } 
	        } catch (IOException ioe) {
	        	ioe.printStackTrace();
	        } catch (XmlPullParserException pe) {
	            
	        } finally {
	        	if (stream != null) {
	                try {		
	                    stream.close();
	                } catch (IOException e) { }
	            }
	        }
		}
	}
	
	public boolean restrictBroadcast(Intent intent, int uid, String resolvedType) {
		boolean exist = false;
		// Restriction applies only when the saver is not off and the screen is off; otherwise
		// nothing is held.
		if(mStatus == POWER_SAVER_OFF || mScreenOn) {
			if(DEBUG) Slog.v(TAG, "status : "+mStatus+", screenOn : "+mScreenOn);
			return exist;
		}
		if(mRestrictedUIDs == null) {
			if(DEBUG) Slog.v(TAG, "restrictedUIDs is null ");
			return exist;
		}
		
		String pkgName = null;
		// pkgName defaults to the first package of the sending uid, and the uid checked is the
		// sender's.
		String[] packages = mPackageManager.getPackagesForUid(uid);
		
		if(packages != null && packages.length > 0 && packages[0] != null && packages[0].length() > 0) {
			if(DEBUG) Slog.v(TAG, "[restrictBroadcast] callingUid : "+uid+", "+packages[0]);
			pkgName = packages[0];
		}
		
		if(DEBUG) {
			if(intent.getComponent() != null) Slog.v(TAG, "[restrictBroadcast] cmp : "+intent.getComponent().flattenToString());
			if(intent.getPackage() != null) Slog.v(TAG, "[restrictBroadcast] Package : "+intent.getPackage());
			if(intent.getAction() != null) Slog.v(TAG, "[restrictBroadcast] action : "+intent.getAction());
		}
		
		// An explicit target package switches the check to that package's uid; if the package is
		// not found, uid stays the sender's while pkgName is still the intent's package.
		if(intent.getPackage() != null) {
			pkgName = intent.getPackage();
			try {
				ApplicationInfo ai = mPackageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
				uid = ai.uid;
				Slog.v(TAG, "[restrictBroadcast] pkgName : "+pkgName+", "+uid);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} 
		
		exist = isRestricted(uid);
		
		// Broadcasts to these apps are kept so they can be re-sent when the screen turns on
		if(exist) {
			// Only restricted intents tied to these two hard-coded package names are queued for
			// replay; other restricted broadcasts are not kept.
			if("com.facebook.katana".equals(pkgName) || "jp.naver.line.android".equals(pkgName)) { 
				if(!mBroadcastList.contains(intent))
					mBroadcastList.add(intent);
			}
		}
		
		if(DEBUG) Slog.v(TAG, "[restrictBroadcast] exist : "+exist);
		return exist;
	}
	
	/**
	 * Linear scan; callers have already ruled out a null array.
	 */
	private boolean isRestricted(int uid) {
		for(int element : mRestrictedUIDs) {
			if(element == uid) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Unlike restrictBroadcast, the uid checked is always the target service's application uid.
	 */
	public boolean restrictService(Intent intent, ServiceInfo si, String resolvedType) {
		
		if(mStatus == POWER_SAVER_OFF || mScreenOn) {
			if(DEBUG) Slog.v(TAG, "status : "+mStatus+", screenOn : "+mScreenOn);
			return false;
		}
		if(mRestrictedUIDs == null) {
			if(DEBUG) Slog.v(TAG, "restrictedUIDs is null ");
			return false;
		}
		
		// The action, component and package of the intent play no part in the decision; only this
		// uid does.
		int uid = si.applicationInfo.uid;
		String pkgName = si.packageName;
		boolean exist = false;
		
		if(intent.getComponent() != null) {
			Slog.v(TAG, "[restrictService] cmp : "+pkgName+", "+intent.getComponent().flattenToString());
		}
		if(intent.getAction() != null) {
			Slog.v(TAG, "[restrictService] action : "+intent.getAction());
		}
		
		exist = isRestricted(uid);
		
		// Service starts for restricted apps are kept so they can be started when the screen turns on
		if(exist && !mServiceList.contains(intent))
			mServiceList.add(intent);
	
		if(DEBUG) Slog.v(TAG, "["+resolvedType+"] "+pkgName+", "+uid+", exist : "+exist);
		return exist;
	}
	
	private void startBroadcast(final Intent intent, final int interval) {
		// new Handler() binds to the calling thread's Looper, here the thread running onReceive;
		// the Runnable keeps its own reference to the intent, so clearing the list afterwards does
		// not affect it.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run(){
				mContext.sendOrderedBroadcast(intent, null);
			}
		}, interval);
	}
	
	private void startService(final Intent intent, final int interval) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run(){
				mContext.startService(intent);
			}
		}, interval);
	}
	
	/**
	 * Registered once in init for screen on/off and the three saver actions, and is the only place
	 * the saver state changes.
	 */
	class ScreenOnOffReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				// mScreenOn is set before the status check, so screen state is tracked even while
				// the saver is off.
				mScreenOn = true;
				if(DEBUG) Slog.v(TAG, "SCREEN ON : "+mScreenOn);
				
				if(DEBUG) Slog.v(TAG, "held broadcasts : "+mBroadcastList.size());
				
				// With the saver off, held intents stay queued until a later screen-on while it is
				// not off.
				if(mStatus == POWER_SAVER_OFF) return;
				
				for(int i=0; i<mBroadcastList.size();i++) {
					// Each held broadcast is posted 100 ms later as an ordered broadcast with no
					// required permission.
					startBroadcast(mBroadcastList.get(i), 100);
				}
				mBroadcastList.clear();
				for(int i=0; i<mServiceList.size();i++) {
					// Held service starts are posted with the same 100 ms delay after the
					// broadcasts.
					startService(mServiceList.get(i), 100);
				}
				mServiceList.clear();
			}else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				if(DEBUG) Slog.v(TAG, "SCREEN OFF");
				mScreenOn = false;
			}else if(intent.getAction().equals(ACTION_POWERSAVER_TURN_OFF)) {
				if(DEBUG) Slog.v(TAG, ACTION_POWERSAVER_TURN_OFF);
				mStatus = POWER_SAVER_OFF;
			}else if(intent.getAction().equals(ACTION_POWERSAVER_TURN_ON)) {
				if(DEBUG) Slog.v(TAG, ACTION_POWERSAVER_TURN_ON);
				mStatus = POWER_SAVER_ON;
			}else if(intent.getAction().equals(ACTION_POWERSAVER_READ_FILE)) {
				if(DEBUG) Slog.v(TAG, ACTION_POWERSAVER_READ_FILE);
				readRestrictedListLocked();
				// Status becomes POWER_SAVER_READ_COMPLETE even when the file is missing or
				// parsing fails, which still counts as on for both restrict methods.
				mStatus = POWER_SAVER_READ_COMPLETE;
			}
		}
	}
}
