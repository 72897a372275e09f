package com.obvalix.videoshare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obvalix.videoshare.service.VideoShareService;

/**
 * Takes the push service's broadcasts: keeps the registration id, which the next login sends as
 * its token, and shows each pushed message in NotificationActivity.
 */
public class PushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			String regId = intent.getStringExtra("registration_id");
			// A registration broadcast without an id leaves any stored id as it is.
			if (regId != null) {
				// Through the receiving context: the main screen may not be open.
				SharedPreferences.Editor editor = context.getSharedPreferences(VideoShareService.SETTING_FILE, Context.MODE_PRIVATE).edit();
				editor.putString(VideoShareService.KEY_REG_ID, regId);
				// commit writes synchronously, before the receiver returns.
				editor.commit();
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			Intent notice = new Intent(context, NotificationActivity.class);
			// The receiving context is not an activity, so the activity must start in a new task.
			notice.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A broadcast without a message passes on null.
			notice.putExtra("message", intent.getStringExtra("message"));
			context.startActivity(notice);
		}
	}
}
