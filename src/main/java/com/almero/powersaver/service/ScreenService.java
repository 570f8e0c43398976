/*
 * Keeps the power saver running as a foreground service and reacts to the screen turning on and
 * off. On creation it registers a screen receiver and, on certain device models, reads a travel
 * mode flag that chooses between two paths: a PowerSaverTravel helper, or the shared PowerSaver
 * with its restore and broadcast steps. Each screen event records a current action and posts a
 * message to a Handler, and the Handler then starts the matching PowerSaver or travel work.
 * onDestroy undoes the registration, drops pending messages and turns off whichever mode was
 * active.
 */
package com.almero.powersaver.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.almero.powersaver.R;
import com.almero.powersaver.util.PowerSaver;
import com.almero.powersaver.util.PowerSaverTravel;
import com.almero.providers.skysettings.SKYEco;

import java.io.File;

/**
 * Foreground service that drives the power saver.
 * <ul>
 * <li> Listening for screen changes on & off</li>
 * </ul>
 */
public class ScreenService extends Service {

    private static final String TAG = "ScreenService";

	private static final String travelModeCheck = "traveler_mode_enable";

    private PowerSaver powerSaver = null;

    /**
     * Message code for the normal path; the handler reads PowerSaver's stored current action to
     * decide what to run.
     */
    private static final int POWERSAVER_DO_ACTION = 1;
    private static final int NOTIFICATION_ID = 1;

    /**
     * Values stored through setcurrentAction and compared in the handler: screen off is 2, screen
     * on is 1.
     */
    private static final int POWERSAVER_SCREENOFF_ACTION = 2;
    private static final int POWERSAVER_SCREENON_ACTION = 1;

    private static final int    POWERSAVER_TRAVELING_OFF_ACTION = 3;
    private static final int    POWERSAVER_TRAVELING_ON_ACTION = 2;
    /**
     * Delay in milliseconds passed to sendEmptyMessageDelayed for both travel messages.
     */
    private static final int    POWERSAVER_TRAVELING_TIME                      = 300;

    private static final String EF63S					= "IM-A910S";
    private static final String EF63K                   = "IM-A910K";
    private static final String EF63L                   = "IM-A910L";
    
    /**
     * Static, so it is shared beyond one service instance; onCreate resets it before reading the
     * setting, and onDestroy clears it after teardown.
     */
    private static boolean mIsTravelMode = false;

    private PowerSaverTravel powerSaverTravel = null ;

    @Override
    public void onCreate() {

        powerSaver = PowerSaver.getInstance();
        powerSaver.setContext(this);

        // listen for screen changes on & off
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(broadcastIntentReceiver, filter);

		mIsTravelMode = false;
        // Travel mode is read only on these models; on any other model the flag stays false and
        // the normal path runs.
        if(Build.MODEL.contains("EF63")||Build.MODEL.contains(EF63S)||Build.MODEL.contains(EF63K)||Build.MODEL.contains(EF63L)){
			/* check Travel Mode For EF63 */
		    mIsTravelMode = SKYEco.getBoolean(getContentResolver(), travelModeCheck);
			Log.v(TAG,"EF63 Travel Mode : " + mIsTravelMode);
		}

		if ( mIsTravelMode ) {
			powerSaverTravel = new PowerSaverTravel(powerSaver, this);
			if ( powerSaverTravel != null ) {
				powerSaverTravel.setTravelOn();
			}

		} else {

	        // Settings are restored and the restricted list is written before the two broadcasts
	        // are sent.
	        powerSaver.restoreSetting();

			if ( powerSaver != null ) {
				powerSaver.writeRestrictedListLocked(false);
			}

	        sendBroadcast(new Intent("ACTION_POWERSAVER_TURN_ON"));

			sendBroadcast(new Intent("ACTION_POWERSAVER_READ_FILE"));
		}

		Log.v(TAG,"onCreate");

    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		int nIconRes = R.drawable.stat_sys_saving;
		CharSequence csContentTitle = getString(R.string.noti_title);
		CharSequence csContentSub = getString(R.string.noti_sub);
		CharSequence csTicker =  getString(R.string.service_on);

		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0, so tapping
		// the notification fires the eco mode settings action built here.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
				new Intent().setAction("android.intent.action.ECOMODE_SETTINGS"),PendingIntent.FLAG_CANCEL_CURRENT);
		Notification noti = new Notification.Builder(ScreenService.this)
        .setContentIntent(null)
        .setSmallIcon(nIconRes)
        .setTicker(csTicker)
        .setWhen(System.currentTimeMillis())
        .setContentTitle(csContentTitle)
        .setContentText(csContentSub)
        .setOngoing(true)
        .setContentIntent(pendingIntent)
        .build();

