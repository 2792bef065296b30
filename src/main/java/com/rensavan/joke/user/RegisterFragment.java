/*
 * Registration form whose button, login link and password editor action are handled by the object
 * passed to newInstance rather than by the fragment itself. The listeners are kept in fields and
 * attached in onCreateView, so they must be set before the view is built. For a user who is not
 * bound, the descriptions and login link are hidden and the button is relabelled as a bind
 * confirmation.
 */
package com.rensavan.joke.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rensavan.joke.R;
import com.rensavan.joke.intf.IOnBackPressListener;
import com.rensavan.joke.main.xxhhApp;

public class RegisterFragment extends Fragment implements IOnBackPressListener {
	private xxhhApp app;
	private View.OnClickListener listener;
	private TextView.OnEditorActionListener eaListener;
	
	/**
	 * The parent is checked for each interface separately; whichever it does not implement stays
	 * null, so the matching views get no listener.
	 */
	public static RegisterFragment newInstance(Object parent) {
		RegisterFragment rf = new RegisterFragment();
		if (parent instanceof View.OnClickListener) {
			rf.setOnClickListener((View.OnClickListener) parent);
		}
		if (parent instanceof TextView.OnEditorActionListener) {
			rf.setOnEditorActionListener((TextView.OnEditorActionListener) parent);
		}
		return rf;
	}
	
	/**
	 * Registers for back presses when created; onDestroy removes the listener again.
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (xxhhApp)getActivity().getApplication();
        //将fragment用于监听后退键
        app.addBackPressListener(this);
    }
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_register, container, false);
		EditText passwd = (EditText)view.findViewById(R.id.register_passwd);
		Button enter = (Button)view.findViewById(R.id.register_enter);
		View login = view.findViewById(R.id.register_login);
		enter.setOnClickListener(listener);
		login.setOnClickListener(listener);
		passwd.setOnEditorActionListener(eaListener);
		
		// An unbound user gets the bind variant of the same form, with only the fields and the
		// confirm button left visible.
		if (!app.getUserInfo().isBind()) {
			TextView tv1 = (TextView)view.findViewById(R.id.register_descr1);
			TextView tv2 = (TextView)view.findViewById(R.id.register_descr2);
			TextView tv3 = (TextView)view.findViewById(R.id.register_login);
			
			tv1.setVisibility(View.GONE);
			tv2.setVisibility(View.GONE);
			tv3.setVisibility(View.GONE);
			
			enter.setText(getString(R.string.bind_confirm));
		}
		
		return view;
	}
	
	@Override
    public void onDestroy() {
        //销毁时，移除后退监听
        app.removeBackPressListener(this);
        super.onDestroy();
    }

	/**
	 * Pops the back stack of the manager that holds the parent fragment, not of this fragment's
	 * own child manager.
	 */
	@Override
	public void onBackPress() {
		//接收后退事件，弹出父fragment的回退栈
		this.getParentFragment().getFragmentManager().popBackStack();
	}
	
	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
	
	public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
		this.eaListener = listener;
	}
}
