/*
 * Hosts the main screen: a tab host of joke lists, a title fragment and a left menu fragment, and
 * serves as the one click, image-load and share listener for all of them. The current tab index is
 * kept in the tab host's tag, which initTabs, changeCurrentTab, onStart and onActivityResult read
 * and write to keep tab, title and menu check in step. Item clicks either push a full-screen
 * fragment onto the back stack, which locks the sliding menu, or run a vote request on a worker
 * thread whose result returns through mHandler to update the database. The saved user is restored
 * from a file in onCreate and written back in onDestroy, along with opening and closing the
 * database.
 */
package com.rensavan.joke.content;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.rensavan.joke.R;
import com.rensavan.joke.api.RequestDataUtil;
import com.rensavan.joke.base.ComFunc;
import com.rensavan.joke.base.DataBaseUtil;
import com.rensavan.joke.base.FileUtil;
import com.rensavan.joke.base.ImageLoader;
import com.rensavan.joke.base.JSONUtil;
import com.rensavan.joke.base.UiUtil;
import com.rensavan.joke.data.Const;
import com.rensavan.joke.data.Joke;
import com.rensavan.joke.data.ResponseMessage;
import com.rensavan.joke.data.UserInfo;
import com.rensavan.joke.intf.IResLoadedListener;
import com.rensavan.joke.main.xxhhApp;
import com.rensavan.joke.user.CriticFragment;
import com.rensavan.joke.user.LoginActivity;
import com.rensavan.joke.user.PublishFragment;
import com.rensavan.joke.user.SettingFragment;
import com.rensavan.joke.user.StrollFragment;
import com.rensavan.joke.user.UserCenterActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 加载内容、顶部标题栏、左侧菜单的容器
 * 
 */
