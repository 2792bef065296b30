/*
 * Applies colour and size spans to part of a TextView's text, and updates a user-name label from
 * the app's logged-in user.
 */
package com.rensavan.joke.base;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.rensavan.joke.R;
import com.rensavan.joke.data.UserInfo;
import com.rensavan.joke.main.xxhhApp;

public class UiUtil
{

  public static void setstyle(TextView tv, int start, int end, int color, int fontSize)
  {
    SpannableStringBuilder style = new SpannableStringBuilder(tv.getText().toString());
    // Both spans cover start inclusive to end exclusive. Because the builder is rebuilt from
    // toString(), any earlier spans on the view are dropped.
    style.setSpan(new ForegroundColorSpan(color), start, end, 33);
    style.setSpan(new AbsoluteSizeSpan(fontSize), start, end, 33);
    tv.setText(style);
  }

  public static void refreshLeftMenuForLogin(xxhhApp app, TextView tvUserName)
  {
    UserInfo userInfo = app.getUserInfo();
    // When there is no user, the label is left as it is.
    if (userInfo != null)
    {
      if (userInfo.getuNick().equals(""))
      {
        tvUserName.setText(R.string.join_us);
        Drawable dLeft = app.getRootActivity().getResources().getDrawable(R.drawable.content_user_default);
        // setCompoundDrawables draws nothing unless bounds are set, so the drawable gets its
        // minimum size here.
        dLeft.setBounds(0, 0, dLeft.getMinimumWidth(), dLeft.getMinimumHeight());
        tvUserName.setCompoundDrawables(dLeft, null, null, null);
      }
      else
      {
        String sTitle = userInfo.getuNick() + app.getRootActivity().getResources().getString(R.string.user_name_xh);
        tvUserName.setText(sTitle);
        // Styles the single character three from the end of the combined title; with a
        // 10-character title, that span runs from index 7 to 8.
        int start = sTitle.length() - 3;
        int end = start + 1;
        int fontsize = 30;
        setstyle(tvUserName, start, end, Color.rgb(112, 233, 70), fontsize);
        String sImageUrl = userInfo.getuAvatarUrl();
        // The avatar loads into the label unless the URL is null or the literal text "null".
        if ((sImageUrl != null) && (!sImageUrl.equals("null")))
        {
          sImageUrl = String.format("%s", new Object[] { sImageUrl });
          ImageLoader.ImageSource is = new ImageLoader.ImageSource(sImageUrl, tvUserName);
          app.getImageLoader().displayImage(is);
        }
      }
    }
  }
}
