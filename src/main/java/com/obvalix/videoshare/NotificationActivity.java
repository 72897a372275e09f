/*
 * Shows the text from the launching intent's "message" extra in a dialog. Pressing the dialog's OK
 * button closes it, starts MainActivity and finishes this activity. The dialog is kept in a field
 * so that onDestroy can dismiss it.
 */
package com.obvalix.videoshare;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

public class NotificationActivity extends Activity {
	private Dialog dialogMessage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null)
		{
			Bundle extra = intent.getExtras();
			// When the intent has no extras, no dialog is built and dialogMessage stays null.
			if (extra != null)
			{
				String message = extra.getString("message");
				showMessage(message);
			}
		}


	}


	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog from outliving its activity, and the null check covers
		// launches that had no extras.
		if (dialogMessage != null) {
			dialogMessage.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.notification, menu);
		return true;
	}
	private void showMessage(String message) {
		dialogMessage = new Dialog(this);
		
		dialogMessage.setTitle(R.string.label_notification);
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.show_notification,
				null);
		dialogMessage.setContentView(layout);
		TextView textViewMessage = (TextView) layout
				.findViewById(R.id.textViewMessage);
		
		Button buttonOK = (Button) layout
				.findViewById(R.id.buttonNotificationOK);
		
		textViewMessage.setText(message);
		
		// Closing the notification opens the main screen
		buttonOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogMessage.dismiss();				
				Intent intent = new Intent(NotificationActivity.this, MainActivity.class);
				startActivity(intent);
				// Calling finish removes this activity, so going back from MainActivity does not
				// return to the notification.
				finish();
				
			}
		});
		dialogMessage.show();

	
	}

}