public class FragmentContainer extends Fragment implements View.OnClickListener,
		FragmentManager.OnBackStackChangedListener, IResLoadedListener, Handler.Callback, PlatformActionListener {

	/**
	 * Set in onCreate and holds the user, config URLs, database and image loader, so every other
	 * member relies on onCreate having run first.
	 */
	private xxhhApp app;

	/**
	 * Request codes for the activities started here. Guest login for tab 5 uses the plain index 5
	 * as its request code, which none of these equal, so onActivityResult can tell the cases
	 * apart.
	 */
	private static final int REQUEST_CODE_PUBLISH = 4096;
	private static final int REQUEST_CODE_LOGIN = 4097;
	private static final int REQUEST_CODE_USERCENTER = 4098;
	/**
	 * Values for Message.what on mHandler; they match request code values but travel through a
	 * different channel, so they never collide.
	 */
	private static final int MSG_TYPE_DIGG_UP = 4096;
	private static final int MSG_TYPE_DIGG_DOWN = 4097;
	/**
	 * Created in onCreateView with this fragment as its Callback, so share results posted to it
	 * reach handleMessage below.
	 */
	private Handler shareHandler;
	/**
	 * Last joke passed to share.
	 */
	private Joke data;
	/**
	 * True between onStart and onStop; onActivityResult reads it to decide whether to switch tabs
	 * now or leave that to onStart.
	 */
	private boolean started;

	/**
	 * Receives the responses posted by RequestThread and runs on the looper of the thread that
	 * built this fragment, so database writes happen off the worker thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TYPE_DIGG_UP:
			case MSG_TYPE_DIGG_DOWN:
				ResponseMessage message = (ResponseMessage) msg.obj;
				Joke dataInfo = (Joke) message.obj;
				switch (message.status) {
				// Only status 1 writes anything; any other status leaves the database untouched.
				case 1:
					// The user id is read when the response arrives, not when the vote was
					// clicked.
					int userid = app.getUserInfo().getuId();
					DataBaseUtil dbUtil = app.getDB();
					dbUtil.replaceJokeInDB(dataInfo);
					dbUtil.replaceUserInDB(userid, dataInfo);
					break;
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Taken before anything else because the rest of onCreate and every later callback use it;
		// registering here lets catchToDispose receive finished image loads.
		app = (xxhhApp) getActivity().getApplication();
		app.addResLoadedListener(this);
		ShareSDK.initSDK(getActivity());
		super.onCreate(savedInstanceState);
		// A null result, such as when no file has been saved yet, keeps whatever user the app
		// already holds.
		UserInfo userInfo = (UserInfo) FileUtil.readObjFromFile(getActivity(),
				"userinfo");
		if (userInfo != null) {
			app.setUser(userInfo);
		}
		// Opened here and closed in onDestroy, so the database is available for this fragment's
		// whole lifetime.
		app.openDB();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_container, container,
				false);
		// initTabs reads config URLs from app, which onCreate has already set.
		initTabs(v);
		initView();
		// Paired with the removal in onDestroyView so a destroyed view gets no back stack
		// callbacks.
		getFragmentManager().addOnBackStackChangedListener(this);
		shareHandler = new Handler(this);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reapplies the index stored in the tag on every start, so title and menu check match it
		// again; it may be 0 from initTabs or 5 written by onActivityResult.
		started = true;
		FragmentTabHost tabs = (FragmentTabHost) getActivity().findViewById(
				R.id.activity_tabhost);
		changeCurrentTab((Integer) tabs.getTag());
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getFragmentManager().removeOnBackStackChangedListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		started = false;
	}

	@Override
	public void onDestroy() {
		// Unregisters before closing the database, and saves the user so the next onCreate can
		// restore it.
		app.removeResLoadedListener(this);
		app.closeDB();
		FileUtil.writeObjToFile(getActivity(), app.getUserInfo(),
				"userinfo");
		super.onDestroy();
	}

	@Override
	public void onBackStackChanged() {
		SlidingMenu holder = (SlidingMenu) getActivity().findViewById(
				R.id.slidingmenumain);
		// Sliding works only while no full-screen fragment is on the back stack; opening comments
		// makes the count 1 and locks the menu, and popping back to 0 unlocks it.
		holder.setSlidingEnabled(getFragmentManager().getBackStackEntryCount() == 0);
	}

	/**
	 * The order of addTab fixes the indices used elsewhere: 0 stroll, 1 thru, 2 truth, 3 hot, 4
	 * userfav, 5 publish, 6 setting. The title switch and the guest check for index 5 in
	 * changeCurrentTab depend on it. Content tabs take a "url" and a "type": 0 for the feeds, 2
	 * with a null url for favourites, 1 for the user's own posts.
	 */
	private void initTabs(View v) {
		FragmentTabHost tabs = (FragmentTabHost) v
				.findViewById(R.id.activity_tabhost);
		// Uses the child fragment manager, which is why onClick looks up the "hot" tab through
		// getChildFragmentManager.
		tabs.setup(getActivity(), getChildFragmentManager(),
				R.id.activity_tab_content);
		// stroll
		Bundle bundle = new Bundle();
		bundle.putString("url", app.mConfigInfo.newurl);
		bundle.putInt("type", 0);
		tabs.addTab(tabs.newTabSpec("stroll").setIndicator(
				"stroll"), StrollFragment.class, bundle);
		// thru
		bundle = new Bundle();
		bundle.putString("url", app.mConfigInfo.thru);
		bundle.putInt("type", 0);
		tabs.addTab(tabs.newTabSpec("thru").setIndicator(
				"thru"), ContentFragment.class, bundle);
		// truth
		bundle = new Bundle();
		bundle.putString("url", app.mConfigInfo.gjokeurl);
		bundle.putInt("type", 0);
		tabs.addTab(tabs.newTabSpec("truth").setIndicator(
				"truth"), ContentFragment.class, bundle);
		// hot
		bundle = new Bundle();
		bundle.putString("url", app.mConfigInfo.hotjoke);
		bundle.putInt("type", 0);
		tabs.addTab(tabs.newTabSpec("hot").setIndicator(
				"hot"), ContentFragment.class, bundle);
		// store
		bundle = new Bundle();
		bundle.putString("url", null);
		bundle.putInt("type", 2);
		tabs.addTab(tabs.newTabSpec("userfav").setIndicator(
				"userfav"), ContentFragment.class, bundle);

		// publish
		bundle = new Bundle();
		bundle.putString("url", app.mConfigInfo.userpublis);
		bundle.putInt("type", 1);
		tabs.addTab(tabs.newTabSpec("publish").setIndicator(
				"publish"), ContentFragment.class, bundle);

		// setting
		tabs.addTab(tabs.newTabSpec("setting").setIndicator(
				"setting"), SettingFragment.class, null);

		// The tag starts at 0 so that the first onStart has an index to apply.
		tabs.setCurrentTab(0);
		tabs.setTag(0);
	}

	private void initView() {
		// Both fragments get this one as their click listener; the title is added and the menu
		// container replaced in a single transaction.
		TitleFragment tf = TitleFragment.newInstance(this,
				0, null);
		LeftMenuFragment lmf = LeftMenuFragment.newInstance(this);
		getFragmentManager().beginTransaction()
				.add(R.id.activity_root_title, tf)
				.replace(R.id.layout_menu, lmf).commit();
	}

	/**
	 * When a guest picks index 5, the tab does not switch. Login is started with the tab index
	 * itself as request code, and the menu check goes back to the tab stored in the tag.
	 * onActivityResult later writes 5 into the tag and shows that tab once onStart has run, and
	 * onStart applies whatever index the tag holds.
	 */
	public void changeCurrentTab(int index) {
		SlidingMenu slideHolder = (SlidingMenu) getActivity().findViewById(
				R.id.slidingmenumain);
		// Closes the menu first so the chosen content is visible.
		if (slideHolder.isMenuShowing()) {
			slideHolder.showContent();
		}
		FragmentTabHost tabs = (FragmentTabHost) getActivity().findViewById(
				R.id.activity_tabhost);
		if (!app.getUserInfo().isLogin()
				&& index == 5) {
			Intent intent = new Intent(getActivity().getApplicationContext(),
					LoginActivity.class);
			startActivityForResult(intent, index);
			ListView lvMenu = (ListView) getActivity().findViewById(
					R.id.activity_menu_listview);
			lvMenu.setItemChecked((Integer) tabs.getTag(), true);
		} else {
			// Indices 0 and 6, or any other value, keep titleRes at 0 and fall back to the title
			// drawable; index 3, for example, sets the hottest text and also shows the hot sort
			// menu.
			int titleRes = 0;
			switch (index) {
			case 1:
				titleRes = R.string.slide_thru;
				break;
			case 2:
				titleRes = R.string.slide_truth;
				break;
			case 3:
				titleRes = R.string.slide_hottest;
				break;
			case 4:
				titleRes = R.string.slide_stored;
				break;
			case 5:
				titleRes = R.string.slide_sent;
				break;
			}
			TitleFragment titleFragment = (TitleFragment) getFragmentManager()
					.findFragmentById(R.id.activity_root_title);
			// With no title fragment attached, the tab still switches and only the title update is
			// skipped.
			if (titleFragment != null) {
				if (titleRes != 0) {
					titleFragment.changeTitleText(titleRes);
				} else {
					titleFragment
							.changeTitleDrawable(R.drawable.root_title_title);
				}
				if (index == 3) {
					titleFragment.showHotMenu();
				} else {
					titleFragment.hiddenHotMenu();
				}
			}
			// Tab, tag and menu check are updated together so later reads of the tag agree with
			// what is shown.
			tabs.setCurrentTab(index);
			tabs.setTag(index);
			ListView lvMenu = (ListView) getActivity().findViewById(
					R.id.activity_menu_listview);
			lvMenu.setItemChecked(index, true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The user name in the left menu opens the user centre when logged in, otherwise login.
		case R.id.activity_menu_user_name: {
			// user
			if (app.getUserInfo().isLogin()) {
				Intent intent = new Intent(getActivity()
						.getApplicationContext(), UserCenterActivity.class);
				intent.putExtra("user", app.getUserInfo());
				startActivityForResult(intent, REQUEST_CODE_USERCENTER);
			} else {
				Intent intent = new Intent(getActivity()
						.getApplicationContext(), LoginActivity.class);
				startActivityForResult(intent, REQUEST_CODE_LOGIN);
			}
			break;
		}
		case R.id.root_title_left: {
			// 标题栏左按键
			Object tag = v.getTag();
			// The left title button's tag tells the menu icon from a back arrow: only a tag equal
			// to root_title_menu opens the menu, and a null or other tag pops the back stack.
			if (tag != null && (Integer) v.getTag() == R.id.root_title_menu) {
				SlidingMenu slideHolder = (SlidingMenu) getActivity()
						.findViewById(R.id.slidingmenumain);
				slideHolder.showMenu();
			} else {
				getFragmentManager().popBackStack();
			}
			break;
		}
		// The title fragment updates hotState first, and the hot tab, found by its tab spec tag
		// "hot", then refreshes with that state.
		case R.id.tv_hot_left: {
			TitleFragment titleFragment = (TitleFragment) getFragmentManager()
					.findFragmentById(R.id.activity_root_title);
			if (titleFragment != null) {
				titleFragment.leftBtnClicked();
			}
			ContentFragment contentFragment = (ContentFragment) getChildFragmentManager()
					.findFragmentByTag("hot");
			contentFragment.refresh(titleFragment.hotState);
			break;
		}
		case R.id.tv_hot_right: {
			TitleFragment titleFragment = (TitleFragment) getFragmentManager()
					.findFragmentById(R.id.activity_root_title);
			if (titleFragment != null) {
				titleFragment.rightBtnClicked();
			}
			ContentFragment contentFragment = (ContentFragment) getChildFragmentManager()
					.findFragmentByTag("hot");
			contentFragment.refresh(titleFragment.hotState);
			break;
		}
		case R.id.root_title_right: {
			// 标题栏右按键
			// 发布
			if (!this.app.getUserInfo().isLogin()) {
				Intent intent = new Intent(getActivity()
						.getApplicationContext(), LoginActivity.class);
				startActivityForResult(intent, REQUEST_CODE_PUBLISH);
			} else {
				PublishFragment pf = PublishFragment.newInstance();
				getFragmentManager()
						.beginTransaction()
						.replace(R.id.fragment_container_full_screen, pf)
						.addToBackStack(null).commit();
			}
			break;
		}
		// 点击 图片
		case R.id.fragment_content_item_content_img: {
			// Each list item view carries its Joke in the view tag.
			Joke dataInfo = (Joke) v.getTag();
			SourceImageFragment sif = SourceImageFragment.newInstance(this,
					dataInfo.getCgraphs(), dataInfo.isGif());
			getFragmentManager().beginTransaction()
					.replace(R.id.fragment_container_full_screen, sif)
					.addToBackStack(null).commit();
			break;
		}
		// 点击 顶
		case R.id.fragment_content_item_up: {
			Joke dataInfo = (Joke) v.getTag();
			xxhhApp app = (xxhhApp) getActivity().getApplication();
			// The vote URL is the config digg base with pid, action and the device id; a joke with
			// id 42 gives "?pid=42&action=up&cellid=" plus the id.
			String url = String.format("%s?pid=%d&action=up&cellid=%s",
					app.mConfigInfo.digg, dataInfo.getId(),
					app.getDeviceUuid());
			ResponseMessage message = new ResponseMessage();
			message.obj = dataInfo;
			dataInfo.setDiggType(Const.OPER_TYPE_UP);
			int numUp = dataInfo.getNumUp();
			dataInfo.setNumUp(numUp);
			TextView tv = (TextView) v;
			tv.setText(numUp + "");
			// Marking the button selected and unclickable stops the same vote being sent again
			// until the opposite vote resets it.
			tv.setSelected(true);
			tv.setClickable(false);
			// 点过踩的时候
			if (dataInfo.isHasDown()) {
				int numDown = dataInfo.getNumDown();
				dataInfo.setNumDown(numDown);
				TextView tvD = (TextView) ((ViewGroup) tv.getParent())
						.findViewById(tv.getNextFocusRightId());
				tvD.setText(numDown + "");
				tvD.setSelected(false);
				tvD.setClickable(true);

				dataInfo.setHasDown(false);
			}
			// The request runs off the main thread; RequestThread posts the filled message back to
			// mHandler.
			new RequestThread(url, message, MSG_TYPE_DIGG_UP).start();
			break;
		}
		// 点击 踩
		case R.id.fragment_content_item_down: {
			Joke dataInfo = (Joke) v.getTag();
			xxhhApp app = (xxhhApp) getActivity().getApplication();
			String url = String.format("%s?pid=%d&action=down&cellid=%s",
					app.mConfigInfo.digg, dataInfo.getId(),
					app.getDeviceUuid());
			ResponseMessage message = new ResponseMessage();
			message.obj = dataInfo;
			dataInfo.setDiggType(Const.OPER_TYPE_DOWN);
			int numDown = dataInfo.getNumDown();
			dataInfo.setNumDown(numDown);
			TextView tv = (TextView) v;
			tv.setText(numDown + "");
			tv.setSelected(true);
			tv.setClickable(false);
			// 点过顶的时候
			if (dataInfo.isHasUp()) {
				int numUp = dataInfo.getNumUp();
				dataInfo.setNumUp(numUp);
				TextView tvU = (TextView) ((ViewGroup) tv.getParent())
						.findViewById(tv.getNextFocusLeftId());
				tvU.setText(numUp + "");
				tvU.setSelected(false);
				tvU.setClickable(true);

				dataInfo.setHasUp(false);
			}
			new RequestThread(url, message, MSG_TYPE_DIGG_UP).start();
			break;
		}
		// 点击 评论
		case R.id.fragment_content_item_comment: {
			CriticFragment cf = CriticFragment.newInstance((Joke) v.getTag());
			getFragmentManager()
					.beginTransaction()
					.replace(R.id.fragment_container_full_screen, cf)
					.addToBackStack(null).commit();
			break;
		}
		// 点击 分享
		case R.id.fragment_content_item_share: {
			// Kept in the field before the share dialog opens.
			data = (Joke) v.getTag();
			share(data);
			break;
		}
		// 点击 收藏
		case R.id.fragment_content_item_store: {
			// Toggles the favourite: a stored joke writes 0, an unstored one writes 1. The user
			// row is written only if the joke row write returned above -1. For example, isStore
			// false gives value 1; if both writes succeed, the flag becomes true, the icon is
			// selected and the success toast shows; -1 from either write leaves both unchanged.
			Joke dataInfo = (Joke) v.getTag();
			DataBaseUtil dbUtil = this.app.getDB();
			boolean successBool = false;
			int value = 0;
			if (dataInfo.isStore()) {
				value = 0;
				successBool = false;
			} else {
				value = 1;
				successBool = true;
			}
			long success = dbUtil.replaceJokeInDB(dataInfo);
			if (success > -1) {
				success = dbUtil.replaceUserInDB(this.app.getUserInfo().getuId(),
						dataInfo.getId(), dataInfo.getRedispk(),
						"isstore", value);
			}

			int msgRes = R.string.operation_failed;
			if (success > -1) {
				dataInfo.setStore(successBool);
				ImageView iv = (ImageView) v;
				iv.setSelected(successBool);
				msgRes = R.string.operation_success;
			}
			Toast.makeText(getActivity(), msgRes, Toast.LENGTH_SHORT)
					.show();
			break;
		}
		// 点击 大图
		case R.id.fragment_source_image_container:
			// Tapping the enlarged image closes it by popping its back stack entry.
			getFragmentManager().popBackStack();
			break;
		}

	}

	/**
	 * Builds the one-key share dialog; the joke's page link, formed from its id, is used for the
	 * title link, text, URL and site URL.
	 */
	private void share(Joke data) {
		OnekeyShare oks = new OnekeyShare();
		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.icon, getActivity()
				.getString(R.string.app_name));
		// title标题
		oks.setTitle(data.getTitle());
		// titleUrl是标题的网络链接
		oks.setTitleUrl(String
				.format("http://www.jokesite.example/%d.html", data.getId()));
		// text是分享文本
		oks.setText(data.getContent() + "\n"
				+ String.format("http://www.jokesite.example/%d.html", data.getId()));

		// An image is attached only when the first graph name exists and is non-empty; the local
		// path is the image loader's file for the "!160" variant, while the image URL is the plain
		// prefix plus name.
		if (null != data.getCgraphs() && data.getCgraphs().length > 0
				&& !data.getCgraphs()[0].isEmpty()) {
			oks.setImagePath(app.getImageLoader()
					.getFile(
							String.format("%s%s!160", app.mConfigInfo.cpre,
									data.getCgraphs()[0])).getPath());

			oks.setImageUrl(String.format("%s%s", app.mConfigInfo.cpre,
					data.getCgraphs()[0]));
		}

		// url是分享内容的网页地址
		oks.setUrl(String.format("http://www.jokesite.example/%d.html", data.getId()));
		// comment是对这条分享的评论
		oks.setComment("来自开心笑话网的分享");
		// site是分享此内容的网站名称
		oks.setSite(getActivity().getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl(String.format("http://www.jokesite.example/%d.html", data.getId()));

		// Results arrive at onComplete, onError and onCancel below.
		oks.setCallback(this);
		oks.setSilent(false);
		// 启动分享GUI
		oks.show(getActivity());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result is ignored for every code, so a guest who backs out of login keeps
		// the current tab and tag.
		if (resultCode != Activity.RESULT_CANCELED) {
			switch (requestCode) {
			// Request code 5 is the tab index passed from changeCurrentTab.
			case 5:
				FragmentTabHost tabs = (FragmentTabHost) getActivity()
						.findViewById(R.id.activity_tabhost);
				tabs.setTag(requestCode);
				// Where onStart has run already, the tab is shown here; otherwise onStart shows it
				if (started) {
					changeCurrentTab(requestCode);
				}
				break;
			case REQUEST_CODE_LOGIN:
			case REQUEST_CODE_USERCENTER:
				// 登录或 修改用户信息完成
				TextView tvName = (TextView) getActivity().findViewById(
						R.id.activity_menu_user_name);
				UiUtil.refreshLeftMenuForLogin(app, tvName);
				break;
			// After login for publishing, opens the publish screen and also refreshes the menu's
			// user name.
			case REQUEST_CODE_PUBLISH:
				PublishFragment pf = PublishFragment.newInstance();
				getFragmentManager()
						.beginTransaction()
						.replace(R.id.fragment_container_full_screen, pf)
						.addToBackStack(null).commit();
				// 登录完成
				tvName = (TextView) getActivity().findViewById(
						R.id.activity_menu_user_name);
				UiUtil.refreshLeftMenuForLogin(app, tvName);
				break;
			}
		}
	}

	@Override
	public boolean catchToDispose(ImageLoader.ImageSource source) {
		if (source == null) {
			return false;
		}
		View v = source.getView();
		if (v == null) {
			return false;
		}
		Bitmap bitmap = (Bitmap) source.getTag();
		boolean handled = false;
		switch (v.getId()) {
		// 左菜单
		case R.id.activity_menu_user_name:
			TextView tv = (TextView) v;
			Drawable bd = new BitmapDrawable(getResources(), ComFunc
					.toRoundCorner(bitmap,
							ComFunc.dpToPx(21, getActivity())));
			bd.setBounds(
					0,
					0,
					ComFunc.dpToPx(28, getActivity()),
					ComFunc.dpToPx(28, getActivity()));
			tv.setCompoundDrawables(bd, null, null, null);
			handled = true;
			break;
		}
		return handled;
	}

	/**
	 * Carries one vote request: run fills msg from the URL, then posts it to mHandler under the
	 * given type.
	 */
	private class RequestThread extends Thread {
		String url;
		ResponseMessage msg;
		int msgType;

		public RequestThread(String url, ResponseMessage msg, int type) {
			this.url = url;
			this.msg = msg;
			this.msgType = type;
		}

		@Override
		public void run() {
			RequestDataUtil.requestResultMessage(url, msg);
			mHandler.obtainMessage(msgType, msg).sendToTarget();
		}
	}

	@Override
	public void onCancel(Platform platform, int action) {
	}

	/**
	 * Packs the platform and the result as JSON into a map; arg1 1 marks success for handleMessage
	 * and arg2 carries the action.
	 */
	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> result) {
		String json = JSONUtil.fromHashMap(result);

		Message msg = new Message();
		Map<String, Object> obj = new HashMap<String, Object>();
		obj.put("plat", platform);
		obj.put("json", json);
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = obj;
		shareHandler.sendMessage(msg);
	}

	/**
	 * No message is posted here, so no toast follows.
	 */
	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
	}

	/**
	 * arg1 1 shows the success toast, 2 the failure toast, and any other value shows nothing;
	 * returning false lets the Handler also run its own handleMessage.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.arg1) {
		case 1: {
			Toast.makeText(getActivity(), "分享成功", Toast.LENGTH_SHORT).show();
		} break;
		case 2: {
			Toast.makeText(getActivity(), "分享失败", Toast.LENGTH_SHORT).show();
		} break;
		}
		return false;
	}

}