		startForeground(NOTIFICATION_ID, noti);
		
		// A killed service is recreated.
		return START_STICKY;
	}

    @Override
    public File getSharedPrefsFile(String name) {
        return null;
    }

    /**
     * Returns null, so clients cannot bind; the service runs only when started.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {

        // Unregistering first stops new screen events from posting messages before the pending
        // ones are removed.
        unregisterReceiver(broadcastIntentReceiver);
		removeSaverMessage();

		if ( mIsTravelMode ) {
			if ( powerSaverTravel != null ) {
				powerSaverTravel.setTravelOff();
			}
		} else {
			sendBroadcast(new Intent("ACTION_POWERSAVER_TURN_OFF"));
		}

		mIsTravelMode = false;
		
		Log.v(TAG,"onDestroy");
		super.onDestroy();
    }

    // reacts to screen on/off broadcasts
	BroadcastReceiver broadcastIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Events are ignored until onCreate has set powerSaver.
			if(powerSaver != null) {

				if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					Log.v(TAG,"screen off");

					// power saver traveling mode
					if ( mIsTravelMode ) {
						if ( powerSaverTravel != null ) {
							// In travel mode, screen off stores action 2 and posts message 3 after
							// 300 ms. Older messages are removed first, so a screen on within that
							// delay replaces it.
							powerSaverTravel.setTravelCurrentAction(POWERSAVER_TRAVELING_ON_ACTION);
							if (mPowersaverHandler != null) {
								removeSaverMessage();
								mPowersaverHandler.sendEmptyMessageDelayed(POWERSAVER_TRAVELING_OFF_ACTION, POWERSAVER_TRAVELING_TIME);
							}
						}
					} else {
						powerSaver.setcurrentAction(POWERSAVER_SCREENOFF_ACTION);
						if (mPowersaverHandler != null) {
							removeSaverMessage();
							mPowersaverHandler.sendEmptyMessage(POWERSAVER_DO_ACTION);
						}
					}

				} else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					Log.v(TAG,"screen on");

					// power saver travel mode
					if ( mIsTravelMode ) {
						if ( powerSaverTravel != null ) {
							// Screen on stores action 1 and posts message 2 after the same 300 ms
							// delay.
							powerSaverTravel.setTravelCurrentAction(POWERSAVER_SCREENON_ACTION);
							if (mPowersaverHandler != null) {
								removeSaverMessage();
								mPowersaverHandler.sendEmptyMessageDelayed(POWERSAVER_TRAVELING_ON_ACTION, POWERSAVER_TRAVELING_TIME);
							}
						}
					} else {
						powerSaver.setcurrentAction(POWERSAVER_SCREENON_ACTION);
						if (mPowersaverHandler != null) {
							removeSaverMessage();
							mPowersaverHandler.sendEmptyMessage(POWERSAVER_DO_ACTION);
						}
					}

				}
			}
		}
	};

	/**
	 * Created while the service's fields are initialized, so it is bound to the Looper of the
	 * thread that creates the service.
	 */
	Handler mPowersaverHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case POWERSAVER_DO_ACTION:
					if (powerSaver != null) {
						// Screen off (action 2) runs preSetAppRBD before starting the thread;
						// screen on (action 1) only starts the thread.
						if(powerSaver.getcurrentAction() == POWERSAVER_SCREENOFF_ACTION) {
							powerSaver.preSetAppRBD();
							powerSaver.startAppRBDThread();
						} else if(powerSaver.getcurrentAction() == POWERSAVER_SCREENON_ACTION) {
							powerSaver.startAppRBDThread();
						}
					}
					break;

				// Both travel messages share one check. With action 1 or 2, the only values this
				// receiver sets, startTravelState runs; any other value does nothing.
				case POWERSAVER_TRAVELING_ON_ACTION:
				case POWERSAVER_TRAVELING_OFF_ACTION:
					if ( powerSaverTravel != null ) {
						if ( powerSaverTravel.getTravelCurrentAction() == POWERSAVER_TRAVELING_ON_ACTION || 
							 powerSaverTravel.getTravelCurrentAction() == POWERSAVER_SCREENON_ACTION ) {
							
							powerSaverTravel.startTravelState();
						}
					}
					break;
			}
		}
	};

	/**
	 * Clears all three message codes. Each post is preceded by this call, so at most one
	 * screen-triggered message is pending at a time.
	 */
	private void removeSaverMessage() {
		if (mPowersaverHandler != null){
			mPowersaverHandler.removeMessages(POWERSAVER_DO_ACTION);
			mPowersaverHandler.removeMessages(POWERSAVER_TRAVELING_ON_ACTION);
			mPowersaverHandler.removeMessages(POWERSAVER_TRAVELING_OFF_ACTION);
		}
	}

}
