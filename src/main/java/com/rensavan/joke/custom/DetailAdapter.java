/*
 * DetailAdapter shows Comment rows, each with the poster's nickname, comment text and avatar, from
 * the fragment_detail_item layout. Rows are recycled through a Holder stored as the view tag, so
 * findViewById runs only when a row is first inflated. Avatars load through the application's
 * ImageLoader, using the application config's upre value as a URL prefix. addItems appends only
 * comments not already present and tracks the highest redispk.
 */
package com.rensavan.joke.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensavan.joke.R;
import com.rensavan.joke.base.ComFunc;
import com.rensavan.joke.base.ImageLoader;
import com.rensavan.joke.data.Comment;
import com.rensavan.joke.data.UserInfo;
import com.rensavan.joke.main.xxhhApp;

import java.util.List;

/**
 * Adapter over a shared comment list; items is the same list the superclass holds, so add() and
 * items.get() see one sequence.
 */
public class DetailAdapter extends ArrayAdapter<Comment> {
	/**
	 * Caches a row's child views so a recycled row skips the view lookups.
	 */
	private class Holder
	{
		ImageView icon;
		TextView user;
		TextView time;
		TextView comment;
	}
	private Context context;
	private List<Comment> items;
	public DetailAdapter(Context context, int resource,
			List<Comment> objects) {
		super(context, resource, objects);
		this.context = context;
		this.items = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View contentItemView = convertView;
		Holder contentHoder;
		if (null == contentItemView) {
			// 尚未生成
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			contentItemView = inflater.inflate(R.layout.fragment_detail_item,
					parent, false);
			contentHoder = new Holder();
			contentHoder.icon = (ImageView) contentItemView
					.findViewById(R.id.fragment_content_item_icon);
			contentHoder.comment = (TextView) contentItemView
					.findViewById(R.id.fragment_content_detail_comment);
			contentHoder.user = (TextView) contentItemView
					.findViewById(R.id.fragment_content_item_name);
			contentHoder.time = (TextView) contentItemView
					.findViewById(R.id.fragment_content_item_verify);
			// The time view is hidden once at inflation. Its text is still set on every bind, but
			// it stays invisible.
			contentHoder.time.setVisibility(View.GONE);
			contentItemView.setTag(contentHoder);
		} else {
			contentHoder = (Holder) contentItemView.getTag();
		}
		xxhhApp app = (xxhhApp) context.getApplicationContext();
		Comment data = items.get(position);

		UserInfo ui = data.getUser();

		contentHoder.comment.setText(data.getComment());
		contentHoder.user.setText(ui.getuNick());
		contentHoder.time.setText(ComFunc.compareDateWithNow(context,
				data.getTime()));
		String url = ui.getuAvatarUrl();
		// A null, empty or literal "null" avatar path falls back to the bundled default icon.
		// Setting it explicitly also clears any avatar left over from a recycled row.
		if (null == url || url.length() <= 0 || "null".equals(url)) {
			contentHoder.icon.setImageResource(R.drawable.content_user_default);
		}else{
			// Plain concatenation: the relative path is appended directly to the configured
			// prefix.
			String icon_url = String.format("%s%s", app.mConfigInfo.upre, url);
			ImageLoader.ImageSource source = new ImageLoader.ImageSource(icon_url,
					contentHoder.icon);
			app.getImageLoader().displayImage(source);
		}
		return contentItemView;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * Returns the largest redispk among newly added comments, compared with maxid. With maxid 5
	 * and new comments with redispk 9 and 7, the result is 9. Comments that indexOf already finds
	 * are skipped and do not affect the result.
	 */
	public int addItems(Comment[] objects, int maxid) {
		int _maxrid = maxid;
		if (objects != null) {
			for (Comment content : objects) {
				int k = this.items.indexOf(content);
				if (k > -1) {
					continue;
				} else {
					_maxrid = Math.max(_maxrid, content.getRedispk());
					this.add(content);
				}
			}
		}
		return _maxrid;
	}
}
