/*
 * Builds a title bar whose three buttons all report to one click listener. The type argument
 * chooses the layout of the bar and the tag on each button, which lets the listener tell them
 * apart. After the view exists, callers can change the middle button's text or picture, or swap it
 * for a three-part day/week/month menu. leftBtnClicked and rightBtnClicked rotate that menu's
 * selection in opposite directions.
 */
package com.rensavan.joke.content;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rensavan.joke.R;
import com.rensavan.joke.data.Const;

public class TitleFragment extends Fragment {
	/**
	 * 加载title的视图
	 */
	private View view;
	/**
	 * 标题栏的监听事件
	 */
	private View.OnClickListener mListener;
	/**
	 * 今日最热点击左边按钮标记，
	 * 当hotState值为0代表点击左边月（默认点击周），
	 * 值为1代表点击左边周（默认点击日）
	 * 值为2代表点击左边日（默认点击月）
	 */
	public int hotState;
	/**
	 * 左按钮
	 */
	TextView tvLeft;
	/**
	 * 中间按钮
	 */
	TextView tvMiddle;
	/**
	 * 右按钮
	 */
	TextView tvRight;

	/**
	 * 创建title实例
	 * 
	 * @param parent
	 *            父视图的监听器
	 * @param type
	 *            0：内容选择title，3：详情，有返回箭头，不含右侧按钮
	 * @param stitle
	 *            title标题
	 */
	public static TitleFragment newInstance(Object parent, int type,
			String stitle) {
		// The listener is kept only in a field, not in the argument bundle.
		TitleFragment f = new TitleFragment();

		Bundle b = new Bundle();
		// Stored as a boxed Integer, which getInt in onCreateView still reads back as an int.
		b.putSerializable("type", type);
		b.putString("title", stitle);
		f.setArguments(b);
		if (parent instanceof View.OnClickListener) {
			f.setOnClickListener((View.OnClickListener) parent);
		}
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle b = getArguments();
		int type = b.getInt("type");
		String titleText = b.getString("title");
		view = inflater.inflate(R.layout.activity_root_title, container, false);
		ImageView leftBtn = (ImageView) view.findViewById(R.id.root_title_left);
		Button middleBtn = (Button) view.findViewById(R.id.root_title_middle);
		ImageView rightBtn = (ImageView) view
				.findViewById(R.id.root_title_right);
		// All three buttons share one listener, so the tags set below are how it tells them apart.
		leftBtn.setOnClickListener(mListener);
		middleBtn.setOnClickListener(mListener);
		rightBtn.setOnClickListener(mListener);

		switch (type) {
		case 0:
			// 主界面title
			leftBtn.setImageResource(R.drawable.title_left);
			// In the main title the left button acts as a menu button, marked by the
			// root_title_menu tag.
			leftBtn.setTag(R.id.root_title_menu);
			middleBtn.setBackgroundResource(R.drawable.root_title_title);
			middleBtn.setText("");
			break;
		case 1:
			// 照片详情title
			leftBtn.setImageResource(R.drawable.title_close);
			leftBtn.setTag(R.id.fragment_title_back);
			middleBtn.setBackgroundDrawable(null);
			middleBtn.setText(titleText);
			rightBtn.setTag(R.id.fragment_title_right);
			break;
		case 2:
			// 信息详情title
			middleBtn.setText(titleText);
			break;
		case 3:
			leftBtn.setImageResource(R.drawable.title_close);
			leftBtn.setTag(R.id.fragment_title_back);
			middleBtn.setBackgroundDrawable(null);
			middleBtn.setText(titleText);
			// 信息详情没有右按钮，隐藏
			rightBtn.setVisibility(View.INVISIBLE);
		default:
			break;
		}
		return view;
	}

