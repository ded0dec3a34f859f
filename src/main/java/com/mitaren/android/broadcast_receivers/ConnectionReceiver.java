/*
 * Reacts to connectivity broadcasts by starting ConnectionChangeService when Wi-Fi or mobile data
 * is available. The session decides whether an upload may be attempted now. When it may, the
 * upload time is stamped and any service this receiver instance started earlier is stopped before
 * a fresh one is launched. The static firstConnection flag gates the whole path and is only read
 * in this class.
 */
package com.mitaren.android.broadcast_receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.mitaren.android.MitarenApplication;
import com.mitaren.android.services.ConnectionChangeService;

/**
 * Connectivity state change receiver
 * 
 */
public class ConnectionReceiver extends BroadcastReceiver {

	private static final String TAG = "ConnectionReciever";
	public static boolean firstConnection = true;
	/**
	 * Holds the last service intent only for this receiver instance; while it is null, no stop is
	 * issued before the start.
	 */
	Intent connectionChangeIntent;

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d(TAG, "ONRECIEVE");
		Log.d(TAG, "Intent: " + intent.getAction());

		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		// A device may lack a network type, in which case its info is null
		if ((wifi != null && wifi.isAvailable())
				|| (mobile != null && mobile.isAvailable())) {
			if (firstConnection) {
				MitarenApplication appState = (MitarenApplication) context
						.getApplicationContext();

				if (appState.getSession().canAttemptUpload()) {
					// The check comes before the stamp, so the current broadcast passes, and later
					// ones are judged against this new timestamp.
					appState.getSession().setUploadTimestamp();
					if (connectionChangeIntent != null)
						context.stopService(connectionChangeIntent);
					connectionChangeIntent = new Intent(context,
							ConnectionChangeService.class);
					context.startService(connectionChangeIntent);
				} else {
					Log.d(TAG, "Attempted upload < 15 mins ago");
				}
			}
		}
	}

}
