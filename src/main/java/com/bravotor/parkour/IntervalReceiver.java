/*
 * Broadcast receiver whose onReceive body is empty, so every intent delivered to it is ignored.
 */
package com.bravotor.parkour;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;



public class IntervalReceiver extends BroadcastReceiver {

	public IntervalReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
	
}
