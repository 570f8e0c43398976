/*
 * Manages per-app and global background-data restriction for a power-saving feature, through one
 * shared instance. The app list comes from network statistics: each uid that used mobile or Wi-Fi
 * data is collected, core and listed uids are dropped, and each app gets a label and a blocked
 * flag read from SharedPreferences under its package name. The SetAppRBD worker applies uid
 * policies one entry at a time from the shared RBDlists, RBDIndex and operation fields, so a
 * stopped pass can resume. setContext must run first, and preSetAppRBD should run before
 * startAppRBDThread so the list exists.
 */
package com.almero.powersaver.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import com.almero.net.NetworkPolicyManager;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.net.TrafficStats;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.util.FastXmlSerializer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class PowerSaver {

	private static final String TAG = "PowerSaver";
	private static final boolean DEBUG = true;

	/** Key/Value object Constant */
	private static final String TAG_USERS = "users";
	private static final String TAG_USER = "user";
	private static final String TAG_PACKAGE = "package";
	private static final String ATTR_ID = "id";
	private static final String TAG_NAME = "name";
	private static final String ATTR_FLAGS = "flags";

	private static final String SERVICE_CLASS_NAME = "com.almero.powersaver.service.ScreenService";
	/**
	 * Created eagerly; every field that needs a service stays null until setContext runs.
	 */
	private static PowerSaver mInstance = new PowerSaver();
	private static File mRestrictedListFile;
	private Context mContext;
	private PackageManager mPackageManager;
	private NetworkPolicyManager mPolicyManager;
	private INetworkStatsService mStatsService;
	private SharedPreferences mSharedPreferences;
	private TelephonyManager mTelephonyManager;
	/**
	 * Shared by the worker and stopAppRBDThread; it is set before the interrupt, so the worker
	 * still exits when a swallowed interrupt cleared the thread's interrupted status.
	 */
	boolean mStopFlag = false;
	boolean mChangeFlag = false;

	private ArrayList<String>  mAppList;

	/**
	 * Upper bound of the forward walk, kept equal to RBDlists.size() whenever an entry is removed.
	 */
	private int arraySize = 0;

	/**
	 * These fields survive between worker runs so an interrupted pass can resume. RBDIndex is
	 * the next index to apply, and screenOnAct picks restrict (screen off) or release (any other
	 * value).
	 */
	private ArrayList<Data> RBDlists = null;
	private int RBDIndex = -1;
	private int screenOnAct = 0;

	private static final int POWERSAVER_NOT_ACTION = 0;
	private static final int POWERSAVER_SCREENON_ACTION = 1;
	private static final int POWERSAVER_SCREENOFF_ACTION = 2;
	//apply order
	private static final int POWERSAVER_DIRECTION_INIT = 0;
	private static final int POWERSAVER_FORWARD_DIRECTION = 1; //reference arrayList
	private static final int POWERSAVER_REVERSE_DIRECTION = 2; //reference arrayList

	/**
	 * True only while the worker handles the final entry of a pass; that entry passes true as the
	 * third argument of setUidPolicyPersist, and every other entry passes false.
	 */
	boolean lastIndex = false; //when setuidpolicy is finish
	private int operation = POWERSAVER_DIRECTION_INIT;
	private SetAppRBD setAppRBD = null; //thread
	/**
	 * Index of the last entry the worker handled; run rewinds RBDIndex to it when the loop stops.
	 */
	private int indexRestore = 0; //when stop threading

	/**
	 * Remembers that global restriction was already on before travel mode enabled it, so
	 * setTotalRBDOff leaves it on.
	 */
	private static boolean mIsPreTotalRBD = false;
	public static final int CHECKED = 1;
	public static final int UNCHECKED = 2;
	public static final int ALL = 0;
	public static final int PER_USER_RANGE = 100000;

	private PowerSaver() {}

	public static PowerSaver getInstance() {
		return mInstance;
	}

	/**
	 * Resolves all service handles and resets the uid list, so it must run before any other
	 * instance method.
	 */
	public void setContext(Context co) {
		mContext = co;
		mPackageManager = mContext.getPackageManager();
		mPolicyManager = NetworkPolicyManager.from(mContext);
		mStatsService = INetworkStatsService.Stub.asInterface(ServiceManager.getService(Context.NETWORK_STATS_SERVICE));
		mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		// The path is relative ("data/system/restrictions.xml"), so it resolves against the
		// process working directory.
		File systemDir = new File("data", "system");
		mRestrictedListFile = new File(systemDir, "restrictions.xml");
		mAppList = new ArrayList<String>();
	}

	/**
	 * mode true clears mAppList before adding, so the mobile call starts fresh and the later Wi-Fi
	 * call (mode false) merges into it.
	 */
	private void fetchStats(final NetworkTemplate template, boolean mode) {
		INetworkStatsSession session = null;
		NetworkStats sumStats = null;
		try {
			mStatsService.forceUpdate();
			session = mStatsService.openSession();
			sumStats = session.getSummaryForAllUid(template, Long.MIN_VALUE, Long.MAX_VALUE, false);
			if(mode)
				mAppList.clear();

			if (sumStats == null) {
				return;
			}
			
				for (int i = 0; i < sumStats.size(); i++) {
					NetworkStats.Entry entry = sumStats.getValues(i, null);
					if (entry != null) {
						// Uids are kept as decimal strings; the contains check removes duplicates,
						// so a uid seen on both mobile and Wi-Fi appears once.
						String tmpuid = String.format("%d", entry.uid);
						if(!mAppList.contains(tmpuid) && tmpuid != null) {
							mAppList.add(tmpuid);
						}
					}
				}
		} catch(RemoteException e) {
			Log.w(TAG, "Failed to fetch network stats.");
		} catch(IllegalStateException e) {
			Log.w(TAG, "Failed to fetch network stats.");
		} finally {
			// Runs on the early return for null stats too, so the session is always closed.
			TrafficStats.closeQuietly(session);
		}
	}

	private void setWifiListMerge() {
		NetworkTemplate wifiTemplate = NetworkTemplate.buildTemplateWifiWildcard();

		fetchStats(wifiTemplate, false);
	}

	/**
	 * Creates the file only when it does not exist yet, and then with the checked apps only.
	 */
	public void initCheckXML() {
		if(DEBUG) Log.v(TAG, "initCheckXML()");
		if (mRestrictedListFile != null && !mRestrictedListFile.exists()) {
			writeRestrictedListLocked(false);
		}
	}

	/**
	 * write Restricted list uid and pkg name at xml file
	 */
	public void writeRestrictedListLocked(boolean powerSaverMode) {
		// Writes a users element holding one empty user element (id = uid) followed by one package
		// element (id = package name) per app; any existing file is overwritten.
		if (DEBUG) Log.v (TAG, "writeRestrictedListLocked()");
		FileOutputStream fstr = null;
		try {
			if (mRestrictedListFile == null) {
				if (DEBUG)  Log.d(TAG,"RestrictedListFile is null");
			}
			fstr = new FileOutputStream(mRestrictedListFile);
			BufferedOutputStream str = new BufferedOutputStream(fstr);
			XmlSerializer xml = new FastXmlSerializer();
			xml.setOutput(str, "utf-8");
			xml.startDocument(null, true);
			xml.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

			xml.startTag(null, TAG_USERS);
			ArrayList<Data> lists = null;
			// Power-saver mode lists every filtered app, while the default lists only those the
			// user checked.
			if(powerSaverMode) {
				lists = getAppLists(ALL,POWERSAVER_FORWARD_DIRECTION);
			} else {
				lists = getAppLists(CHECKED,POWERSAVER_FORWARD_DIRECTION);
			}
			for (Data data : lists) {
				if (data != null && data.pkgName != null) {
					xml.startTag(null, TAG_USER);
					xml.attribute(null, ATTR_ID, Integer.toString(data.uid));
					xml.endTag(null, TAG_USER);
					xml.startTag(null, TAG_PACKAGE);
					xml.attribute(null, ATTR_ID, data.pkgName);
					xml.endTag(null, TAG_PACKAGE);
				}
			}
			xml.endTag(null, TAG_USERS);
			xml.endDocument();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fstr != null) {
				try {
					fstr.close();
				} catch (IOException ex) {
		        }
			}
		}
	}

	/**
	 * Resets each checked app's uid policy to POLICY_NONE and then sets the Wi-Fi background
	 * restriction flag to the given value.
	 */
	public void setAppRestrictBackground(boolean enable) {
		final ArrayList<Data> lists = getAppLists(CHECKED, POWERSAVER_FORWARD_DIRECTION);
		final int arraySize = lists.size();
		Log.d(TAG,"setAppRestrictBackground() arraySize:" + arraySize);
		for (Data data : lists) {
			mPolicyManager.setUidPolicy(data.uid, NetworkPolicyManager.POLICY_NONE);
		}
		mPolicyManager.setRestrictBackgroundWifi(enable);
	}

	/**
	 * Strips the user part of a multi-user uid: 1010123 % 100000 gives 10123.
	 */
	private int getAppId(int uid) {
		return uid % PER_USER_RANGE;
	}

	/**
	 * true: app false: system
	 */
	private boolean isApp(int uid) {
		// Uid 0 and negative uids count as system. For uid 1010123, the per-user id 10123 falls
		// inside the application uid range, so it returns true.
		boolean ret = false;
		if (uid > 0) {
			int min = android.os.Process.FIRST_APPLICATION_UID;
			int max = android.os.Process.LAST_APPLICATION_UID;
			int userId = getAppId(uid);

			ret = (userId >= min && userId <= max);
		}
		return ret;
	}

	/**
	 * Matching uses contains, so any package whose name includes one of the listed strings is
	 * excluded, not only exact matches.
	 */
	private boolean isExceptionApp(String packagename) {
		/*
		 * com.almero.app.mms com.almero.inputmethod.skyime
		 * com.android.dialer com.google.android.dialer com.android.phone
		 * com.almero.powersaver skt.prod.dialer skt.prod.phone
		 * skt.prod.phonebook android.uid.skt.prod
		 */
		if (packagename != null
				&& (packagename.contains("com.almero.app.mms") ||
				packagename.contains("com.almero.inputmethod.skyime")  ||
				packagename.contains("com.android.dialer") ||
				packagename.contains("com.google.android.dialer") ||
				packagename.contains("com.android.phone") ||
				packagename.contains("com.almero.powersaver") ||
				packagename.contains("skt.prod.dialer") ||
				packagename.contains("skt.prod.phone") ||
				packagename.contains("skt.prod.phonebook") ||
				packagename.contains("android.uid.skt.prod"))) {
			return true;
		}
		return false;
	}

	/**
	 * mode CHECKED keeps blocked apps; with the forward direction it keeps all of them, and with
	 * the reverse direction only those whose current uid policy is 1. mode UNCHECKED keeps
	 * unblocked apps and mode ALL keeps every app. Any other mode returns an empty list. The
	 * traffic lists are refreshed on every call.
	 */
	public ArrayList<Data> getAppLists(int mode, int direction) {
		ArrayList<Data> tmpAppList = new ArrayList<Data>();

		try {
			// The mobile fetch clears the uid list and the Wi-Fi fetch merges into it, so every
			// call rebuilds the list from current stats.
			String subscriberId = mTelephonyManager.getSubscriberId();
			NetworkTemplate mobileTemplate = NetworkTemplate.buildTemplateMobileAll(subscriberId);

			fetchStats(mobileTemplate, true);
			setWifiListMerge();

			String pkgName = null;
			int tmpuid = 0;
			// When this package is not installed, getApplicationInfo throws and the outer catch
			// returns an empty list before any uid is examined.
			ApplicationInfo gsfInfo = mPackageManager.getApplicationInfo("com.google.android.gsf", PackageManager.GET_META_DATA);
			for(int i=0;i < mAppList.size(); i++) {
				tmpuid = Integer.parseInt(mAppList.get(i));
				pkgName = mPackageManager.getNameForUid(tmpuid);
				// Root, system, phone and that package's uid are skipped, as are uids with no
				// name, non-application uids and excepted packages.
				if(tmpuid == android.os.Process.ROOT_UID) continue;
				if(tmpuid == android.os.Process.SYSTEM_UID) continue;
				if(tmpuid == android.os.Process.PHONE_UID) continue;
				if(tmpuid == gsfInfo.uid) continue;
				if(pkgName == null) continue;

				if(!isApp(tmpuid)) continue;

				if(isExceptionApp(pkgName)) continue;

				if (DEBUG) Log.v(TAG, " * " + tmpuid + ", " + pkgName);

				// Apps the user never set default to unblocked.
				boolean blocked = mSharedPreferences.getBoolean(pkgName, false);
				String label = "";

				// The label comes from the first package that shares the uid; if that package
				// cannot be found, the uid is left out.
				String[] packageNameStr = mPackageManager.getPackagesForUid(tmpuid);
				try {
					ApplicationInfo appInfo = mPackageManager.getApplicationInfo(packageNameStr[0], 0);
					label = appInfo.loadLabel(mPackageManager).toString();

				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					continue;
				}

				Data tmpData = new Data(label,pkgName,tmpuid,blocked);
				if (mode == CHECKED) {
					if (blocked) {
						// PowerSaver Mode
						if (direction == POWERSAVER_FORWARD_DIRECTION) {
							tmpAppList.add(tmpData);
						} else if (direction == POWERSAVER_REVERSE_DIRECTION) {
							// Reverse direction keeps a checked app only when its uid policy
							// currently equals 1, which restoreSetting uses to release just those
							// apps.
							int policy = mPolicyManager.getUidPolicy(tmpuid);
							if (policy == 1) {
								tmpAppList.add(tmpData);
							}
						}
					}
				 } else if (mode == UNCHECKED) {
					if(!blocked) {
						// PowerSaver Off
						tmpAppList.add(tmpData);
					}
				 } else if (mode == ALL) {
					 tmpAppList.add(tmpData);
				 }
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return tmpAppList;
	}

	/**
	 * Joins any previous worker first, so these methods never leave two workers sharing the index
	 * fields.
	 */
	public void startAppRBDThread() {
		stopAppRBDThread();
		setAppRBD = new SetAppRBD();
		if (setAppRBD != null) {
			setAppRBD.setStop(false);
			setAppRBD.start();
		}
	}

	/**
	 * Sets the stop flag, interrupts and waits for the worker to finish, so the saved index is
	 * stable when this returns.
	 */
	public void stopAppRBDThread() {
		if (setAppRBD != null) {
			setAppRBD.setStop(true);
			setAppRBD.interrupt();
			try {
				setAppRBD.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			setAppRBD = null;
		}
	}

	/**
	 * Each run walks RBDlists from RBDIndex. Screen-off restricts each uid with policy 1, and any
	 * other action releases it to POLICY_NONE.
	 */
	public class SetAppRBD extends Thread {
		public void setStop(boolean stop) {
			mStopFlag = stop;
		}

		@Override
		public void run() {
			// With operation INIT or REVERSE, the else branch walks forward; with FORWARD, a
			// forward pass was stopped partway, so this run walks backward.
			if ( RBDlists != null) {
				if ( operation == POWERSAVER_FORWARD_DIRECTION) {
					// a forward pass was left unfinished: walk the list backwards
					while ( RBDIndex >= 0 && !mStopFlag && !isInterrupted()) {
						Data data = RBDlists.get( RBDIndex);
						if ( data == null) {
							indexRestore = RBDIndex;
						} else {
							// Reaching index 0 ends the pass. Otherwise the operation is marked
							// REVERSE, so a stopped backward walk resumes by walking forward.
							if (RBDIndex <= 0) {
								lastIndex= true;
								operation = POWERSAVER_DIRECTION_INIT;
							} else {
								operation = POWERSAVER_REVERSE_DIRECTION;
							}

							if ( screenOnAct == POWERSAVER_SCREENOFF_ACTION ) {
								int uidPolicy = mPolicyManager.getUidPolicy(data.uid);

								// An app whose uid policy is already 1 is unchecked in preferences
								// and dropped from the list instead of being restricted again.
								if (uidPolicy == 1) {
									if(DEBUG) Log.d(TAG, "pkg :" + data.pkgName + " is Removed");
									SharedPreferences.Editor editor = mSharedPreferences.edit();
									editor.putBoolean(data.pkgName, false);
									editor.commit();
									// The backward walk needs no index correction after a removal,
									// because entries below RBDIndex do not shift.
									RBDlists.remove(data);
									arraySize = RBDlists.size();
								} else {
									if(DEBUG) Log.d(TAG, "pkg :" + data.pkgName + " is Restricted");
									if( lastIndex == false ) {
										mPolicyManager.setUidPolicyPersist(data.uid, 1, false);
									} else {
										mPolicyManager.setUidPolicyPersist(data.uid, 1, true);
									}
								}
							} else {
								if(DEBUG) Log.d(TAG, "pkg :" + data.pkgName + " is Released");
								if( lastIndex == false ) {
									mPolicyManager.setUidPolicyPersist(data.uid, NetworkPolicyManager.POLICY_NONE, false);
								} else {
									mPolicyManager.setUidPolicyPersist(data.uid, NetworkPolicyManager.POLICY_NONE, true);
								}
							}
							indexRestore = RBDIndex;
							try {
								// The 5 ms pause spaces out policy calls. An interrupt here is
								// swallowed, but the loop still ends because mStopFlag was set
								// first.
								sleep(5);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						RBDIndex--;
					}
				} else {
					while ( RBDIndex < arraySize && !mStopFlag && !isInterrupted()) {
						Data data = RBDlists.get( RBDIndex);
						if ( data == null) {
							indexRestore = RBDIndex;
						} else {
							// The entry at arraySize - 1 ends the pass; earlier entries mark the
							// operation FORWARD, so a stop sends the next run backward.
							if (RBDIndex >= arraySize -1) {
								lastIndex= true;
								operation=POWERSAVER_DIRECTION_INIT;
							} else {
								operation=POWERSAVER_FORWARD_DIRECTION;
							}

							if ( screenOnAct == POWERSAVER_SCREENOFF_ACTION ) {
								int uidPolicy = mPolicyManager.getUidPolicy(data.uid);

								if(DEBUG) Log.d(TAG,"uid :" + data.uid + " mode :\t" + uidPolicy);

								if (uidPolicy == 1) {
									if(DEBUG) Log.d(TAG, "pkg :" + data.pkgName + " is Removed");
									SharedPreferences.Editor editor = mSharedPreferences.edit();
									editor.putBoolean(data.pkgName, false);
									editor.commit();
									RBDlists.remove(data);
									arraySize = RBDlists.size();
									// Removal shifts later entries down by one, and this decrement
									// cancels the following increment. Removing index 2 of 5 moves
									// the old index 3 into slot 2, and the loop visits slot 2
									// again.
									RBDIndex--;
								}else {
									if(DEBUG) Log.d(TAG, "pkg :" + data.pkgName + " is Restricted");
									if( lastIndex == false ) {
										mPolicyManager.setUidPolicyPersist(data.uid, 1, false);
									} else {
										mPolicyManager.setUidPolicyPersist(data.uid, 1, true);
									}
								}
							} else {
								if(DEBUG) Log.d(TAG, "pkg :" + data.pkgName + " is Released");
								if( lastIndex == false ) {
									mPolicyManager.setUidPolicyPersist(data.uid, NetworkPolicyManager.POLICY_NONE, false);
								} else {
									mPolicyManager.setUidPolicyPersist(data.uid, NetworkPolicyManager.POLICY_NONE, true);
								}
							}
							indexRestore = RBDIndex;
							try {
								sleep(5);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						RBDIndex++;
					}
				}
				// The loop leaves RBDIndex one step past the last handled entry. If a forward walk
				// handled 0, 1 and 2 before stopping, RBDIndex is 3 and is rewound to 2, so the
				// backward resume starts there.
				if ( indexRestore != RBDIndex) {
					RBDIndex = indexRestore;
				}
				// A finished pass resets the index and applies the Wi-Fi background restriction
				// flag to match the screen action.
				if ( lastIndex ) {
					lastIndex = false;
					RBDIndex = 0;

					if ( screenOnAct == POWERSAVER_SCREENOFF_ACTION ) {
						mPolicyManager.setRestrictBackgroundWifi(true);
					} else {
						mPolicyManager.setRestrictBackgroundWifi(false);
					}
				}
			}
		} //run();
	} // class SetAppRBD

	/**
	 * Sets the action that the next worker run applies: POWERSAVER_SCREENOFF_ACTION restricts, and
	 * any other value releases.
	 */
	public void setcurrentAction(int action) {
		screenOnAct = action;
	}

	public int getcurrentAction()
	{
		return screenOnAct;
	}
	/**
	 * Reloads the checked list only when no pass is pending, so a stopped pass resumes against the
	 * same list and index.
	 */
	public void preSetAppRBD() { //in first operation, flag and lists initialization
		if (operation == POWERSAVER_DIRECTION_INIT) {
			Log.d(TAG,"POWERSAVER_DIRECTION_INIT");
			if (RBDlists != null) {
				RBDlists.clear();
				RBDlists = null;
			}
			RBDlists = getAppLists(CHECKED,POWERSAVER_FORWARD_DIRECTION);
			if ( RBDlists != null) {
				arraySize = RBDlists.size();
				RBDIndex = 0;
				lastIndex = false;
			}
		}
	}

	/**
	 * Releases every checked app whose uid policy is 1; only the last call passes true as the
	 * third argument.
	 */
	public void restoreSetting() {
		final ArrayList<Data> lists = getAppLists(CHECKED,POWERSAVER_REVERSE_DIRECTION);
		if (lists.size() > 0) {
			for(int i=0;i<lists.size();i++)
			{
				if(DEBUG) Log.d(TAG,"pkgName = "+lists.get(i).pkgName);
				if (i==lists.size()-1)
				{
					mPolicyManager.setUidPolicyPersist(lists.get(i).uid, NetworkPolicyManager.POLICY_NONE, true);
				}
				else
				{
					mPolicyManager.setUidPolicyPersist(lists.get(i).uid, NetworkPolicyManager.POLICY_NONE, false);
				}
			}
		}
	}

	private static int mTravelLCDAction = POWERSAVER_NOT_ACTION;
	/**
	 * Scans at most 100 running services for the screen service class name.
	 */
	public boolean isRunningService(Context ctx) {
		ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> listsi = am.getRunningServices(100);
        for (int i = 0; i < listsi.size(); i++) {
            ActivityManager.RunningServiceInfo runfo = listsi.get(i);
            if(runfo.service.getClassName().equals(SERVICE_CLASS_NAME)) return true;
        }
        return false;
    }

	/**
	 * Clears the guard, so the next setTotalRBDOn or setTotalRBDOff call runs instead of being
	 * treated as a repeat.
	 */
	public void setTravelStateInit() {
		mTravelLCDAction = POWERSAVER_NOT_ACTION;
	}

	/**
	 * The static guard turns a repeated screen-off call into a logged no-op; the Wi-Fi background
	 * restriction is enabled either way.
	 */
	public void setTotalRBDOn() {
		if(mTravelLCDAction == POWERSAVER_SCREENOFF_ACTION) {
			if (DEBUG) Log.v(TAG, "setTotalRBDOn() duplication");
		} else {
			if (DEBUG) Log.v(TAG, "setTotalRBDOn()");
			if(mPolicyManager != null) {
				// If global restriction was already on, it is remembered so setTotalRBDOff leaves
				// it on.
				if(mPolicyManager.getRestrictBackground() == true) {
					mIsPreTotalRBD = true;
					mPolicyManager.setRestrictBackgroundWifi(true);
				} else {
					mPolicyManager.setRestrictBackground(true);
					mPolicyManager.setRestrictBackgroundWifi(true);
				}
			}
			mTravelLCDAction = POWERSAVER_SCREENOFF_ACTION;
		}
	}

	/**
	 * Repeated screen-on calls are ignored. Otherwise the Wi-Fi restriction is lifted, and global
	 * restriction is lifted only when setTotalRBDOn turned it on itself.
	 */
	public void setTotalRBDOff() {
		if(mTravelLCDAction == POWERSAVER_SCREENON_ACTION) {
			if (DEBUG) Log.v(TAG, "setTotalRBDOff() duplication");
		} else {
			if (DEBUG) Log.v(TAG, "setTotalRBDOff()");

			if(mPolicyManager != null) {
				if(!mIsPreTotalRBD) mPolicyManager.setRestrictBackground(false);
				mPolicyManager.setRestrictBackgroundWifi(false);
			}
			mIsPreTotalRBD = false;
			mTravelLCDAction = POWERSAVER_SCREENON_ACTION;
		}
	}
}
