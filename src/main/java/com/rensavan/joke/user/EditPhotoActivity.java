/*
 * Takes a photo with the camera or picks one from the gallery, lets the user rotate it, and saves
 * it as a PNG at Const.STATIC_FILE_PATH. The caller receives that file's Uri as the activity
 * result. onCreate launches the camera or picker according to the "type" extra. onActivityResult
 * loads the image into the RotateableImageView, or finishes if the user backed out. The confirm
 * button passes the view's bitmap to restore, which writes the file on a worker thread and posts
 * MSG_STORED_BITMAP to handler. The handler closes the progress dialog, then either returns
 * RESULT_OK with the Uri or shows a failure toast and stays open.
 */
package com.rensavan.joke.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.rensavan.joke.R;
import com.rensavan.joke.custom.RotateableImageView;
import com.rensavan.joke.data.Const;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片修改界面
 */
public class EditPhotoActivity extends Activity implements OnClickListener {

	/**
	 * These codes serve both as startActivityForResult request codes and as the values a caller
	 * puts in the "type" extra.
	 */
	public static final int CAMERA_REQUEST_CODE = 17;
	public static final int OPEN_PHOTO_REQUEST_CODE = 18;

	private ProgressDialog dialog;

	private static final int MSG_STORED_BITMAP = 0x1000;

	/**
	 * Runs on the main thread, so it can dismiss the dialog, toast and finish after restore's
	 * worker thread is done.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_STORED_BITMAP:
				if (dialog != null) {
					dialog.cancel();
				}

				Uri uri = (Uri) msg.obj;
				// A null Uri means the file write failed; the activity stays open so the user can
				// try again or cancel.
				if (uri == null) {
					Toast.makeText(EditPhotoActivity.this.getApplicationContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
				}else{
					// The launching intent is reused as the result, so the caller's own extras
					// come back alongside the saved file's Uri.
					Intent intent = getIntent();
					intent.setData(uri);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
				break;

			default:
				break;
			}

		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that any finish before a successful save, such as cancel or backing out of
		// the camera, reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.activity_edit_photo);

		// 获取启动方式
		int type = getIntent().getIntExtra("type", CAMERA_REQUEST_CODE);
		// If the "type" extra is missing, it falls back to CAMERA_REQUEST_CODE, so the camera
		// opens.
		if (savedInstanceState != null) {
			// recreated: the camera or picker is open already, and its result comes here
		} else if (type == OPEN_PHOTO_REQUEST_CODE) {
			Intent intent = new Intent();  
            intent.setType("image/*");  
            intent.setAction(Intent.ACTION_GET_CONTENT);  
            startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_pic)), OPEN_PHOTO_REQUEST_CODE);  
		}else{
			// The camera writes its full-size image to the same path that restore later overwrites
			// with the rotated PNG.
			Uri uri = Uri.fromFile(new File(Const.STATIC_FILE_PATH));
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(intent, CAMERA_REQUEST_CODE);
		}


		findViewById(R.id.edit_photo_cancel).setOnClickListener(this);


		findViewById(R.id.edit_photo_rotate).setOnClickListener(this);
		findViewById(R.id.edit_photo_sure).setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed here so it is not left attached to a window that is being
		// destroyed.
		if (dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case CAMERA_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				RotateableImageView iv = (RotateableImageView) findViewById(R.id.edit_photo_img);
				iv.setPath(Const.STATIC_FILE_PATH);
			}else{
				// Backing out of the camera or picker ends this screen too, with the
				// RESULT_CANCELED set in onCreate.
				finish();
			}
			break;
		case OPEN_PHOTO_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				RotateableImageView iv = (RotateableImageView) findViewById(R.id.edit_photo_img);
				// The picker returns a content Uri, not a file path, so it is loaded with setUri
				// rather than setPath.
				iv.setUri(data.getData());
			}else{
				finish();
			}
			break;

		default:
			break;
		}


	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.edit_photo_cancel:
			finish();
			break;

		case R.id.edit_photo_rotate:
			RotateableImageView iv = (RotateableImageView) findViewById(R.id.edit_photo_img);
			iv.rotate(90);
			break;
		case R.id.edit_photo_sure:
			iv = (RotateableImageView) findViewById(R.id.edit_photo_img);

			Bitmap bitmap = iv.getBitmapStream();

			restore(bitmap);

			break;
		default:
			break;
		}

	}

	/**
	 * 将图片以PNG格式保存到文件
	 * @param bitmap
	 */
	private void restore(final Bitmap bitmap){
		showProgress();

		new Thread(){
			@Override
			public void run() {

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(CompressFormat.PNG, 100, baos);

		        File file = new File(Const.STATIC_FILE_PATH);

		        FileOutputStream fos = null;

		        Uri uri = null;
		        try {
		        	fos = new FileOutputStream(file);
		        	fos.write(baos.toByteArray());

		        	// uri is set only after the write succeeds; if either catch runs, it stays
		        	// null.
		        	uri = Uri.fromFile(file);

		        } catch (FileNotFoundException e) {
		        	e.printStackTrace();
		        } catch (IOException e) {
		        	e.printStackTrace();
		        }finally{
		        	if(fos != null){
		        		try {
		        			fos.close();

		        		} catch (IOException e) {
		        			e.printStackTrace();
		        		}
		        	}

		        	// Sent from finally, so the handler always hears back and closes the dialog,
		        	// with null standing for failure.
		        	handler.obtainMessage(MSG_STORED_BITMAP, uri).sendToTarget();
		        }

			}
		}.start();
	}


	/**
	 * The single dialog is created once and reused on later saves; it is cancelable, but
	 * cancelling it does not stop the worker thread.
	 */
	private void showProgress(){
		if (dialog == null) {
			dialog = new ProgressDialog(this);
			dialog.setCancelable(true);
			dialog.setIndeterminate(true);
		}

		dialog.setMessage(getString(R.string.loading));
		dialog.show();
	}

}
