/*
 * Drives a travel mode on top of PowerSaver. Turning it on writes every listed app to the
 * restrictions file, clears the repeat guard and broadcasts turn-on then read-file intents. Screen
 * on and off map to lifting and applying global background restriction. A one-shot thread applies
 * whichever of the two matches the stored screen action, and startTravelState stops any previous
 * thread before starting a new one.
 */
package com.almero.powersaver.util;

import android.content.Context;
import android.content.Intent;

public class PowerSaverTravel {
	
	private static final int POWERSAVER_NOT_ACTION = 0;
	private static final int POWERSAVER_SCREENON_ACTION = 1;
	private static final int POWERSAVER_SCREENOFF_ACTION = 2;

	private PowerSaver mPowersaver = null;

	private Context mContext = null;

	private int travelScreenOnAct = POWERSAVER_NOT_ACTION;
	private setTraveling travelThread = null;
	private boolean mTravelStopFlag = false;
	
	public PowerSaverTravel(PowerSaver powersaver, Context context) {
		mPowersaver = powersaver;
		mContext = context;
	}
	
	public void setTravelOn() {
		if(mPowersaver != null) {
			// true writes every filtered app rather than only checked ones, and resetting the
			// guard lets the next screen change take effect.
			mPowersaver.writeRestrictedListLocked(true);
			mPowersaver.setTravelStateInit();
		}
	
		Intent intent;
		intent = new Intent("ACTION_POWERSAVER_TURN_ON");
		mContext.sendBroadcast(intent);		
		intent = new Intent("ACTION_POWERSAVER_READ_FILE");
		mContext.sendBroadcast(intent);		
	}		

	public void setTravelOff() {
		Intent intent;
		intent = new Intent("ACTION_POWERSAVER_TURN_OFF");
		mContext.sendBroadcast(intent);
	}		

	/**
	 * Screen on lifts the global and Wi-Fi background restriction through PowerSaver.
	 */
	public void setTravelLCDOn() {
		if(mPowersaver != null) {
			mPowersaver.setTotalRBDOff();
		}
	}	

	/**
	 * Screen off applies the global and Wi-Fi background restriction.
	 */
	public void setTravelLCDOff() {
		if(mPowersaver != null) {
			mPowersaver.setTotalRBDOn();
		}
	}	
	
	public void setTravelCurrentAction(int action) {
		travelScreenOnAct = action;
	}	
	
	public int getTravelCurrentAction() {
		return travelScreenOnAct;
	}	
		
	/**
	 * The previous thread is joined first, so the two threads never overlap on the shared stop
	 * flag.
	 */
	public void startTravelState() {
		stopTravelState();
		travelThread = new setTraveling();
		if (travelThread != null) {
			travelThread.setStop(false);
			travelThread.start();
		}
	}

	public void stopTravelState() {
		if (travelThread != null) {
			travelThread.setStop(true);
			travelThread.interrupt();
			try {
				travelThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			travelThread = null;
		}
	}

	public class setTraveling extends Thread {
		public void setStop(boolean stop) {
			mTravelStopFlag = stop;
		}

		@Override
		public void run() {
			// Runs a single action and returns. POWERSAVER_NOT_ACTION and any other value do
			// nothing.
			if ( mTravelStopFlag == false && !isInterrupted()) {
				if (travelScreenOnAct == POWERSAVER_SCREENOFF_ACTION) {
					setTravelLCDOff();
				} else if (travelScreenOnAct == POWERSAVER_SCREENON_ACTION) {
					setTravelLCDOn();
				}
			}
		}
	}
}
