/*
 * Lets the user write a comment on one joke and posts it to the server. newInstance stores the
 * joke, onCreateView inflates the layout and wires the close and send buttons, and a delayed
 * MSG_SHOW_INPUT message then finds the text field and opens the keyboard. The send button builds
 * the request from the joke id, the typed text, the user and the device id, and doSpeak posts it
 * on a worker thread. The worker hands the reply back to mHandler, which shows it on the main
 * thread and closes the screen on success. The send path reads `et`, so it relies on
 * MSG_SHOW_INPUT having already run.
 */
package com.rensavan.joke.user;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.rensavan.joke.R;
import com.rensavan.joke.api.RequestDataUtil;
import com.rensavan.joke.data.Joke;
import com.rensavan.joke.data.ResponseMessage;
import com.rensavan.joke.data.UserInfo;
import com.rensavan.joke.main.xxhhApp;

import java.util.HashMap;

/**
 * 评论界面
 */
public class CriticFragment extends Fragment implements OnClickListener {

	private View view;
	private xxhhApp app;

	private Joke data;

	private EditText et;

	private static final int MSG_SHOW_INPUT = 0;
	// 评论提交结果
	private static final int MSG_SPEAK_RESULT = 255;
	/**
	 * Runs on the main thread, so both the delayed keyboard step and the worker's result can touch
	 * views and the fragment manager safely.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_SHOW_INPUT:
				// `et` is assigned only here, not in onCreateView; onClick's send branch reads it,
				// so a tap before this message runs finds it null.
				et = (EditText) view.findViewById(R.id.fragment_critic_content);

				et.setFocusable(true);
				et.setFocusableInTouchMode(true);
				et.requestFocus();

				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(et, 0);

				break;
			case MSG_SPEAK_RESULT:

				// The worker always sends a ResponseMessage in obj, with msg already set to a
				// failure or success text.
				ResponseMessage info = (ResponseMessage) msg.obj;

				Toast.makeText(app, info.msg, Toast.LENGTH_SHORT)
						.show();

				// Status 1 closes the comment screen, unless the user has closed it already. Any
				// other status keeps the typed text for another try.
				if(info.status == 1 && isAdded()){
					getFragmentManager().popBackStack();
				}
				break;

			default:
				break;
			}

		}
	};

	/**
	 * The joke goes straight into a field rather than into arguments, so it is set only on
	 * instances made through this method.
	 */
	public static CriticFragment newInstance(Joke data) {
		CriticFragment cf = new CriticFragment();
		cf.data = data;
		return cf;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_critic, container, false);

		app = (xxhhApp) getActivity().getApplicationContext();

		ImageView left = (ImageView) view.findViewById(R.id.root_title_left);
		ImageView right = (ImageView) view.findViewById(R.id.root_title_right);

		left.setOnClickListener(this);
		right.setOnClickListener(this);

		left.setImageResource(R.drawable.title_close);
		right.setImageResource(R.drawable.title_right_send);

		// The 20 ms delay lets the new view attach to the window before focus and the keyboard are
		// requested.
		mHandler.sendEmptyMessageDelayed(MSG_SHOW_INPUT, 20);

		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.root_title_left:
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden before popping, because once the fragment's view is gone it
			// may stay open over the previous screen.
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			getFragmentManager().popBackStack();
			break;
		case R.id.root_title_right:

			UserInfo user = app.getUserInfo();

			String pid = String.valueOf(data.getId());
			String ctext = et.getText().toString();
			String uid = String.valueOf(user.getuId());
			String nickname = user.getuNick();
			String cellid = app.getDeviceUuid();

			doSpeak(app, pid, ctext, uid, nickname, cellid);

			InputMethodManager imm2 = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm2.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);

			break;

		default:
			break;
		}

	}

	public void doSpeak(final xxhhApp app,
			final String pid,final String ctext,final String uid,
			final String nickname,final String cellid){

		// An empty comment is rejected locally with a toast and no request; whitespace-only text
		// still counts as non-empty.
		if (ctext.length() == 0) {
			Toast.makeText(app, R.string.critic_content_short, Toast.LENGTH_SHORT)
					.show();
		}else{
			new Thread() {
				@Override
				public void run() {
					HashMap<String, Object> postSet = new HashMap<String, Object>();
					postSet.put("pid", pid);
					postSet.put("ctext", ctext);
					postSet.put("uid", uid);
					postSet.put("nickname", nickname);
					postSet.put("cellid", cellid);

					// The failure text is preset, so if the request fails or leaves msg untouched,
					// the user still sees operation_failed.
					ResponseMessage getResult = new ResponseMessage();
					getResult.msg = app.getString(R.string.operation_failed);
					RequestDataUtil.requestResultMessage(app.mConfigInfo.upspeak, getResult, postSet);

					Message msg = new Message();
					msg.what = MSG_SPEAK_RESULT;

					// Only status 1 swaps in the success text, matching the handler's check that
					// closes the screen.
					if (getResult.status == 1) {
						getResult.msg = app.getString(R.string.upspeak_success);
					}
					msg.obj = getResult;

					mHandler.sendMessage(msg);
				}
			}.start();
		}

	}

}
