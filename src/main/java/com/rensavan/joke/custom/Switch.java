/*
 * A CompoundButton with only the XML constructor, so it toggles its checked state on click.
 */
package com.rensavan.joke.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * 开关按钮：点击切换选中状态
 */
public class Switch extends CompoundButton {

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
