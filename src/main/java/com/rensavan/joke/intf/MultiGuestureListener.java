/*
 * Callback pair for a left or a right gesture movement.
 */
package com.rensavan.joke.intf;

public interface MultiGuestureListener {
	void onLeftGuestureMoved();
	void onRightGuestureMoved();
}
