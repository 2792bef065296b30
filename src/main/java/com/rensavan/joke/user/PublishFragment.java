/*
 * Screen for composing and posting a joke with a title, optional text, an optional photo, an
 * optional location and an anonymous flag. Clicks on the title bar, photo buttons, location toggle
 * and anonymity toggle all arrive in onClick, which flips the fields isLocation and isDefaultName
 * or starts EditPhotoActivity. The photo comes back through onActivityResult, which keeps its URI
 * in uriPath and shows it as a preview. sendJoke checks the inputs on the main thread, then a
 * worker thread posts the form and file through RequestDataUtil and stores a returned Joke in the
 * app database. The worker hands the outcome to pdHandler, which closes the dialog and leaves the
 * screen on success.
 */
package com.rensavan.joke.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensavan.joke.R;
import com.rensavan.joke.api.RequestDataUtil;
import com.rensavan.joke.base.FileUtil;
import com.rensavan.joke.base.JSONUtil;
import com.rensavan.joke.base.LocUtil;
import com.rensavan.joke.data.Const;
import com.rensavan.joke.data.Joke;
import com.rensavan.joke.data.ResponseMessage;
import com.rensavan.joke.data.UserInfo;
import com.rensavan.joke.intf.IOnBackPressListener;
import com.rensavan.joke.main.xxhhApp;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;

