package com.obvalix.videoshare.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.obvalix.videoshare.R;

/**
 * 
 * 可由呼叫端設定顯示之Title與訊息, 以及OK與Cancel兩個按鍵之Click Listener
 *
 */
public class DialogFactory {
	/**
	 * 顯示單純訊息, 僅有OK按鍵
	 * @param ctx
	 * @param title Null表示不顯示Title
	 * @param msgId 訊息之ID
	 */
	public static void showMessage(Context ctx, String title, int msgId) {
		// getString throws Resources.NotFoundException when msgId is not a valid string resource.
		Resources res = ctx.getResources();
		String msg = res.getString(msgId);
		showMessage(ctx, title, msg);
	}
	/**
	 * 顯示單純訊息, 僅有OK按鍵
	 * @param ctx
	 * @param title Null表示不顯示Title
	 * @param msg 訊息
	 */
	public static void showMessage(Context ctx, String title, String msg) {
		String labelOK = ctx.getResources().getString(R.string.label_OK);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(msg)
		       .setCancelable(true)
		       .setPositiveButton(labelOK, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                // OK only cancels; this variant gives the caller no click callback.
		                dialog.cancel();
		           }
		       });
		// Title is set on the built dialog, not the builder, so a null title leaves no title area.
		AlertDialog dialog = builder.create();
		if( title != null )
			dialog.setTitle(title);
		dialog.show();
	}
	/**
	 * 顯示訊息, 可設定OK與Cancel按鍵(後者可選)之Click Listener
	 * @param ctx
	 * @param title Null表示不顯示Title
	 * @param msgId 訊息之ID
	 * @param cancelButton false表示不顯示Cancel按鍵
	 * @param clickListener
	 */
	public static void showMessage(Context ctx, String title, int msgId, boolean cancelButton,
			DialogInterface.OnClickListener clickListener) {
		Resources res = ctx.getResources();
		String msg = res.getString(msgId);
		showMessage(ctx, title, msg, cancelButton, clickListener);
	}
	/**
	 * 顯示訊息, 可設定OK與Cancel按鍵(後者可選)之Click Listener
	 * @param ctx
	 * @param title Null表示不顯示Title
	 * @param msg 訊息
	 * @param cancelButton false表示不顯示Cancel按鍵
	 * @param clickListener
	 */
	public static void showMessage(Context ctx, String title, String msg, boolean cancelButton,
			DialogInterface.OnClickListener clickListener) {
		Resources res = ctx.getResources();
		String labelOK = res.getString(R.string.label_OK);
		String labelCancel = res.getString(R.string.label_cancel);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setCancelable(true);
		//使用forward回來的Click事件
		AlertDialog dialog = builder.create();
		// The caller's listener handles OK; no code here dismisses the dialog for it, that relies
		// on AlertDialog's own behaviour after the click.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, labelOK, clickListener);
		// With cancelButton false only OK is shown, so the caller's listener sees BUTTON_POSITIVE
		// alone.
		if( cancelButton ) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, labelCancel,
				new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                // Cancel never reaches clickListener; it only cancels, as does back or
		                // touching outside since the dialog is cancelable.
		                dialog.cancel();
		           }
				});
		}
		if( title != null )
			dialog.setTitle(title);
		dialog.setMessage(msg);
		dialog.show();
	}

}
