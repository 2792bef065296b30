/*
 * OfflineProgressDialog is a centred progress dialog for offline downloading, built from the
 * offlineprogressdialog layout. createDialog builds it, and setMessage and showPercentage update
 * it. Those two methods work on the instance stored in the static field by the latest createDialog
 * call, not on their receiver. So createDialog must run first, and a later call redirects every
 * update to the newer dialog.
 */
package com.rensavan.joke.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rensavan.joke.R;

public class OfflineProgressDialog extends Dialog {

	/**
	 * Holds the dialog from the latest createDialog call; each call replaces it.
	 */
	private static OfflineProgressDialog offlineProgressDialog = null;
	private ProgressBar pb_offline;
	private Context context = null;

	public OfflineProgressDialog(Context context) {
		super(context);
		this.context = context;
	}

	public OfflineProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	
	/**
	 * Builds a new dialog in CustomProgressDialog style and remembers it for the setters.
	 */
	static public OfflineProgressDialog createDialog(Context context){
		offlineProgressDialog = new OfflineProgressDialog(context,R.style.CustomProgressDialog);
		offlineProgressDialog.setContentView(R.layout.offlineprogressdialog);
		offlineProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return offlineProgressDialog;
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		if (offlineProgressDialog == null){
			return;
		}
	}

	public OfflineProgressDialog setTitile(String strTitle) {
		
		return offlineProgressDialog;
	}

	/**
	 * Writes to the same TextView that showPercentage uses, so whichever of the two was called
	 * last decides the text shown.
	 */
	public OfflineProgressDialog setMessage(String strMessage) {
		TextView tvMsg = (TextView) offlineProgressDialog.findViewById(R.id.tv_offline_progress);

		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}

		return offlineProgressDialog;
	}
	
	/***
	 * 设置当前进度(已完成条数/200)
	 * @param percentage
	 */
	public void showPercentage(int percentage) {
		// Both views are looked up on every call and skipped if absent. A count of 50 shows
		// "50/200(条)" and sets the bar to 25.
		TextView tvPercentage = (TextView) offlineProgressDialog.findViewById(R.id.tv_offline_progress);
		if (tvPercentage != null) {
			tvPercentage.setText(String.format("%d/200(条)",percentage));
		}
		
		ProgressBar pb_offline = (ProgressBar) offlineProgressDialog.findViewById(R.id.pb_offline);
		if (pb_offline != null) {
			pb_offline.setProgress((int)(percentage * 100.0 / 200));
		}
	}

}
