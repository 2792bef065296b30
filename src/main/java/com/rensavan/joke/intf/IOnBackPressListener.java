/*
 * Handler a component registers with xxhhApp to take over back presses.
 */
package com.rensavan.joke.intf;

public interface IOnBackPressListener {
	/**
	 * 当activity backpress被触发后调用
	 */
	void onBackPress();
}
