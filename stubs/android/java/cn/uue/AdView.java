/*
 * Stand-in for the ad service's view (an ad service is not rebuilt here): it shows nothing.
 */
package cn.uue;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
		setVisibility(GONE);
	}
}