	/**
	 * 修改中间按钮的text
	 * 
	 * @param res
	 *            资源id
	 */
	public void changeTitleText(int res) {
		// Valid only once onCreateView has run, since getView is null before that.
		Button middleBtn = (Button) this.getView().findViewById(
				R.id.root_title_middle);
		middleBtn.setBackgroundDrawable(null);
		middleBtn.setText(res);
	}

	/**
	 * 修改中间按钮的picture
	 * 
	 * @param res
	 *            资源id
	 */
	public void changeTitleDrawable(int res) {
		Button middleBtn = (Button) this.getView().findViewById(
				R.id.root_title_middle);
		middleBtn.setBackgroundResource(res);
		middleBtn.setText(null);
	}

	// 显示今日最热的按钮，隐藏title中间的按钮
	public void showHotMenu() {
		LinearLayout ll_middle_menu = (LinearLayout) view
				.findViewById(R.id.ll_hot_menu);
		Button middleBtn = (Button) this.getView().findViewById(
				R.id.root_title_middle);
		ll_middle_menu.setVisibility(View.VISIBLE);
		middleBtn.setVisibility(View.GONE);
		// 分别为左中右的textView控件
		tvLeft = (TextView) view.findViewById(R.id.tv_hot_left);
		tvMiddle = (TextView) view.findViewById(R.id.tv_hot_middle);
		tvRight = (TextView) view.findViewById(R.id.tv_hot_right);
		tvLeft.setOnClickListener(mListener);
		tvMiddle.setOnClickListener(mListener);
		tvRight.setOnClickListener(mListener);
		// Always resets the selection to day when the menu is shown.
		hotState = Const.HOT_MENU_ITEM_DAY;
	}

	// 隐藏今日最热的按钮，显示title中间的按钮
	public void hiddenHotMenu() {
		LinearLayout ll_middle_menu = (LinearLayout) view
				.findViewById(R.id.ll_hot_menu);
		Button middleBtn = (Button) this.getView().findViewById(
				R.id.root_title_middle);
		ll_middle_menu.setVisibility(View.GONE);
		middleBtn.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void setOnClickListener(View.OnClickListener l) {
		mListener = l;
	}

	// 左点击事件
	public void leftBtnClicked() {
		// Cycles day to week to month to day; the middle label shows the new selection, and the
		// left and right labels show what the next left or right click selects, e.g. week shows
		// month, week, day.
		if (hotState == Const.HOT_MENU_ITEM_DAY) {
			hotState = Const.HOT_MENU_ITEM_WEEK;
			tvLeft.setText("月");
			tvMiddle.setText("周");
			tvRight.setText("日");
		} else if (hotState == Const.HOT_MENU_ITEM_WEEK) {
			hotState = Const.HOT_MENU_ITEM_MONTH;
			tvLeft.setText("日");
			tvMiddle.setText("月");
			tvRight.setText("周");
		} else if (hotState == Const.HOT_MENU_ITEM_MONTH) {
			hotState = Const.HOT_MENU_ITEM_DAY;
			tvLeft.setText("周");
			tvMiddle.setText("日");
			tvRight.setText("月");
		}
	}

	// 右点击事件
	public void rightBtnClicked() {
		// Cycles the other way, day to month to week to day, with the labels set the same way as
		// in leftBtnClicked.
		if (hotState == Const.HOT_MENU_ITEM_DAY) {
			hotState = Const.HOT_MENU_ITEM_MONTH;
			tvLeft.setText("日");
			tvMiddle.setText("月");
			tvRight.setText("周");
		} else if (hotState == Const.HOT_MENU_ITEM_WEEK) {
			hotState = Const.HOT_MENU_ITEM_DAY;
			tvLeft.setText("周");
			tvMiddle.setText("日");
			tvRight.setText("月");
		} else if (hotState == Const.HOT_MENU_ITEM_MONTH) {
			hotState = Const.HOT_MENU_ITEM_WEEK;
			tvLeft.setText("月");
			tvMiddle.setText("周");
			tvRight.setText("日");
		}
	}
}
