/*
 * Runs the login screen: it shows a login fragment, switches to a registration fragment on the
 * back stack, and logs in either with an email and password or through a Sina Weibo or QZone
 * authorization. Network work runs on plain threads, and each thread posts its result to handler,
 * which stores the user in the app, saves preferences, sets RESULT_OK and finishes. The ShareSDK
 * callbacks are routed through loginHandler into handleMessage. That method picks the platform
 * type and starts the third-party request, whose result comes back through handler in the same
 * way.
 */
package com.rensavan.joke.user;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.umeng.analytics.MobclickAgent;
import com.rensavan.joke.R;
import com.rensavan.joke.api.RequestDataUtil;
import com.rensavan.joke.base.ComFunc;
import com.rensavan.joke.base.JSONUtil;
import com.rensavan.joke.base.SharedPrefUtil;
import com.rensavan.joke.content.TitleFragment;
import com.rensavan.joke.data.ResponseMessage;
import com.rensavan.joke.data.ThirdUserInfo;
import com.rensavan.joke.data.UserInfo;
import com.rensavan.joke.main.xxhhApp;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends FragmentActivity implements
		View.OnClickListener, TextView.OnEditorActionListener, Handler.Callback, PlatformActionListener{
	private xxhhApp app;
	/**
	 * Delivers the ShareSDK authorization outcome to handleMessage, with arg1 set to 1 for
	 * success, 2 for error and 3 for cancel. It is kept apart from handler, which carries the
	 * server results.
	 */
	private Handler loginHandler;

	private Dialog dialog;
	private EditText etDialog;
	private ProgressDialog progressDialog;

	/**
	 * Codes for messages on handler: one for an email login or registration result, one for a
	 * third-party login result.
	 */
	private static final int MSG_REGISTER_RESULT = 0x1000;
	private static final int MSG_THIRD_LOGIN_RESULT = 0x1001;


	/**
	 * Runs the result code on the thread where the activity was built, so the worker threads never
	 * touch views or the app user directly.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			// arg1 and arg2 hold the view ids of the email and password fields that were used, so
			// one case serves both the login form and the register form.
			case MSG_REGISTER_RESULT:
				ResponseMessage rm = (ResponseMessage) msg.obj;
				EditText email = (EditText)findViewById(msg.arg1);
				EditText passwd = (EditText)findViewById(msg.arg2);
				// Status 1 means success, and rm.obj is then read as a UserInfo.
				if (rm.status == 1) {
					Intent intent = getIntent();
					
					UserInfo ui = (UserInfo) rm.obj;
					ui.setuAvatarUrl(ui.getuAvatarUrl(), app.mConfigInfo.upre);
					// An empty nick falls back to the text typed into the email field.
					if (ui.getuNick().equals(""))
						ui.setuNick(email.getText().toString());
					
					ui.setuName(email.getText().toString());
					intent.putExtra("user", ui);
					app.setUser(ui);
					
					setResult(RESULT_OK, intent);
					SharedPrefUtil.putString(LoginActivity.this,"avatar_url", ui.getuAvatarUrl());
					// LoginFragment reads last_user to prefill the email field on its next
					// showing.
					SharedPrefUtil.putString(getApplicationContext(),"last_user",email.getText().toString());
					finish();
					
					return;
				} else if (!"".equals(rm.msg)) {
					progressDialog.cancel();
					email.selectAll();
					email.requestFocus();
					passwd.setText(null);
					Toast.makeText(getApplicationContext(), rm.msg,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case MSG_THIRD_LOGIN_RESULT:
				Intent intent=getIntent();
                ThirdUserInfo tui=(ThirdUserInfo) msg.obj;
                UserInfo ui1 =new UserInfo();
                ui1.setuId(tui.getUid());
                ui1.setuName(tui.getUname());
                ui1.setuNick(tui.getNick());
                ui1.setuPass(tui.getUpass());
                ui1.setuEmail(tui.getEmail());
                ui1.setuAvatarUrl(tui.getAvatar(), app.mConfigInfo.upre);
				ui1.setThirdLogin(true);
				ui1.setBind(tui.getBind());
				// A uid of 0 counts as failure, so the user is not stored and no result is set.
				if(ui1.getuId()==0){
					Toast.makeText(app, getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
					return ;
				}else{
					Toast.makeText(app, getString(R.string.login_sucess), Toast.LENGTH_SHORT).show();
				}
                app.setUser(ui1);
                setResult(RESULT_OK, intent);
                SharedPrefUtil.putString(app, "avatar_url", ui1.getuAvatarUrl());
				// Builds the token from the openid and the platform type instead of a password,
				// and stores it under the same encodetoken key that the password login uses.
				byte[] token = ComFunc.makeThirdPartyToken(tui.getOpenid(), tui.getType(), app.mConfigInfo.fcc);
				String sEncodeToken = Base64.encodeToString(token, Base64.DEFAULT);
				SharedPrefUtil.putString(getApplicationContext(),"encodetoken",sEncodeToken);
				finish();
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		// Finishing without a successful login, for example through the title back button, reports
		// RESULT_CANCELED to the caller.
		setResult(RESULT_CANCELED);
		// 获取应用全局量
		app = (xxhhApp) getApplication();
		// Passes the activity as the callback, so messages sent to loginHandler go to
		// handleMessage below.
		loginHandler=new Handler(this);
		// ShareSDK is set up before the platform buttons in the fragment can call getPlatform.
		ShareSDK.initSDK(this);
		initView();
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
	public void onDestroy() {
		// Cancels any dialog that is still showing, so it does not outlive the activity window.
		if (dialog != null) {
			dialog.cancel();
		}
		if(progressDialog!=null){
			progressDialog.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.root_title_left:
			finish();
			break;
			
		// The close icon of the forgot-password dialog.
		case R.id.usercenter_dialog_left:
			dialog.cancel();
			break;
			
		case R.id.dialog_execute:
			forgetPwd(etDialog.getText().toString(),app.mConfigInfo.forgotpwd);
			break;

		// The login and register buttons share loginPost and differ only in their field ids and
		// the config URL they use.
		case R.id.login_enter:
			String url = app.mConfigInfo.login;
			loginPost(R.id.login_id,R.id.login_passwd,url);
			break;
			
		case R.id.sina_weibo_login:
			Platform weibo=ShareSDK.getPlatform(this, SinaWeibo.NAME);
			weibo.setPlatformActionListener(this);
			// Starts the platform authorization. Its outcome arrives through onComplete, onError
			// or onCancel on this listener.
			weibo.showUser(null);
			break;
		case R.id.qq_login:
			Platform qq=ShareSDK.getPlatform(this, QZone.NAME);
			qq.setPlatformActionListener(this);
			qq.showUser(null);
			break;

		case R.id.login_forget_passwd:
			getDialog(false);
			break;

		case R.id.login_register:
			// Replaces both the title and the form with register versions, and adds the change to
			// the back stack so register_login can pop back to the login form.
			TitleFragment tf = TitleFragment.newInstance(this, 
					3, getString(R.string.register_title));
			RegisterFragment rf = RegisterFragment.newInstance(this);
			getSupportFragmentManager().beginTransaction()
					.setCustomAnimations(android.R.anim.fade_in,
							android.R.anim.fade_out, android.R.anim.fade_in,
							android.R.anim.fade_out)
					.replace(R.id.activity_login_title, tf)
					.setCustomAnimations(R.anim.y_fade_in_from_bottom,
							R.anim.y_fade_out_from_bottom,
							R.anim.y_fade_in_from_top,
							R.anim.y_fade_out_from_top)
					.replace(R.id.activity_login_login, rf)
					.addToBackStack(null).commit();
			break;

		case R.id.register_enter:
			url = app.mConfigInfo.reg;
			loginPost(R.id.register_id,R.id.register_passwd,url);
			break;

		case R.id.register_login:
			getSupportFragmentManager().popBackStack();
			break;

		default:
			;
		}
	}
	
	/**
	 * With true, it shows one reused, cancelable progress dialog. With false, it builds a new
	 * forgot-password dialog that fills the whole screen, and routes its send button and close
	 * icon back to onClick.
	 */
	private void getDialog(boolean isShowPb) {
		if (isShowPb) {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(true);
				progressDialog.setIndeterminate(true);
			}
			progressDialog.setMessage(getString(R.string.waiting));
			progressDialog.show();
		} else {
			dialog = new Dialog(this, R.style.dialog1);

			dialog.setContentView(R.layout.activity_user_center_email);

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
	        int screenWidth = dm.widthPixels;  
	        int screenHeight = dm.heightPixels;
			dialog.getWindow().setLayout(screenWidth, screenHeight);
			etDialog = (EditText) dialog.findViewById(R.id.dialog_edit_email);
			etDialog.setHint(getResources().getString(
					R.string.input_email));
			Button btn = (Button) dialog.findViewById(R.id.dialog_execute);
			btn.setBackgroundResource(R.drawable.login_enter_normal);
			TextView tv = (TextView) dialog
					.findViewById(R.id.usercenter_dialog_title);
			ImageView iv = (ImageView) dialog
					.findViewById(R.id.usercenter_dialog_left);
			tv.setText(getResources().getString(
					R.string.forgot_pwd));
			btn.setOnClickListener(this);
			iv.setOnClickListener(this);
			dialog.show();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
		case EditorInfo.IME_ACTION_DONE:
			View view = findViewById(v.getNextFocusDownId());
			if (view != null) {
				onClick(view);
			}
			break;

		default:
			break;
		}
		return false;
	}

	/**
	 * Adds the first title and login fragments without the back stack, so popping the register
	 * transaction returns to them.
	 */
	private void initView() {
		TitleFragment tf = TitleFragment.newInstance(this, 
				3, getString(R.string.login_title));
		LoginFragment lf = LoginFragment.newInstance(this);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.activity_login_title, tf)
				.add(R.id.activity_login_login, lf).commit();
	}

	/**
	 * Posts the email to the forgot-password URL on a worker thread. Nothing is posted back to the
	 * UI, so the user gets no result.
	 */
	private void forgetPwd(final String id,final String url) {
		new Thread() {
			public void run() {
				HashMap<String,Object> postSet = new HashMap<String,Object>();
				postSet.put("email",id);
				//启动网络请求和数据解析过程
				ResponseMessage rm = new ResponseMessage();
				rm.msg = "failed";
				RequestDataUtil.requestResultMessage(url,rm,postSet);
			}
		}.start();
	}
	
	
	/**
	 * Checks the input on the UI thread first. Only valid input shows the progress dialog and
	 * starts the worker thread.
	 */
	private void loginPost(final int emailId,final int passwdId,final String url) {
		EditText email = (EditText)findViewById(emailId);
		EditText passwd = (EditText)findViewById(passwdId);
		final String id = email.getText().toString();
		final String wd = passwd.getText().toString();
		final String deviceId = app.getDeviceUuid();
		final String fcc = app.mConfigInfo.fcc;
		
		if (id.length()==0){
			email.selectAll();
			email.requestFocus();
		}
		else if (wd.length()<6)
		{
			// A password shorter than six characters, for example "abc12" with a length of 5, is
			// rejected before any request is sent.
			Toast.makeText(this, R.string.login_passwd_short,
					Toast.LENGTH_LONG).show();
			passwd.selectAll();
			passwd.requestFocus();
		}else {
			getDialog(true);
			new Thread() {
				public void run() {
					// The token combines the id, the password and the fcc config value. It is
					// Base64-encoded and saved before the request, so it is stored even if the
					// login then fails.
					byte[] token = ComFunc.makeToken(id, wd, fcc);
					String sEncodeToken = Base64.encodeToString(token, Base64.DEFAULT);
					SharedPrefUtil.putString(getApplicationContext(),"encodetoken",sEncodeToken);
					
					HashMap<String,Object> postSet = new HashMap<String,Object>();
					postSet.put("token",sEncodeToken);
					postSet.put("cellid",deviceId);
					postSet.put("celltype","android");
					//启动网络请求和数据解析过程
					ResponseMessage rm = new ResponseMessage();
					// This message is the failure text the handler shows unless the request
					// replaces it.
					rm.msg = getString(R.string.login_failed);
					try {
						// rm.obj carries the parser method into the request call. On status 1 the
						// handler reads rm.obj back as a UserInfo.
						rm.obj = JSONUtil.class.getMethod("parseJSONIntoUser", String.class);
					} catch (NoSuchMethodException e1) {
						e1.printStackTrace();
						return;
					}finally{
						// finally runs even after the return in the catch, so the request is sent
						// and the result is posted in every case.
						RequestDataUtil.requestResultMessage(url,rm,postSet);
						handler.obtainMessage(MSG_REGISTER_RESULT, emailId, passwdId, rm).sendToTarget();
					}
				}
			}.start();
		}
	}
	
	
    /**
     * Third-party login: it parses the platform profile JSON into a ThirdUserInfo and registers it
     * with the server through upresdk on a worker thread.
     */
    private void loginPost(final String json,final int type) {	
        new Thread() {  
            @Override  
            public void run() {  
                ThirdUserInfo tui=new ThirdUserInfo();
                try {
                    tui = JSONUtil.parseJSONIntoThirdUser(json,type,app);
                    HashMap<String,Object> postSet = new HashMap<String,Object>();
                    postSet.put("avatar",tui.getAvatar());
                    postSet.put("cellid",tui.getCellid());
                    postSet.put("nick",tui.getNick());
                    postSet.put("openid",tui.getOpenid());
                    postSet.put("type",tui.getType());
                    RequestDataUtil.requestThirdRegMessage(app.mConfigInfo.upresdk,postSet, tui);
                } catch (Exception e) {
                    e.printStackTrace();
                    return ;
                }
                finally{
                    // Runs on success and on exception, posting whatever tui holds by then. The
                    // handler's uid check then decides between success and failure.
                    handler.obtainMessage(MSG_THIRD_LOGIN_RESULT, tui).sendToTarget();
                }
            }  
        }.start();
    }


	@Override
	public boolean handleMessage(Message msg) {
		// Each sender puts a map with the keys plat and json in msg.obj. json is null on error and
		// on cancel.
		Map<?,?> obj = (Map<?,?>)msg.obj;
		Platform plat = (Platform)obj.get("plat");
		String json = (String)obj.get("json");
			
		switch (msg.arg1) {
		case 1:
			{
				//成功
				if(plat.getName().equals(QZone.NAME)){
			        // Type 1 is QZone and type 2 is Sina Weibo. A platform with any other name
			        // gets no request.
			        loginPost(json,1);
				}else if(plat.getName().equals(SinaWeibo.NAME)){
			        loginPost(json,2);
				}
			}
			break;
		case 2:
			{
				//失败
				Toast.makeText(this, "授权失败", Toast.LENGTH_SHORT).show();
			}
			break;
		case 3:
			{
				//取消
				Toast.makeText(this, "取消授权", Toast.LENGTH_SHORT).show();
			}
			break;
		}
		return false;
	}


	@Override
	public void onCancel(Platform plat, int action) {
		// Cancel is sent with arg1 3 and the action in arg2, matching the codes in handleMessage.
		Message msg = new Message();
		Map<String,Object> obj = new HashMap<String,Object>();
		obj.put("plat", plat);
		obj.put("json", null);
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj  = obj;
		loginHandler.sendMessage(msg);
	}


	@Override
	public void onComplete(Platform plat, int action,
		HashMap<String, Object> res) {
		// Flattens the profile map into a JSON string, which loginPost later parses by platform
		// type.
		String json = JSONUtil.fromHashMap(res);
		Message msg = new Message();
		Map<String,Object> obj = new HashMap<String,Object>();
		obj.put("plat", plat);
		obj.put("json", json);
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj  = obj;
		loginHandler.sendMessage(msg);
	}


	@Override
	public void onError(Platform plat, int action, Throwable t) {
		// The error is only logged here. The user sees a Toast once handleMessage runs case 2.
		t.printStackTrace();
		Message msg = new Message();
		Map<String,Object> obj = new HashMap<String,Object>();
		obj.put("plat", plat);
		obj.put("json", null);
		msg.arg1 = 2;
		msg.arg2 = action;
		msg.obj  = obj;
		loginHandler.sendMessage(msg);
	}

}
