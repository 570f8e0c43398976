/*
 * Supplies one row per Data entry and keeps each row's tick in its own boolean array indexed by
 * position, not in the ListView. getView inflates a black- or white-themed row once and reuses it
 * through a ViewHolder tag, hiding rows whose package is in MainActivity.mSecretAppsList unless
 * MainActivity.mIsSecretMode is true. The row checkbox takes no clicks; ticks change through
 * setChecked, from key events on the checkbox or from outside. A notified change goes first to the
 * MultiCheckListener and then to the IOnCheckedListener, and setOnChangedCheckStateListener must
 * run before setListCheckItem.
 */
package com.almero.powersaver.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almero.powersaver.R;
import com.almero.powersaver.util.Data;

import java.util.ArrayList;

public class MultiCheckAdapter extends BaseAdapter {
	
	private ArrayList<Data> mData; 
	private LayoutInflater mInflater;
	private Context mContext;
	private PackageManager mPackageManager;
	/**
	 * Written by getIcon and read by getView right after; it is shared across rows, so each bind
	 * must call getIcon before reading it.
	 */
	Drawable icon;
	String defaultPackageName;
	String name;
	private IOnCheckedListener mOnCheckedListener;
	/**
	 * One entry per list position; null until setListCheckItem runs with a positive count or an
	 * array is restored, and each accessor treats null or empty as all unticked with no changes.
	 */
	boolean[] mIsMultiCheckedItems;
	private MultiCheckListener mCheckStateListener;
	/**
	 * Row sub-views cached on the row view's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		View mDivider;
		CheckBox mCheck;
		ImageView mIcon;
		TextView mLabel;
		RelativeLayout mRowList;	 
	}

	public MultiCheckAdapter(Context context, ArrayList<Data> data) {
		mContext= context;
		mInflater = LayoutInflater.from(mContext);
		mData = data; 
		mPackageManager = mContext.getPackageManager();
	}
	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}
	
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView == null){
			if(MainActivity.checkModelBlackTheme()==true) {
				convertView = mInflater.inflate(R.layout.list_item_black, parent, false);
			} else {
				convertView = mInflater.inflate(R.layout.list_item, parent, false);
			}
			viewHolder = new ViewHolder();
			viewHolder.mDivider = convertView.findViewById(R.id.divider_1);
			viewHolder.mRowList = (RelativeLayout)convertView.findViewById(R.id.row_list);
			viewHolder.mIcon    = (ImageView)convertView.findViewById(R.id.app_icon);
			viewHolder.mLabel   = (TextView)convertView.findViewById(R.id.app_label);
			viewHolder.mCheck = (CheckBox)convertView.findViewById(R.id.checkbox_view);
			// The checkbox takes no clicks of its own; its shown state is set from the tick array
			// on each bind.
			viewHolder.mCheck.setClickable(false);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}

		// A recycled view may have been hidden or shown before, so each branch sets both
		// visibilities again; hidden rows keep their last label, icon and tick because nothing is
		// rebound.
		if(MainActivity.mIsSecretMode == false){
			if(checkSecretApps(mData.get(position).pkgName)) {
				viewHolder.mRowList.setVisibility(View.GONE);
				viewHolder.mDivider.setVisibility(View.GONE);
			} else {
				viewHolder.mRowList.setVisibility(View.VISIBLE);
				viewHolder.mDivider.setVisibility(View.VISIBLE);
				viewHolder.mLabel.setText(mData.get(position).label);
				// Fills the icon field that the next line reads.
				getIcon(mData.get(position).uid);
				viewHolder.mIcon .setImageDrawable(icon);
				setCheckBox( mContext, convertView, position, viewHolder );
			}
		}
		else {
			viewHolder.mRowList.setVisibility(View.VISIBLE);
			viewHolder.mDivider.setVisibility(View.VISIBLE);
			viewHolder.mLabel.setText(mData.get(position).label);
			getIcon(mData.get(position).uid);
			viewHolder.mIcon .setImageDrawable(icon);
			setCheckBox( mContext, convertView, position, viewHolder );
		}
		return convertView;
	}
	
	boolean checkSecretApps(String packageName) {	
			if(MainActivity.mSecretAppsList.contains(packageName) == true){
				return true;
		}
		return false;
	}

	@SuppressLint("NewApi")
	void getIcon(int uid) {
		// Platform default icon, replaced by a bundled one on EF63 and A910 models; kept when no
		// package of the uid resolves or the app has no icon resource (icon id 0).
		Drawable defaultIcon = mPackageManager.getDefaultActivityIcon();
		if(Build.MODEL.contains("EF63")||Build.MODEL.contains("A910")) {
			defaultIcon = mContext.getResources().getDrawable(R.drawable.general_app_icon);
		}
		String[] packageNames = mPackageManager.getPackagesForUid(uid);
		icon = defaultIcon;
		// Use the first package that can be resolved; a uid with none keeps the default icon
		for(int i = 0; packageNames != null && i < packageNames.length;i++) {
			try {
				ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(packageNames[i], 0);
				if(applicationInfo.icon != 0) {
					icon = applicationInfo.loadIcon(mPackageManager);
				} else {
					icon = defaultIcon;
				}
				// Stops at the first package that resolves, even if it has no icon; a
				// NameNotFoundException moves on to the next package.
				break;
			} catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			}
		}
	}
	
	private CheckBox checkBoxView;
	/**
	 * A fresh key listener is set on each bind, so its captured position matches the row the view
	 * now shows; then the row's tick is copied into the checkbox and its tag.
	 */
	private void setCheckBox( Context context , View convertView, final int position, ViewHolder holder) {
		checkBoxView = (CheckBox)convertView.findViewById( R.id.checkbox_view );
		checkBoxView.setClickable( false );
		
		checkBoxView.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
                // ENTER toggles on key-up, marks the view pressed on key-down and consumes both;
                // DPAD_CENTER toggles on key-up but returns false, so the view's own handling also
                // runs.
                if(keyCode == KeyEvent.KEYCODE_ENTER)   { 
                	if(event.getAction() == KeyEvent.ACTION_UP) {
                		boolean checked = getCheckedState(position);
                		setChecked(position, !checked, true);
                	}else if(event.getAction()==KeyEvent.ACTION_DOWN){
                		  v.setPressed(true);
                	}
                	result =true ;
                } else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                	if(event.getAction() == KeyEvent.ACTION_UP) {
                		boolean checked = getCheckedState(position);
                		setChecked(position, !checked, true);
                	} 
                	}
                return result;
			}
		});
		
		// Skipped while the array is unset, leaving the recycled checkbox in whatever state it
		// had.
		if(mIsMultiCheckedItems != null && mIsMultiCheckedItems.length > 0 && holder != null) {
			holder.mCheck.setChecked(mIsMultiCheckedItems[position]);
			holder.mCheck.setTag(Boolean.valueOf(mIsMultiCheckedItems[position]));
		}
	}

	/**
	 * Allocates a fresh all-false array and ticks each row whose Data reports isChecked, also
	 * telling the list listener. With a count of 0 the array is left as it was. Example: count 3
	 * with only row 1 preselected gives [false, true, false].
	 */
	public void setListCheckItem( int nListCount ) {
		
		if (nListCount > 0) {
			mIsMultiCheckedItems = new boolean[ nListCount ];
		}
		for (int i = 0; i < nListCount; i++) {
			if(mData.get(i).isChecked()) {
				mIsMultiCheckedItems[i] = true;
				mCheckStateListener.setItemChecked(i, true);
			}
		}

	}

	/**
	 * Flips the tick, so false becomes true, and with needNotify reports the new value to the
	 * check-state listener, then the checked listener; does nothing while the array is null or
	 * empty.
	 */
	public void setChecked(int position, boolean needNotify){
		if(mIsMultiCheckedItems != null && mIsMultiCheckedItems.length >0) {
			mIsMultiCheckedItems[position] = !mIsMultiCheckedItems[position];
			if(needNotify) {
				if(mCheckStateListener != null) {
					mCheckStateListener.onChangedCheckState(position, mIsMultiCheckedItems[position]);
				}
				if(mOnCheckedListener != null) {
					mOnCheckedListener.onCheckedListener(position);
				}
			}
		}
	}
	/**
	 * Sets the tick to checkState and notifies as the toggle overload does, even when the value is
	 * unchanged.
	 */
	public void setChecked(int position, boolean checkState, boolean needNotify){
		if(mIsMultiCheckedItems != null && mIsMultiCheckedItems.length >0) {
			mIsMultiCheckedItems[position] =  checkState;
			if(needNotify) {
				if(mCheckStateListener != null) {
					mCheckStateListener.onChangedCheckState(position, mIsMultiCheckedItems[position]);
				}
				if(mOnCheckedListener!= null ) {
					mOnCheckedListener.onCheckedListener(position);
				}
			}
		}
	}
	
	/**
	 * False for any position while the array is null or empty; otherwise an out-of-range position
	 * throws.
	 */
	public boolean getCheckedState(int nPos ) {
		boolean result = false;
		if(mIsMultiCheckedItems != null && mIsMultiCheckedItems.length >0) {
			result = mIsMultiCheckedItems[nPos];	
		}
		return result;
	}

	public void setOnChangedCheckStateListener( MultiCheckListener listener ) {
		mCheckStateListener = listener;
	}
	public void setOnCheckedListener(IOnCheckedListener checkedListener) {
		mOnCheckedListener = checkedListener;
	}
	
	/**
	 * Returns the adapter's live array, not a copy, so later ticks show up in it.
	 */
	public boolean[] getMultiCheckedItems() {
		return mIsMultiCheckedItems;
	}
	
	/**
	 * Replaces the array outright with no length check; a null value makes every row read as
	 * unticked.
	 */
	public void setMultiCheckedItem(boolean[] value) {
		mIsMultiCheckedItems = value;
	}
}
