/*
 * Shows every app from the PowerSaver app list in a multi-choice list and lets the user tick apps.
 * On OK it writes each package's ticked state to the default shared preferences, asks PowerSaver
 * to write its restricted list, broadcasts ACTION_POWERSAVER_READ_FILE and closes. Rows are
 * grouped by the script of their label's first character and sorted within each group. Tick state
 * lives in MultiCheckAdapter and survives recreation through the saved-state bundle. onResume
 * reloads the static secret-app list and secret-mode flag that the adapter reads while drawing
 * rows, and ticking an app on the popup list opens a confirmation dialog whose cancel button
 * unticks it.
 */
package com.almero.powersaver.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import com.almero.powersaver.R;
import com.almero.powersaver.util.Data;
import com.almero.powersaver.util.PowerSaver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class MainActivity extends Activity implements IOnCheckedListener{

	
    private static final String TAG = "PowerSaver";
	private MultiCheckAdapter mAdapter;
	private ArrayList<Data> mData;
	/**
	 * Package names joined into one string with no separator; checkNameOnPopupList tests
	 * membership with String.contains, so the test is a substring search over this text.
	 */
	public static final String mShowPopupList = "com.facebook.katana"
		+"com.linkedin.android"
		+"com.pinterest"
		+"com.twitter.android"
		+"com.instagram.android"
		+"com.kakao.story"
		+"com.btb.minihompy"
		+"com.kakao.talk"
		+"jp.naver.line.android"
		+"net.daum.android.air"
		+"kr.co.vcnc.android.couple"
		+"com.whatsapp"
		+"com.nhn.android.navercafe"
		+"net.daum.android.cafe"
		+"com.nhn.android.blog";
	
	/**
	 * Static so MultiCheckAdapter can read it in getView; true shows rows of secret apps, false
	 * hides them. Set on every onResume.
	 */
	public static boolean mIsSecretMode = false;
	/**
	 * Property read on models outside checkModelSecretMode; on models inside that list the second
	 * property is read instead.
	 */
	private static final String EF60_SECRET_MODE_STRING = "persist.vega.secretmode";
	private static final String EF63_SECRET_MODE_STRING = "persist.sky.kg.secretmode";
	/**
	 * Property value meaning secret mode is on; any other value, including the default 0, counts
	 * as off.
	 */
	public static final int VEGA_SECRET_MODE = 1;
	
	private Button mButtonOk;
	private Button mButtonCancel;
	private PowerSaver mPowerSaver;
	private ListView mListview ;
	private MultiCheckListener mListener;
	private SharedPreferences mSharedPreferences;
	private PackageManager mPackageManager;
	private AlertDialog mDialog =null;
	/**
	 * Package names the adapter hides while secret mode is off; created at the end of onCreate and
	 * appended to by getSecretAppsList on each resume.
	 */
	public static ArrayList<String> mSecretAppsList;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	Log.i(TAG, "Build.MODEL :"+ Build.MODEL);
		//BlackTheme
        if(checkModelBlackTheme() ==true){
        	setTheme(R.style.AppBaseTheme_Black);
            setContentView(R.layout.activity_main_black);
        } else {
        	setTheme(R.style.AppBaseTheme_White);
        	setContentView(R.layout.activity_main);
        }
    	ActionBar ab = getActionBar();
    	// Only the icon depends on the model family; every branch enables the up button and sets
    	// the same title.
    	if(Build.MODEL.contains("EF65")||Build.MODEL.contains("A920") || Build.MODEL.contains("EF63") ||Build.MODEL.contains("A910")){
    		ab.setDisplayHomeAsUpEnabled(true);
    		ab.setIcon(R.drawable.shortcut_icon_new_icon_08);
    		ab.setTitle(R.string.actionbar_title);
    	}else if(Build.MODEL.contains("EF60")||Build.MODEL.contains("A900")) {
    		ab.setDisplayHomeAsUpEnabled(true);
    		ab.setIcon(R.drawable.ic_launcher);
    		ab.setTitle(R.string.actionbar_title);
    	} else{
    		ab.setDisplayHomeAsUpEnabled(true);
    		ab.setIcon(R.drawable.n_shortcut_icon23);
    		ab.setTitle(R.string.actionbar_title);
    	}
        mPowerSaver = PowerSaver.getInstance();
        mPowerSaver.setContext(this);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mPackageManager = getPackageManager(); 
        mListview = (ListView) findViewById(R.id.app_list);
        mListview.setItemsCanFocus(true);
        mData = mPowerSaver.getAppLists(PowerSaver.ALL,1);
        // The adapter is built on this reordered list, so adapter positions and mData indexes name
        // the same rows, which saveCheckedAppList relies on.
        mData = reorderByPriority(mData);
        mAdapter = new MultiCheckAdapter(this,mData);
        mListener = new MultiCheckListener(this,mListview, mAdapter);
        mListview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        mListview.setAdapter(mAdapter);
        mListview.setOnTouchListener(mListener);
        mListview.setOnScrollListener(mListener);
        // Must come before setListCheckItem, which calls this listener for each preselected app
        // without a null check.
        mAdapter.setOnChangedCheckStateListener(mListener);
        // After setAdapter the list count equals mData's size; this sizes the tick array and
        // preloads it from each Data's isChecked.
        mAdapter.setListCheckItem(mListview.getCount());
        mAdapter.setOnCheckedListener(this);
        mButtonOk = (Button)findViewById(R.id.ok_btn);
    	mButtonOk.setOnClickListener(ok_listener);
    	mButtonCancel = (Button)findViewById(R.id.cancel_btn);
    	mButtonCancel.setOnClickListener(cancel_listener);
    	// A restored array replaces the one just built from Data, so ticks made before recreation
    	// win; if the key is absent getBooleanArray gives null and every row reads as unticked.
    	if(savedInstanceState != null) {
    		boolean values[] = savedInstanceState.getBooleanArray("myKey");
    		mAdapter.setMultiCheckedItem(values);
    		mAdapter.notifyDataSetChanged();
    		mListview.invalidate();
    	}
    	// Created here so it exists before onResume, the first caller of getSecretAppsList, adds
    	// to it.
    	mSecretAppsList = new ArrayList<String>();
    }
    
    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Any options-panel item, which includes the action bar's up button, closes the screen;
		// other feature ids return false unhandled.
		boolean result = false;
		switch(featureId ) {
		 case Window.FEATURE_OPTIONS_PANEL:
			 finish();
			 result = true;
		}
		return result;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState ) {
		super.onSaveInstanceState(outState);
		// The adapter's own array, one boolean per list position, stored under the key onCreate
		// reads back.
		boolean value[] = mAdapter.getMultiCheckedItems();
		outState.putBooleanArray("myKey", value);
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		getSecretAppsList(getApplicationContext());
		// Refreshed on every resume and followed by a redraw, so secret apps' rows appear or
		// vanish if the mode or list changed while the screen was away.
		if(getSecretModeStatus() == VEGA_SECRET_MODE) {
			mIsSecretMode = true;
		}else {
			mIsSecretMode = false;
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// The confirmation popup goes with the screen, so its window is not leaked.
		if(mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		super.onDestroy();
	}
	/**
	 * Reads the property as an int with default 0; on models in checkModelSecretMode the second
	 * property's value is returned instead of the first's.
	 */
	public int getSecretModeStatus() {
		int secretModeState = SystemProperties.getInt(EF60_SECRET_MODE_STRING, 0);
		if(checkModelSecretMode()==true){
				secretModeState = SystemProperties.getInt(EF63_SECRET_MODE_STRING, 0);
		} 
		return secretModeState;
	}
	/**
	 * Queries the secret-settings provider and appends each row's package_name to mSecretAppsList,
	 * which must already exist; a null or empty cursor adds nothing, the cursor is closed in
	 * finally even if a column lookup throws, and the result is always false.
	 */
	public static boolean getSecretAppsList(final Context context) {
		Uri APPS_URI = Uri.parse("content://com.almero.app.secret.settings/table_secret_apps_settings");
		String packageName;
		Cursor cur = context.getContentResolver().query(APPS_URI, null, null, null, null);
			try{ 
				if(cur != null && cur.getCount() > 0) {
					while(cur.moveToNext()){
						packageName = cur.getString(cur.getColumnIndexOrThrow("package_name"));
						mSecretAppsList.add(packageName);
					}
				}
			}finally {
				if(cur != null) {
					cur.close();
				}
			}
			return false;
	}

	public OnClickListener ok_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// commit is synchronous, so the preferences are written before PowerSaver writes its
			// list and the broadcast goes out.
			saveCheckedAppList();
			mPowerSaver.writeRestrictedListLocked(false);
			Intent intent = new Intent("ACTION_POWERSAVER_READ_FILE");
			sendBroadcast(intent);
			finish();
		}	
	};
	
	
	public OnClickListener cancel_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
		
	/**
	 * Writes one boolean per list row keyed by its package name, true when ticked and false
	 * otherwise, so unticked apps are stored as false rather than removed.
	 */
	void saveCheckedAppList() {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		for (int i = 0; i < mListview.getCount() && mListview != null; i++) {
			if (mAdapter.getCheckedState(i) == true) {
				editor.putBoolean(mData.get(i).pkgName, true);
			} else {
				editor.putBoolean(mData.get(i).pkgName, false);
			}
		}
		editor.commit();
	}
	@Override
	public void onCheckedListener(int position) {
		if (mAdapter.getCheckedState(position)) {
			checkNameOnPopupList(position);
		} 
	}
	
	/**
	 * Bucket codes returned by checkChar and switched on in reorderByPriority.
	 */
	public final int  CHAR_TYPE_INT = 1;
	public final int  CHAR_TYPE_EN  = 2;
	public final int  CHAR_TYPE_KO  = 3;
	public final int  CHAR_TYPE_JP  = 4;
	public final int  CHAR_TYPE_ETC = 100;

	@SuppressLint("DefaultLocale")
	private ArrayList<Data> reorderByPriority(ArrayList<Data> srcArray) {
		ArrayList<Data> listInt  = new ArrayList<Data>();
		ArrayList<Data> listEn   = new ArrayList<Data>();
		ArrayList<Data> listKo   = new ArrayList<Data>();
		ArrayList<Data> listEtc  = new ArrayList<Data>();
		ArrayList<Data> dstArray = new ArrayList<Data>();
		
		for(Data value : srcArray) {
			String label = value.getLabel();
			if(label == null) {
				listEtc.add(value);
				continue;
			}
			
			char sValue = label.charAt(0);
			int type =checkChar(sValue);
			switch(type) {
				case CHAR_TYPE_INT:
					listInt.add(value);
					break;
				case CHAR_TYPE_EN :
					listEn.add(value);
					break;
				case CHAR_TYPE_KO :
					listKo.add(value);
					break;
				case CHAR_TYPE_ETC:
					listEtc.add(value);
					break;
			}
		}
		sortByName(listEtc);
		sortByName(listInt);
		sortByName(listEn);
		sortByName(listKo);
		
		Locale loc = getResources().getConfiguration().locale;
	    if(loc != null) {
	    	Locale def = Locale.getDefault();
	    	if(def.getLanguage().equals("ko")) {
			dstArray.addAll(listEtc);
			dstArray.addAll(listInt);
			dstArray.addAll(listKo);
			dstArray.addAll(listEn);
			} else{
			dstArray.addAll(listEtc);
			dstArray.addAll(listInt);
			dstArray.addAll(listEn);
			dstArray.addAll(listKo);
			}
	    }
	    return dstArray;
	}

	/**
	 * ASCII digits and ASCII letters get their own codes, Hangul syllables (U+AC00 to U+D7A3) and
	 * compatibility jamo (U+3131 to U+3163) count as Korean, and anything else, such as '_' or
	 * kana, is etc.
	 */
	private int checkChar(char ch) {
		int result = CHAR_TYPE_ETC;
		if(ch >= '0' && ch <= '9') {
			result = CHAR_TYPE_INT;
		} else if((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')){
			result = CHAR_TYPE_EN;
		} else if((ch >= 0xAC00 && ch <= 0xD7A3) ||
			(ch >= 0x3131 && ch <= 0x3163)) {
			result =CHAR_TYPE_KO;
		} 
		return result;
	}

	@SuppressLint("DefaultLocale")
	private void sortByName(ArrayList<Data> list) {
		 Collections.sort(list, new Comparator<Data>() {
			@Override
			public int compare(Data d1, Data d2) {
				int result = 0;
				if(d1.getLabel()!= null && d2.getLabel() !=null){
					// Case-insensitive, so apple and Banana sort as apple, Banana rather than by
					// code point.
					result = d1.getLabel().compareToIgnoreCase(d2.getLabel());
				} else {
					// An unlabelled app sorts before the labelled ones.
					result = (d1.getLabel() != null ? 1 : 0) - (d2.getLabel() != null ? 1 : 0);
				}
				return result;
			}
		});
	}
	
	/**
	 * Checks only the first package sharing the row's uid against the popup list; a uid with no
	 * packages gives null and no popup. Returns true when the popup was opened.
	 */
	private boolean checkNameOnPopupList(int position) {
		Data data = (Data) mAdapter.getItem(position);
		int uid = data.uid;
		String[] pkgName =  mPackageManager.getPackagesForUid(uid);

		if(pkgName != null && mShowPopupList.contains(pkgName[0]) == true) {
			openConfirmPopup(position, data.getLabel());
			return true;
		} 
		return false;
	}
	
	private void openConfirmPopup(final int position, String appName) {
		// The app label sits between two string resources.
		String message =getResources().getString(R.string.alarm_popup_string_01)+ 
		appName+getResources().getString(R.string.alarm_popup_string_02);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.alarm_popup_title);
		builder.setMessage(message);
		// OK does nothing, leaving the app ticked.
		builder.setPositiveButton(R.string.string_ok,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		builder.setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Notifies like a user tap, so the list listener updates and onCheckedListener
					// runs, opening nothing because the row is now unticked.
					mAdapter.setChecked(position, false, true);
				}
			});
		// Kept so onDestroy can dismiss it; outside touches are ignored, but the back key still
		// closes it with the tick left as is.
		mDialog = builder.show();
		mDialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Substring checks on Build.MODEL, so any model string containing one of these codes matches.
	 */
	public static boolean checkModelWhiteTheme() {
		return(Build.MODEL.contains("EF60")||Build.MODEL.contains("A900")||
			   Build.MODEL.contains("EF59")||Build.MODEL.contains("A890")||
			   Build.MODEL.contains("EF56")||Build.MODEL.contains("A880")||
			   Build.MODEL.contains("EF52")||Build.MODEL.contains("A870")||
			   Build.MODEL.contains("EF51")||Build.MODEL.contains("A860"));
	}
	/**
	 * Models that get the black theme and layout here and black rows in the adapter.
	 */
	public static boolean checkModelBlackTheme() {
		return(Build.MODEL.contains("EF63")||Build.MODEL.contains("A910")||
			   Build.MODEL.contains("EF65")||Build.MODEL.contains("A920")||
			   Build.MODEL.contains("EF67"));
	}
	/**
	 * Models for which getSecretModeStatus reads the second property.
	 */
	public static boolean checkModelSecretMode() {
		return(Build.MODEL.contains("EF65")||Build.MODEL.contains("A920")||
			   Build.MODEL.contains("EF63")||Build.MODEL.contains("A910")||
			   Build.MODEL.contains("EF60")||Build.MODEL.contains("A900")||
			   Build.MODEL.contains("EF59")||Build.MODEL.contains("A890")||
			   Build.MODEL.contains("EF56")||Build.MODEL.contains("A880"));
	}
}