public class PublishFragment extends Fragment implements View.OnClickListener,
		IOnBackPressListener {
	/**
	 * Request code shared by both photo buttons; onActivityResult only acts on results carrying
	 * it.
	 */
	private final static int EDIT_PHOTO_REQUEST_CODE = 16;
	private xxhhApp app;
	/**
	 * When true the post is sent with anonymity "1", else "0"; the default-user button toggles it
	 * and the upload thread reads it at send time.
	 */
	private boolean isDefaultName = false;
	/**
	 * URI of the last photo returned by EditPhotoActivity; sendJoke's worker uses its path as the
	 * upload file whenever the joke is not text-only.
	 */
	private Uri uriPath;

	/**
	 * Whether the gps button has started the location client; the next tap stops it and clears the
	 * shown location.
	 */
	private boolean isLocation = false;
	private View view;

	private LocUtil locUtil;
	private TextView locTextView;
	
	public static PublishFragment newInstance() {
		PublishFragment pf = new PublishFragment();
		return pf;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The app object supplies the back-press listener list, location helper, user info, config
		// and database used throughout this screen.
		app = (xxhhApp) getActivity().getApplication();
		// 将fragment用于监听后退键
		app.addBackPressListener(this);
		FileUtil.createBaseFloder();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_publish, container, false);
		ImageView left = (ImageView) view.findViewById(R.id.root_title_left);
		Button middle = (Button) view.findViewById(R.id.root_title_middle);
		ImageView right = (ImageView) view.findViewById(R.id.root_title_right);
		View camera = view.findViewById(R.id.fragment_publish_camera);
		View photo = view.findViewById(R.id.fragment_publish_open_photo);
		View gps = view.findViewById(R.id.fragment_publish_gps);
		View anonymity = view
				.findViewById(R.id.fragment_publish_default_user);
		locTextView = (TextView) view.findViewById(R.id.fragment_publish_location);
		ViewGroup ll_publish = (ViewGroup) view.findViewById(R.id.ll_publish);
		ImageView img = (ImageView) view.findViewById(R.id.fragment_publish_img);
		img.setImageDrawable(null);
		ImageView submit = (ImageView)view.findViewById(R.id.publish_submit);
		locUtil = app.getLocUtil();
		// The shared LocUtil is told to show location text in this screen's label.
		locUtil.setmLocInfo(locTextView);
		
		left.setOnClickListener(this);
		right.setOnClickListener(this);
		camera.setOnClickListener(this);
		photo.setOnClickListener(this);
		gps.setOnClickListener(this);
		anonymity.setOnClickListener(this);
		ll_publish.setOnClickListener(this);
		img.setOnClickListener(this);
		submit.setOnClickListener(this);

		left.setImageResource(R.drawable.title_close);
		middle.setBackgroundDrawable(null);
		middle.setText(R.string.publish_title);
		right.setImageResource(R.drawable.title_right_send);
		return view;
	}
	
    /**
     * The keyboard is hidden before super.onDestroyView so that getView() still returns the view
     * whose window token is needed.
     */
    @Override
    public void onDestroyView() {
        //隐藏软键盘
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null ) {
            imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        super.onDestroyView();
    }

	/**
	 * Stops location updates even if gps was never toggled on, and removes the back-press listener
	 * that onCreate added.
	 */
	@Override
	public void onDestroy() {
		locUtil.getmLocClient().stop();
		app.removeBackPressListener(this);
		super.onDestroy();
	}

	@Override
	public void onBackPress() {
		getFragmentManager().popBackStack();
	}

	/**
	 * Only a successful photo result is handled: its path is decoded into a bitmap for the
	 * preview, and the URI is kept for the upload.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case EDIT_PHOTO_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				uriPath = data.getData();
				String path = uriPath.getPath();
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				ImageView img = (ImageView) getActivity().findViewById(
						R.id.fragment_publish_img);
				img.setImageBitmap(bitmap);
			}
		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.root_title_left:
			getFragmentManager().popBackStack();
			break;
		case R.id.root_title_right:
		// Both the title-bar send icon and the submit button post the joke, passing the preview so
		// sendJoke can tell whether a photo is attached.
		case R.id.publish_submit:
			ImageView img = (ImageView) view
					.findViewById(R.id.fragment_publish_img);
			sendJoke(img);
			break;
		// Tapping the layout makes the content field focusable, focuses it and asks for the soft
		// keyboard.
		case R.id.ll_publish:
			((EditText) view.findViewById(R.id.fragment_publish_content))
					.setFocusable(true);
			((EditText) view.findViewById(R.id.fragment_publish_content))
					.setFocusableInTouchMode(true);
			((EditText) view.findViewById(R.id.fragment_publish_content))
			.requestFocus();
			
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(
							Activity.INPUT_METHOD_SERVICE);
			imm.showSoftInput(
					(EditText) view.findViewById(R.id.fragment_publish_content),
					0);

			break;
		// Tapping the preview clears it, so sendJoke sees no drawable and sends no photo; uriPath
		// keeps its old value but is then not read.
		case R.id.fragment_publish_img:
			ImageView img1 = (ImageView) getActivity().findViewById(
					R.id.fragment_publish_img);
			img1.setImageDrawable(null);
			break;
		// Both photo buttons open EditPhotoActivity with the same request code and differ only in
		// the "type" extra.
		case R.id.fragment_publish_camera: {
			Intent camera = new Intent(getActivity(), EditPhotoActivity.class);
			camera.putExtra("type", 17);
			startActivityForResult(camera, EDIT_PHOTO_REQUEST_CODE);
			break;
		}
		case R.id.fragment_publish_open_photo: {
			Intent photo = new Intent(getActivity(), EditPhotoActivity.class);
			photo.putExtra("type", 18);
			startActivityForResult(photo, EDIT_PHOTO_REQUEST_CODE);
			break;
		}
		// The first tap starts the location client and highlights the icon; the next clears the
		// label, stops the client and resets the icon.
		case R.id.fragment_publish_gps:
			if (!isLocation) {
				locUtil.getmLocClient().start();
				isLocation = true;
				((ImageView) view.findViewById(R.id.fragment_publish_gps))
				.setImageResource(R.drawable.publish_gps_focused);
			} else {
				locTextView.setText("");
				locUtil.getmLocClient().stop();
				isLocation = false;
				((ImageView) view.findViewById(R.id.fragment_publish_gps))
				.setImageResource(R.drawable.publish_gps_normal);
			}
			
			break;
		case R.id.fragment_publish_default_user:
			if (isDefaultName) {
				isDefaultName = false;
				((ImageView) view
						.findViewById(R.id.fragment_publish_default_user))
						.setImageResource(R.drawable.publish_default_user_normal);
			} else {
				isDefaultName = true;
				((ImageView) view
						.findViewById(R.id.fragment_publish_default_user))
						.setImageResource(R.drawable.publish_default_user_focused);
			}
			break;
		default:
			break;
		}
	}

	// 投稿
	private ProgressDialog pdDialog;
	/**
	 * Runs on the main thread. It closes the progress dialog and shows the server message. A post
	 * that was taken (arg1 1) leaves this screen, unless the user has left it already.
	 */
	Handler pdHandler = new Handler() {
		public void handleMessage(Message msg) {
			pdDialog.dismiss();
			Toast.makeText(app, (String) msg.obj,
					Toast.LENGTH_SHORT).show();
			if (msg.arg1 == 1 && isAdded())
				getFragmentManager().popBackStack();
		}
	};

	/**
	 * Nothing is sent, and nothing is shown, when the title is empty or when both the trimmed
	 * content and the preview image are missing. The type starts as mixed, becomes image when
	 * content is empty and text when there is no image; for example a title, empty content and a
	 * photo gives JOKE_TYPE_IMAGE. The title is not trimmed, so a title of only spaces passes the
	 * check.
	 */
	public void sendJoke(ImageView img) {

		UserInfo user = app.getUserInfo();
		final String userid = String.valueOf(user.getuId());
		EditText etContent = (EditText) getActivity().findViewById(
				R.id.fragment_publish_content);
		EditText etTitle = (EditText) getActivity().findViewById(
				R.id.fragment_publish_title);
		final String content = etContent.getText().toString().trim();
		final String title = etTitle.getText().toString();

		if (title.length() == 0) {
			return;
		}

		Drawable draw = img.getDrawable();
		if (content.length() == 0 && draw == null) {
			return;
		}
		int type = Const.JOKE_TYPE_MIX;

		if (content.length() == 0) {
			type = Const.JOKE_TYPE_IMAGE;
		}

		if (draw == null) {
			type = Const.JOKE_TYPE_TEXT;
		}
		// The user can cancel the dialog, but the upload thread keeps running and pdHandler still
		// dismisses it when done.
		pdDialog = ProgressDialog.show(getActivity(), null,
				getString(R.string.publish_waiting));
		pdDialog.setCancelable(true);
		// Copied into a final local so the anonymous thread can read it.
		final int jokeType = type;
		new Thread() {
			public void run() {
				HashMap<String, Object> postSet = new HashMap<String, Object>();

				postSet.put("uid", userid);
				postSet.put("title", title);
				postSet.put("type", String.valueOf(jokeType));
				postSet.put("ctext", content);
				// Location is sent as longitude and latitude joined by a vertical bar, read at
				// send time whether or not gps is on.
				postSet.put("seat",
						locUtil.getLongitude() + "|" + locUtil.getLatitude());
				postSet.put("anonymity", isDefaultName ? "1" : "0");
				postSet.put("celltype", "android");

				File file = null;

				// A file is attached for image and mixed jokes; both need a preview, which came
				// from uriPath.
				if (jokeType != Const.JOKE_TYPE_TEXT) {
					file = new File(uriPath.getPath());
				}

				// The failure text is preset, so it is what gets shown unless requestResultMessage
				// replaces message.msg.
				ResponseMessage message = new ResponseMessage();
				message.msg = getString(R.string.operation_failed);
				// message.obj is preset to the reflected JSONUtil.parseJSONIntoJoke(String)
				// method; if the lookup throws, obj stays null and the request still runs.
				try {
					Class<JSONUtil> c = com.rensavan.joke.base.JSONUtil.class;
					Method m = c.getMethod("parseJSONIntoJoke",
							new Class<?>[] { String.class });
					message.obj = m;
				} catch (Exception e) {
					e.printStackTrace();
				}

				RequestDataUtil.requestResultMessage(
						app.mConfigInfo.upjokeurl, message, postSet, file);

				// Only a Joke result is saved to the database. Either way the result is reported
				// through pdHandler.
				if (message.obj instanceof Joke) {
					Joke dataInfo = (Joke) message.obj;
					if (dataInfo != null) {
						// 设置当前用户头像
						dataInfo.setAvatar(app.getUserInfo().getuAvatarUrl());
						app.getDB().replaceJokeInDB(dataInfo);
					}
				}
				// arg1 is 1 only when the request left a Joke in message.obj, which tells
				// pdHandler to leave the screen.
				Message msg = new Message();
				msg.obj = message.msg;
				msg.arg1 = message.obj instanceof Joke ? 1 : 0;
				pdHandler.sendMessage(msg);
			};
		}.start();
	}
}
