/*
 * Shows the signed-in user's profile screen, where the user can change nickname, password, avatar
 * and email binding, bind a third-party login to an existing account, or log out. Clicks reach
 * mClick, which either opens the shared full-screen Dialog built by getDialog or slides the avatar
 * sheet in and out. Each chosen action runs its request through RequestDataUtil on a new Thread,
 * then posts one Message to mHandler. On the main thread, mHandler updates views, the local user
 * copy and the saved "encodetoken". getDialog must run before a dialog_execute click, because that
 * click reads the dialog and etDialog fields it fills.
 */
package com.rensavan.joke.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.rensavan.joke.R;
import com.rensavan.joke.api.RequestDataUtil;
import com.rensavan.joke.base.ComFunc;
import com.rensavan.joke.base.ImageLoader.ImageSource;
import com.rensavan.joke.base.JSONUtil;
import com.rensavan.joke.base.SharedPrefUtil;
import com.rensavan.joke.content.TitleFragment;
import com.rensavan.joke.data.ResponseMessage;
import com.rensavan.joke.data.UserInfo;
import com.rensavan.joke.intf.IResLoadedListener;
import com.rensavan.joke.main.xxhhApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Registered with xxhhApp as an IResLoadedListener from onCreate until onDestroy, so
 * catchToDispose can receive loaded avatar images. Its own onClick covers only the back and
 * register_enter ids, while the views wired in initview use mClick instead.
 */
public class UserCenterActivity extends FragmentActivity implements OnClickListener, IResLoadedListener {

    /**
     * Message.what codes, one per request type; each worker thread posts exactly one of them to
     * mHandler.
     */
    private static final int MSG_CHANGE_NICK_RESULT = 0x04;
    private static final int MSG_CHANGE_PWD_RESULT = 0x05;
    private static final int MSG_BINDING_EMAIL_RESULT = 0x06;
    private static final int MSG_UNBINDING_EMAIL_RESULT = 0x07;
    /**
     * Dialog kinds; getDialog stores one as the dialog_execute button's tag and mClick reads it
     * back to pick the request to run.
     */
    private static final int EDIT_NICKNAME_TAG = 0x00;
    private static final int CHANGE_PWD_TAG = 0x01;
    private static final int BINDING_TAG = 0x02;
    private static final int UNBINDING_TAG = 0x03;
    private static final int MSG_CHANGE_USERICON_RESULT = 0x08;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int REQ_CODE_CAMERA = 0x100;
    private static final int REQ_CODE_PHOTO = 0x200;
    /**
     * States of the avatar sheet ll_chg_avatar: DOWN means hidden, UP means shown.
     */
    private static final int ANIM_STATE_UP = 0;
    private static final int ANIM_STATE_DOWN = 1;
    private static final int MSG_RESULT_THIRDUSER_BIND = 9;

