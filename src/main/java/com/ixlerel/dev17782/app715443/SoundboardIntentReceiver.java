/*
 * A broadcast receiver whose onReceive is empty, so each broadcast delivered to it is ignored.
 */
package com.ixlerel.dev17782.app715443;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

	public SoundboardIntentReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
