/*
 * Builds the login form: it prefills the last email used, shows the saved avatar for a logged-in
 * user, and sends every button click and the password Done action to the listeners passed to
 * newInstance. It registers with the app's resource-loaded listeners while it exists, so when the
 * avatar bitmap arrives it can show it with rounded corners.
 */
package com.rensavan.joke.user;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensavan.joke.R;
import com.rensavan.joke.base.ComFunc;
import com.rensavan.joke.base.ImageLoader;
import com.rensavan.joke.base.SharedPrefUtil;
import com.rensavan.joke.data.UserInfo;
import com.rensavan.joke.intf.IOnBackPressListener;
import com.rensavan.joke.intf.IResLoadedListener;
import com.rensavan.joke.main.xxhhApp;

public class LoginFragment extends
		Fragment implements IOnBackPressListener, IResLoadedListener {
	private View.OnClickListener listener;
	private TextView.OnEditorActionListener eaListener;
	private xxhhApp app;

	/**
	 * Wires the parent as the click and editor listener only if it implements each interface.
	 * Otherwise the views get null listeners.
	 */
	public static LoginFragment newInstance(Object parent) {
		LoginFragment lf = new LoginFragment();
		
		if (parent instanceof View.OnClickListener)
			lf.setOnClickListener((View.OnClickListener) parent);
		
		if (parent instanceof TextView.OnEditorActionListener)
			lf.setOnEditorActionListener((TextView.OnEditorActionListener) parent);
			
		return lf;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (xxhhApp) this.getActivity().getApplication();
		// Paired with the removal in onDestroy, so the app does not keep calling back into a
		// destroyed fragment.
		app.addResLoadedListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		EditText email = (EditText) view.findViewById(R.id.login_id);
		EditText passwd = (EditText) view.findViewById(R.id.login_passwd);
		ImageView enter = (ImageView) view.findViewById(R.id.login_enter);
		TextView sina_login=(TextView)view.findViewById(R.id.sina_weibo_login);
		TextView qq_login=(TextView)view.findViewById(R.id.qq_login);
		ImageView usericon = (ImageView) view.findViewById(R.id.login_user_img);
		TextView forgetpwd = (TextView) view
				.findViewById(R.id.login_forget_passwd);
		TextView register = (TextView) view.findViewById(R.id.login_register);

		forgetpwd.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		register.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		// Prefills the email field with the last successful login, as saved by LoginActivity.
		email.setText(SharedPrefUtil.getString(getActivity(),"last_user",null));
		enter.setOnClickListener(listener);
		register.setOnClickListener(listener);
		forgetpwd.setOnClickListener(listener);
		sina_login.setOnClickListener(listener);
		qq_login.setOnClickListener(listener);
		passwd.setOnEditorActionListener(eaListener);

		String icon = SharedPrefUtil.getString(getActivity(), "avatar_url", "");
		
		// The default image is shown when no avatar URL is saved or the current user is not logged
		// in. Otherwise the saved avatar is loaded asynchronously, and the image reaches
		// catchToDispose.
		if (icon.equals("") || !app.getUserInfo().isLogin()) {
			usericon.setImageResource(R.drawable.login_default_img);
		} else {
			ImageLoader.ImageSource is = new ImageLoader.ImageSource(
					UserInfo.genAvatarUrl(icon, app.mConfigInfo.upre), usericon);
			app.getImageLoader().displayImage(is);
		}

		return view;
	}
	
	@Override
	public void onDestroy() {
		app.removeResLoadedListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onBackPress() {
		// Pops the back stack of the parent fragment's manager, so this needs a parent fragment.
		this.getParentFragment().getFragmentManager().popBackStack();
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
		this.eaListener = listener;
	}

	@Override
	public boolean catchToDispose(ImageLoader.ImageSource is) {
		boolean bDispose = false;
		if (is == null || is.getView() == null) {
			return bDispose;
		}
		
		// The loaded bitmap is taken from the source tag.
		Bitmap bm = (Bitmap)is.getTag();
		switch (is.getView().getId()) {
		case R.id.login_user_img:
			// Rounds the corners with an 80 dp radius and sets bounds of 80 by 80 dp, converted to
			// pixels for the device.
			Drawable d = new BitmapDrawable(getActivity().getResources(), 
					ComFunc.toRoundCorner(bm, ComFunc.dpToPx(80, getActivity())));
			d.setBounds(0, 0, ComFunc.dpToPx(80, getActivity()), 
					ComFunc.dpToPx(80, getActivity()));
			((ImageView)is.getView()).setImageDrawable(d);
			bDispose = true;
			break;
			
		default:
		}
		return bDispose;
	}
}
