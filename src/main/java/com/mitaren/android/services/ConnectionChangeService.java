/*
 * Runs on the IntentService worker thread for each delivered intent. When a network connection is
 * reported available, it asks the flashbox controller to send every unsent item.
 */
package com.mitaren.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;

import com.mitaren.android.controllers.FlashboxController;
import com.mitaren.android.utils.NetworkUtil;

public class ConnectionChangeService extends IntentService {
	private static String TAG = "ConnectionChangeService";
	/**
	 * Created when the service is constructed, so it is bound to the looper of that thread rather
	 * than the worker thread.
	 */
	private Handler handler = new Handler();

	public ConnectionChangeService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean connectionIsAvailable = NetworkUtil.getConnection(this, false);
		if (connectionIsAvailable) {
			FlashboxController.sendAllUnsentItems(this, handler);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