    /**
     * Changes only when an animation ends or a picker button hides the sheet, so a second avatar
     * click within the 300 ms animation still sees the old state and repeats the same direction.
     */
    private int iLayoutAnimState = ANIM_STATE_DOWN;
    private ImageView back, user_icon;
    private TextView change_pwd, user_nickname, user_id, edit_nickname, binding_emailname, isbinding, edit_username;
    /**
     * Copy of the user taken from the launching Intent; result handlers edit it, and onBackPressed
     * hands it back to the caller.
     */
    private UserInfo user;
    private Button exit_login;
    /**
     * Replaced on every getDialog call; the dialog buttons in mClick always act on the latest
     * dialog.
     */
    private Dialog dialog;
    private EditText etDialog;
    private LinearLayout ll_email;
    /**
     * Rebuilt on each slide; onAnimationEnd compares the ended animation with the latest
     * transBottomUp to tell the directions apart.
     */
    TranslateAnimation transBottomUp;
    TranslateAnimation transBottomDown;
    private ViewGroup ll_chg_avatar;
    private xxhhApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The launching Intent must carry extras holding a UserInfo under "user"; initview reads
        // it at once.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        app = (xxhhApp) getApplication();
        // Registered before initview, so the avatar load started there can already be delivered to
        // catchToDispose.
        app.addResLoadedListener(this);
        user = (UserInfo) getIntent().getExtras().get("user");
        iLayoutAnimState = ANIM_STATE_DOWN;
        initview();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause in onPause, as that library expects for every resumed
        // activity.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the app from calling catchToDispose on this activity after it is destroyed.
        app.removeResLoadedListener(this);
    }

    @Override
    public void onBackPressed() {
        // Puts the possibly edited user back into the launch Intent with RESULT_OK, so the caller
        // gets the latest copy even when nothing changed. While RegisterFragment is on the back
        // stack, FragmentActivity's super call pops it instead of finishing.
        Intent intent = getIntent();
        intent.putExtra("user", user);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    /**
     * 初始化view
     */
    private void initview() {
        back = (ImageView) findViewById(R.id.usercenter_title_left);
        user_icon = (ImageView) findViewById(R.id.usercenter_user_icon);
        user_nickname = (TextView) findViewById(R.id.usercenter_username);
        user_id = (TextView) findViewById(R.id.usercenter_userid);
        edit_username = (TextView) findViewById(R.id.usercenter_edit_username);
        edit_nickname = (TextView) findViewById(R.id.usercenter_edit_nickname);
        change_pwd = (TextView) findViewById(R.id.usercenter_change_pwd);
        binding_emailname = (TextView) findViewById(R.id.usercenter_binding_emailname);
        isbinding = (TextView) findViewById(R.id.usercenter_isbinding);
        exit_login = (Button) findViewById(R.id.usercenter_exit_login);
        ll_email = (LinearLayout) findViewById(R.id.usercenter_email_binding);
        ll_chg_avatar = (ViewGroup) findViewById(R.id.ll_change_avatar);

        // These views all go to mClick, not to the activity's own onClick.
        user_icon.setOnClickListener(mClick);
        back.setOnClickListener(mClick);
        edit_username.setOnClickListener(mClick);
        edit_nickname.setOnClickListener(mClick);
        change_pwd.setOnClickListener(mClick);
        ll_email.setOnClickListener(mClick);
        exit_login.setOnClickListener(mClick);

        // Buttons of the avatar sheet, which stays hidden until the user icon is clicked.
        Button btnCamera = (Button) findViewById(R.id.btn_camera);
        Button btnPhoto = (Button) findViewById(R.id.btn_photos);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCamera.setOnClickListener(mClick);
        btnPhoto.setOnClickListener(mClick);
        btnCancel.setOnClickListener(mClick);

        // emailBindingShowText on the lines below repeats this check and also clears the address
        // label when there is no email.
        String email = user.getuEmail();
        if (email != null && email.length() > 0) {// 邮箱存在
            binding_emailname.setText(email);
            isbinding.setText(getString(R.string.email_bindinged));
        } else {
            isbinding.setText(getString(R.string.email_unbindinged));
        }

        // Bind state, nickname and account name come from the app-wide user, not from the Intent
        // copy in user, so the two can differ until notifyRefreshLeftUserInfo syncs them.
        if (app.getUserInfo().isBind()) {// 已绑定的用户不再显示绑定入口
            edit_username.setVisibility(View.GONE);
        }
        user_nickname.setText(app.getUserInfo().getuNick());
        user_id.setText("账号：" + app.getUserInfo().getuName());
        emailBindingShowText();
        String icon = user.getuAvatarUrl();
        // Empty text, null and the literal text "null" all count as no avatar.
        if (icon == null || icon.length() == 0 || icon.equals("null")) {// 本地资源加载默认图片
            user_icon.setImageResource(R.drawable.login_default_img);
        } else {// 远程服务；用户头像

            // catchToDispose rounds the bitmap when the loaded ImageSource for this view is handed
            // back to this listener.
            ImageSource source = new ImageSource(icon, user_icon);
            app.getImageLoader().displayImage(source);
        }
    }

    /**
     * Called after bind and unbind results. A null or empty email clears the address text and
     * shows the unbound label.
     */
    private void emailBindingShowText() {
        String email = user.getuEmail();
        if (email != null && email.length() > 0) {// 邮箱存在
            binding_emailname.setText(email);
            isbinding.setText(getResources().getString(R.string.email_bindinged));
        } else {
            binding_emailname.setText("");
            isbinding.setText(getResources().getString(R.string.email_unbindinged));
        }
    }

    /**
     * Adds the title and RegisterFragment in one transaction on the back stack, so one back press
     * or the popBackStack after a successful bind removes both. Each setCustomAnimations call
     * applies to the add that follows it. The register_enter case later looks up register_id and
     * register_passwd through the activity, so those views resolve only while the fragment is
     * attached.
     */
    private void doEditUserName() {
        TitleFragment tf = TitleFragment.newInstance(this, 3, getString(R.string.bind_user));
        RegisterFragment rf = RegisterFragment.newInstance(this);

        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out).add(R.id.activity_binduser_title, tf)
                .setCustomAnimations(R.anim.x_fade_in_from_right, R.anim.x_fade_out_from_left, R.anim.x_fade_in_from_right, R.anim.x_fade_out_from_left).add(R.id.activity_edit_username, rf)
                .addToBackStack(null).commit();
    }

    /**
     * Offers three choices: the positive button opens the bind form, the neutral one hides the
     * entry for good, and the negative one does nothing.
     */
    private void showEditUserNameAlertDialog() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.login_default_img)
                .setTitle(getString(R.string.bind_thirduser_info))
                .setPositiveButton(getString(R.string.modify_sure), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        doEditUserName();
                    }
                })
                .setNeutralButton(getString(R.string.no_prompt), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // A local change only: no request is sent, and the Intent copy in user
                        // keeps its old bind state.
                        app.getUserInfo().setBind(1);
                        edit_username.setVisibility(View.GONE);
                    }
                })
                .setNegativeButton(getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .show();
    }

    /**
     * Runs on the worker thread started by reBindForThirdUser. The password is sent as md5(fcc
     * concatenated with md5(password)), the same scheme changePwd uses. message.obj holds the
     * JSONUtil.parseJSONIntoUser Method while the request runs; afterwards it is overwritten with
     * a freshly built token.
     */
    private void doBindThirdUser(final String userName, final String password, final String url) {
        final HashMap<String, Object> postSet = new HashMap<String, Object>();
        postSet.put("uid", app.getUserInfo().getuId());
        postSet.put("uname", userName);
        final String md5PWD = ComFunc.md5(String.format("%s%s", app.mConfigInfo.fcc, ComFunc.md5(password)));
        postSet.put("upass", md5PWD);
        postSet.put("token", SharedPrefUtil.getString(this, "encodetoken", null));

        final ResponseMessage message = new ResponseMessage();
        message.msg = getString(R.string.login_failed);
        try {
            message.obj = JSONUtil.class.getMethod("parseJSONIntoUser", String.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return;
        } finally {
            RequestDataUtil.requestResultMessage(url, message, postSet);
            // The token is built from the plain name, the plain password and fcc, then Base64
            // encoded. The handler saves it only when status is 1, so later requests carry
            // credentials that match the bound account.
            String sEncodeToken = Base64.encodeToString(ComFunc.makeToken(userName, password, app.mConfigInfo.fcc), Base64.DEFAULT);
            message.obj = sEncodeToken;
            // arg1 is always 0 here; the handler reads the outcome from message.status.
            mHandler.obtainMessage(MSG_RESULT_THIRDUSER_BIND, 0, 0, message).sendToTarget();
        }
    }

    /**
     * 第三方用户绑定已有账号
     */
    private void reBindForThirdUser(final int emailId, final int passwdId, final String url) {
        // Checks input before any request. An empty name only selects and focuses the name field,
        // with no toast. A password under 6 characters shows a toast; for example "abc12" is
        // rejected and "abc123" passes.
        final EditText email = (EditText) findViewById(emailId);
        final EditText passwd = (EditText) findViewById(passwdId);
        final String userName = email.getText().toString();
        final String password = passwd.getText().toString();

        if (userName.length() == 0) {
            email.selectAll();
            email.requestFocus();
        } else if (password.length() < 6) {
            Toast.makeText(this, R.string.login_passwd_short, Toast.LENGTH_LONG).show();
            passwd.selectAll();
            passwd.requestFocus();
        } else {

            // The request runs off the main thread, and its result returns through mHandler.
            new Thread() {
                @Override
                public void run() {
                    doBindThirdUser(userName, password, url);
                }
            }.start();
        }
    }

    /**
     * Created as a field during activity construction on the main thread, so handleMessage runs
     * there and may touch views. Every case shows a toast and returns.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHANGE_NICK_RESULT: {
                    // arg1 carries message.status from editNickName, where 1 means success; obj is
                    // the nickname as typed.
                    int state = msg.arg1;
                    if (state == 1) {
                        user_nickname.setText((String) msg.obj);
                        user.setuNick((String) msg.obj);
                        // Pushes the edited user into the app and sets RESULT_OK, so the caller
                        // refreshes even if the activity is closed another way.
                        notifyRefreshLeftUserInfo();
                    }
                    Toast.makeText(getApplicationContext(), state == 1 ? R.string.operation_success : R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                case MSG_CHANGE_PWD_RESULT: {
                    ResponseMessage message = (ResponseMessage) msg.obj;
                    // changePwd placed the plain new password in message.obj before the request.
                    // On success, a token built from the user name, that password and fcc replaces
                    // "encodetoken", so later requests match the new password.
                    if (message.status == 1) {
                        // 用新密码生成TOKEN并保存
                        String pwd = (String) message.obj;
                        // Shadows the field app; it is the same Application object.
                        xxhhApp app = (xxhhApp) getApplication();
                        String fcc = app.mConfigInfo.fcc;
                        String userName = user.getuName();
                        SharedPrefUtil.putString(app,
                                "encodetoken",
                                Base64.encodeToString(ComFunc.makeToken(userName, pwd, fcc), Base64.DEFAULT));
                    }
                    // Shows whatever message.msg holds after the request; the worker set it to the
                    // operation_failed text first.
                    Toast.makeText(getApplicationContext(), message.msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                case MSG_BINDING_EMAIL_RESULT: {
                    ResponseMessage message = (ResponseMessage) msg.obj;
                    if (message.status == 1) {
                        // obj is the address typed into the dialog, set by emailBinding before the
                        // request.
                        user.setuEmail((String) message.obj);
                        emailBindingShowText();
                    }
                    Toast.makeText(getApplicationContext(), message.msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                case MSG_UNBINDING_EMAIL_RESULT: {
                    ResponseMessage message = (ResponseMessage) msg.obj;
                    if (message.status == 1) {
                        // Cleared to an empty string; emailBindingShowText treats this as unbound,
                        // and the next email-row click opens the binding dialog.
                        user.setuEmail("");
                        emailBindingShowText();
                    }
                    Toast.makeText(getApplicationContext(), message.msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                case MSG_CHANGE_USERICON_RESULT: {
                    int state = msg.arg1;
                    if (state == 1) {
                        // obj is the square crop made in changeUserIcon. The screen shows this
                        // local bitmap, not the uploaded URL, with a radius of dpToPx of its own
                        // pixel width.
                        Bitmap bitmap = (Bitmap) msg.obj;
                        user_icon.setImageBitmap(ComFunc.toRoundCorner(bitmap, ComFunc.dpToPx(bitmap.getWidth(), UserCenterActivity.this)));
                        // The worker already stored the new avatar URL in user before posting, so
                        // this push carries it to the app.
                        notifyRefreshLeftUserInfo();
                    }
                    Toast.makeText(getApplicationContext(), state == 1 ? R.string.operation_success : R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                case MSG_RESULT_THIRDUSER_BIND: {
                    ResponseMessage message = (ResponseMessage) msg.obj;
                    if (message.status == 1) {
                        // The token is saved only on success, so a failed bind keeps the old
                        // credentials.
                        if (message.obj != null) {//刷新token
                            String sEncodeToken = (String) message.obj;
                            SharedPrefUtil.putString(getApplicationContext(), "encodetoken", sEncodeToken);
                        }
                        app.getUserInfo().setBind(1);//绑定成功，刷新登录对象
                        // Removes both fragments that doEditUserName added in one transaction.
                        getSupportFragmentManager().popBackStack();
                        Toast.makeText(getApplicationContext(), getString(R.string.bind_suc), Toast.LENGTH_SHORT).show();
                        edit_username.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.bind_fail), Toast.LENGTH_LONG).show();
                    }
                    // The keyboard is hidden whatever the outcome, because the bind form may still
                    // have focus.
                    InputMethodManager imm = ((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE));

                    if (imm != null)
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 2);//隐藏键盘

                    return;
                }
                default:
                    break;
            }
        }
    };

    /**
     * One listener for the page, the avatar sheet and the dialog buttons, chosen by view id.
     */
    View.OnClickListener mClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.usercenter_title_left:
                    onBackPressed();
                    break;
                case R.id.usercenter_edit_username:
                    showEditUserNameAlertDialog();
                    break;
                case R.id.usercenter_edit_nickname:
                    getDialog(EDIT_NICKNAME_TAG, getString(R.string.edit_nickname), getString(R.string.input_new_nick));
                    break;
                case R.id.usercenter_change_pwd:// 修改密码
                    getDialog(CHANGE_PWD_TAG, getString(R.string.change_pwd), getString(R.string.input_new_pwd));
                    break;
                case R.id.usercenter_user_icon:// 修改头像
                    // Toggles the sheet; a state that is neither UP nor DOWN would do nothing.
                    if (iLayoutAnimState == ANIM_STATE_UP) {
                        layoutAnimDownFromBottom(ll_chg_avatar);
                    } else if (iLayoutAnimState == ANIM_STATE_DOWN) {
                        layoutAnimUpFromBottom(ll_chg_avatar);
                    }

                    break;
                case R.id.usercenter_email_binding:
                    String email = user.getuEmail();
                    if (email != null && email.length() > 0) {// 解绑
                        getDialog(UNBINDING_TAG, getResources().getString(R.string.unbinding_eamil), "");
                    } else {
                        getDialog(BINDING_TAG, getResources().getString(R.string.binding_email), getResources().getString(R.string.input_new_email));
                    }
                    break;
                case R.id.usercenter_exit_login:// 退出登录
                    // Replaces the app-wide user with a new UserInfo and returns the launch Intent
                    // with RESULT_OK.
                    app.setUser(new UserInfo());
                    Intent intentExit = getIntent();
                    setResult(RESULT_OK, intentExit);
                    finish();
                    break;
                case R.id.btn_camera: {
                    // The sheet is hidden at once without animation, and the state is reset so the
                    // next avatar click slides it up.
                    iLayoutAnimState = ANIM_STATE_DOWN;
                    ll_chg_avatar.setVisibility(View.GONE);
                    // With no EXTRA_OUTPUT, the camera app returns a small bitmap in the "data"
                    // extra, which onActivityResult reads.
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, REQ_CODE_CAMERA);
                }
                break;
                case R.id.btn_photos: {
                    iLayoutAnimState = ANIM_STATE_DOWN;
                    ll_chg_avatar.setVisibility(View.GONE);
                    Intent photo = new Intent();
                    photo.setType("image/*");
                    photo.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(photo, REQ_CODE_PHOTO);
                }
                break;
                case R.id.btn_cancel: {
                    layoutAnimDownFromBottom(ll_chg_avatar);
                }
                break;
                case R.id.usercenter_dialog_left:
                    // usercenter_dialog_left is the close icon of the dialog built by getDialog.
                    dialog.cancel();
                    break;
                case R.id.dialog_execute:
                    // The dialog is cancelled first; etDialog keeps its text afterwards, so the
                    // reads below still work. The tag is the Integer stored by getDialog.
                    dialog.cancel();
                    switch ((Integer) v.getTag()) {
                        case EDIT_NICKNAME_TAG:
                            // Each action gets its endpoint from a field of app.mConfigInfo.
                            editNickName(app, etDialog.getText().toString(), app.mConfigInfo.upnick);
                            break;
                        case CHANGE_PWD_TAG:
                            changePwd(app, etDialog.getText().toString(), app.mConfigInfo.uppass);
                            break;
                        case BINDING_TAG:
                            emailBinding(app, etDialog.getText().toString(), app.mConfigInfo.bindemail);
                            break;
                        case UNBINDING_TAG:
                            emailUnBinding(app, app.mConfigInfo.unbindemail);
                            break;
                    }
                    break;
                case R.id.register_enter:
                    // The same handling as the register_enter case in the activity's onClick.
                    reBindForThirdUser(R.id.register_id, R.id.register_passwd, app.mConfigInfo.upupe);
                    break;

            }
        }
    };
    /**
     * Shared by both slides. Only the latest up animation sets UP; any other end sets DOWN and
     * hides the sheet. A TranslateAnimation does not move the view for good, so without GONE the
     * sheet would snap back into view after sliding down.
     */
    private Animation.AnimationListener mAnimListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation.equals(transBottomUp)) {
                iLayoutAnimState = ANIM_STATE_UP;
            } else {
                iLayoutAnimState = ANIM_STATE_DOWN;
                ll_chg_avatar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Slides the sheet from one full height of itself below its place (Y from 1.0 to 0.0, relative
     * to itself) up into place over 300 ms. It is made VISIBLE first so it is drawn while moving.
     */
    public void layoutAnimUpFromBottom(final ViewGroup layout) {
        transBottomUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        transBottomUp.setDuration(300);
        transBottomUp.setInterpolator(new LinearInterpolator());
        transBottomUp.setAnimationListener(mAnimListener);

        layout.setVisibility(View.VISIBLE);
        layout.startAnimation(transBottomUp);
    }

    /**
     * The reverse slide, from Y 0.0 to 1.0 of its own height; hiding happens in onAnimationEnd.
     */
    public void layoutAnimDownFromBottom(ViewGroup layout) {
        transBottomDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        transBottomDown.setDuration(300);
        transBottomDown.setInterpolator(new LinearInterpolator());
        transBottomDown.setAnimationListener(mAnimListener);

        layout.startAnimation(transBottomDown);
    }

    /**
     * Encodes the whole bitmap as PNG in memory; PNG is lossless, so the quality value of 100 has
     * no effect.
     */
    public static byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * Crops the centre square before upload. For 640x480: length = 480, x = (640 - 480) / 2 = 80,
     * y = 0, giving 480x480 from column 80. For 480x640: x = 0, y = 80. A square input is kept
     * whole.
     */
    private void changeUserIcon(final xxhhApp app, final Bitmap bitmap, final String url) {
        new Thread() {
            @Override
            public void run() {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int length = width < height ? width : height;
                int x = width > height ? (width - length) / 2 : 0;
                int y = width > height ? 0 : (height - length) / 2;

                Bitmap temp_bmp = Bitmap.createBitmap(bitmap, x, y, length, length);
                final HashMap<String, Object> postSet = new HashMap<String, Object>();
                postSet.put("uid", String.valueOf(app.getUserInfo().getuId()));
                postSet.put("token", SharedPrefUtil.getString(getApplicationContext(), "encodetoken", ""));
                final ResponseMessage message = new ResponseMessage();
                message.msg = getString(R.string.operation_failed);
                // The PNG bytes go to the server as the extra data argument of
                // requestResultMessage.
                byte[] data = Bitmap2Bytes(temp_bmp);
                RequestDataUtil.requestResultMessage(url, message, postSet, data);
                if (message.status == 1) {
                    String icon = (String) message.obj;
                    // On success, obj holds the returned icon string, which is stored together
                    // with app.mConfigInfo.upre.
                    UserCenterActivity.this.user.setuAvatarUrl(icon, app.mConfigInfo.upre);
                }
                // Posts the cropped bitmap with the status in arg1; the handler shows the bitmap
                // only when the status is 1.
                mHandler.obtainMessage(MSG_CHANGE_USERICON_RESULT, message.status, 0, temp_bmp).sendToTarget();
            }
        }.start();
    }

    /**
     * Builds a new dialog on every call, replacing dialog and etDialog. iIndex picks the input
     * type and hint, and later the action through the button tag. The password variant masks input
     * and sets no hint.
     */
    private void getDialog(int iIndex, String text, String hint) {

        dialog = new Dialog(this, R.style.dialog1);
        dialog.setContentView(R.layout.activity_user_center_email);
        // Sizes the dialog window to fill the screen.
        dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        etDialog = (EditText) dialog.findViewById(R.id.dialog_edit_email);
        if (iIndex == CHANGE_PWD_TAG) {
            etDialog.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            etDialog.setInputType(EditorInfo.TYPE_CLASS_TEXT);
            etDialog.setHint(hint);
        }

        Button btn = (Button) dialog.findViewById(R.id.dialog_execute);
        TextView tv = (TextView) dialog.findViewById(R.id.usercenter_dialog_title);
        ImageView iv = (ImageView) dialog.findViewById(R.id.usercenter_dialog_left);
        tv.setText(text);
        btn.setText(getResources().getString(R.string.sure));
        btn.setBackgroundResource(R.drawable.login_enter_normal);
        btn.setTag(iIndex);
        btn.setOnClickListener(mClick);
        iv.setOnClickListener(mClick);
        dialog.show();
        // For unbinding, the text field is hidden after show, so only the title and the confirm
        // button remain; emailUnBinding reads no text.
        if (iIndex == UNBINDING_TAG)
            etDialog.setVisibility(View.GONE);
    }

    /**
     * 修改昵称
     *
     * @param app
     * @param newNickName
     */
    private void editNickName(final xxhhApp app, final String newNickName, final String url) {
        // The nickname is URL-encoded as UTF-8 before being added to postSet, and an empty
        // nickname is not rejected. If encoding throws, the request is skipped and message.status
        // stays as ResponseMessage starts it. Because of finally, a result is always posted and
        // the handler always shows a toast.
        new Thread() {
            @Override
            public void run() {
                ResponseMessage message = new ResponseMessage();
                try {
                    HashMap<String, Object> postSet = new HashMap<String, Object>();
                    postSet.put("uid", String.valueOf(app.getUserInfo().getuId()));
                    postSet.put("nick", URLEncoder.encode(newNickName, "UTF-8"));
                    postSet.put("token", SharedPrefUtil.getString(getApplicationContext(), "encodetoken", ""));
                    message.msg = getString(R.string.operation_failed);

                    RequestDataUtil.requestResultMessage(url, message, postSet);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Sends the raw nickname, not the encoded one, so the label shows it as typed.
                    mHandler.obtainMessage(MSG_CHANGE_NICK_RESULT, message.status, 0, newNickName).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * 修改密码
     *
     * @param app
     * @param newPwd
     */
    private void changePwd(final xxhhApp app, final String newPwd, final String url) {
        // Checked on the calling thread before any request; a password under 6 characters only
        // shows a toast.
        if (newPwd.length() < 6) {
            Toast.makeText(app, R.string.login_passwd_short, Toast.LENGTH_SHORT).show();
        } else {
            new Thread() {
                @Override
                public void run() {
                    // Takes the uid from the Intent copy user, while the other requests take it
                    // from the app-wide user.
                    String uid = String.valueOf(user.getuId());
                    String password = newPwd;
                    String fcc = app.mConfigInfo.fcc;
                    // String.format with "%s%s" just joins fcc and the inner hash before the outer
                    // md5.
                    String md5PWD = ComFunc.md5(String.format("%s%s", fcc, ComFunc.md5(password)));
                    HashMap<String, Object> postSet = new HashMap<String, Object>();
                    postSet.put("uid", uid);
                    postSet.put("newpass", md5PWD);
                    postSet.put("token", SharedPrefUtil.getString(getApplicationContext(), "encodetoken", ""));
                    ResponseMessage message = new ResponseMessage();
                    message.msg = getString(R.string.operation_failed);

                    // Kept in plain text so the handler can build the new token after a successful
                    // request.
                    message.obj = password;
                    RequestDataUtil.requestResultMessage(url, message, postSet);
                    mHandler.obtainMessage(MSG_CHANGE_PWD_RESULT, message.status, 0, message).sendToTarget();
                }
            }.start();
        }
    }

    /**
     * 邮箱绑定
     *
     * @param app
     * @param newEmail
     */
    private void emailBinding(final xxhhApp app, final String newEmail, final String url) {
        if (newEmail.length() != 0 && Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {
            new Thread() {
                @Override
                public void run() {
                    HashMap<String, Object> postSet = new HashMap<String, Object>();
                    postSet.put("uid", String.valueOf(app.getUserInfo().getuId()));
                    postSet.put("email", newEmail);
                    final ResponseMessage message = new ResponseMessage();
                    message.msg = getString(R.string.operation_failed);
                    message.obj = newEmail;
                    RequestDataUtil.requestResultMessage(url, message, postSet);

                    mHandler.obtainMessage(MSG_BINDING_EMAIL_RESULT, message.status, 0, message).sendToTarget();
                }
            }.start();
        }
    }

    /**
     * 邮箱解绑
     */
    private void emailUnBinding(final xxhhApp app, final String url) {
        // Sends only the uid and the token; the handler takes the outcome from message.status,
        // since arg1 is always 0.
        new Thread() {
            @Override
            public void run() {
                HashMap<String, Object> postSet = new HashMap<String, Object>();
                postSet.put("uid", String.valueOf(app.getUserInfo().getuId()));
                postSet.put("token", SharedPrefUtil.getString(getApplicationContext(), "encodetoken", ""));
                final ResponseMessage message = new ResponseMessage();
                message.msg = getString(R.string.operation_failed);
                RequestDataUtil.requestResultMessage(url, message, postSet);
                mHandler.obtainMessage(MSG_UNBINDING_EMAIL_RESULT, 0, 0, message).sendToTarget();
            }
        }.start();
    }

    /**
     * Only RESULT_OK is handled, so a cancelled camera or picker leaves the avatar unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_CAMERA:
                    // The camera bitmap is used only while external storage reports MEDIA_MOUNTED.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                        xxhhApp app = (xxhhApp) getApplicationContext();
                        changeUserIcon(app, bitmap, app.mConfigInfo.upavatar);
                    }
                    break;
                case REQ_CODE_PHOTO:
                    if (data != null) {
                        Uri photoUri = data.getData();
                        if (photoUri != null) {
                            // An id of 0 means the picked URI gave no MediaStore row, and nothing
                            // is uploaded.
                            long id = getRealIdFromURI(photoUri);
                            if (id != 0) {
                                // MINI_KIND gives a reduced thumbnail, so changeUserIcon crops and
                                // uploads that smaller image, not the full photo.
                                Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                                if (bitmap != null) {
                                    xxhhApp app = (xxhhApp) getApplicationContext();
                                    changeUserIcon(app, bitmap, app.mConfigInfo.upavatar);
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private long getRealIdFromURI(Uri contentURI) {
        // Returns 0 when the query gives no cursor; otherwise the finally below closes the cursor
        // on every path.
        Cursor cursor = this.getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) {
            return 0;
        } else {
            try {
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                // an empty cursor, or one without the id, gives no id
                return cursor.moveToFirst() && idx >= 0 ? cursor.getLong(idx) : 0;
            } finally {
                cursor.close();
            }
        }
    }

    @Override
    public boolean catchToDispose(ImageSource source) {
        // Returns true only after it has drawn a loaded bitmap into the avatar view, rounded with
        // a radius of dpToPx(80); every other view gives false.
        View v = source.getView();
        if (source == null || v == null) {
            return false;
        }

        // The loaded bitmap travels in the source's tag.
        Bitmap bitmap = (Bitmap) source.getTag();
        switch (v.getId()) {
            case R.id.usercenter_user_icon:
                ((ImageView) v).setImageBitmap(ComFunc.toRoundCorner(bitmap, ComFunc.dpToPx(80, this)));
                return true;
        }
        return false;
    }

    /**
     * Hands the app a reference to this same user object, so later edits to user are visible
     * through the app too. The "user" extra itself is written only in onBackPressed.
     */
    private void notifyRefreshLeftUserInfo() {
        app.setUser(user);
        Intent intent = getIntent();
        setResult(RESULT_OK, intent);
    }

    /**
     * Handles the same back and register_enter ids as mClick, for any view that was given this
     * activity as its OnClickListener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.usercenter_title_left:
                onBackPressed();
                break;
            case R.id.register_enter:
                reBindForThirdUser(R.id.register_id, R.id.register_passwd, app.mConfigInfo.upupe);
                break;
            default:
                break;
        }
    }

}
