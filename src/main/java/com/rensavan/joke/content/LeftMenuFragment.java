/*
 * Shows the side menu as a single-choice list of seven entries, each drawn with a normal or a
 * focused icon depending on whether its row is checked, with the first row checked at start. A tap
 * on a row passes its position to the host, cast to FragmentContainer, through changeCurrentTab.
 * From onCreate to onDestroy the fragment is registered with the application as a resource-loaded
 * listener. When the loader hands back the bitmap for the user-name label, catchToDispose rounds
 * its corners and sets it as the label's left icon.
 */
package com.rensavan.joke.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rensavan.joke.R;
import com.rensavan.joke.base.ComFunc;
import com.rensavan.joke.base.ImageLoader;
import com.rensavan.joke.base.UiUtil;
import com.rensavan.joke.intf.IResLoadedListener;
import com.rensavan.joke.main.xxhhApp;

/*
 * 左边侧滑菜单fragment
 */
public class LeftMenuFragment extends Fragment implements IResLoadedListener {

        /**
         * Application object, fetched in onCreate; it holds the listener registry and is used for
         * dp-to-pixel conversion.
         */
        private xxhhApp app;

	/**
	 * Host passed to newInstance. It must be a FragmentContainer for row clicks to work, and it
	 * takes the name label's clicks when it is a View.OnClickListener.
	 */
	private Object parent;

	/**
	 * The host is kept in a field, not in the arguments, so the fragment must be created through
	 * this method to have one.
	 */
	public static LeftMenuFragment newInstance(Object parent) {
		LeftMenuFragment lmf = new LeftMenuFragment();
		lmf.setParent(parent);
		return lmf;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
                app = (xxhhApp) getActivity().getApplication();
                // Paired with the removal in onDestroy, so load callbacks reach this fragment for
                // its whole life, even while it has no view.
                app.addResLoadedListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
                app.removeResLoadedListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_menu, container, false);
                // The name label is only refreshed and wired up when the host can take its clicks;
                // otherwise it keeps the layout's defaults.
                if (parent instanceof View.OnClickListener) {
                    TextView tvName = (TextView) view.findViewById(R.id.activity_menu_user_name);
                    UiUtil.refreshLeftMenuForLogin(app, tvName);
                    tvName.setOnClickListener((View.OnClickListener) parent);
                }
		Context context = getActivity();
		// The order of this array fixes the positions sent to changeCurrentTab: position 0 is the
		// entry built from slide_stroll and position 6 is the one built from slide_setting.
		SampleAdapter.SampleDesc[] items = new SampleAdapter.SampleDesc[] {
				new SampleAdapter.SampleDesc(R.drawable.menu_stroll,R.drawable.menu_stroll_focus,context
						.getString(R.string.slide_stroll)),
				new SampleAdapter.SampleDesc(R.drawable.menu_thru,R.drawable.menu_thru_focus,context.getString(R.string.slide_thru)),
				new SampleAdapter.SampleDesc(R.drawable.menu_truth,R.drawable.menu_truth_focus,context.getString(R.string.slide_truth)),
				new SampleAdapter.SampleDesc(R.drawable.menu_hotest,R.drawable.menu_hotest_focus,context.getString(R.string.slide_hottest)),
				new SampleAdapter.SampleDesc(R.drawable.menu_stored,R.drawable.menu_stored_focus,context.getString(R.string.slide_stored)),
				new SampleAdapter.SampleDesc(R.drawable.menu_sent,R.drawable.menu_sent_focus,context.getString(R.string.slide_sent)),
				new SampleAdapter.SampleDesc(R.drawable.menu_setting,R.drawable.menu_setting_focus,context.getString(R.string.slide_setting)) };
		SampleAdapter adapter = new SampleAdapter(context,
				R.id.activity_menu_listitem_label, items);
		ListView lv = (ListView) view.findViewById(R.id.activity_menu_listview);
		lv.setAdapter(adapter);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Single choice lets getView read the checked position, and checking row 0 here makes the
		// first entry focused on the first draw.
		lv.setItemChecked(0, true);
		// 初始选中第一项
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				((FragmentContainer) parent).changeCurrentTab(position);
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	@Override
	public boolean catchToDispose(ImageLoader.ImageSource source) {
                boolean result = false;
		View v = source.getView();
                if(source != null && v != null){
                    Bitmap bitmap = (Bitmap)source.getTag();
                    // Only the user-name label is handled, so catchToDispose returns false for any
                    // other view.
                    switch (v.getId()) {
                        case R.id.activity_menu_user_name:
                                TextView tv = (TextView)v;
                                // 头像转换成圆角，否者不好看
                                Drawable bd = new BitmapDrawable(getResources(), ComFunc.toRoundCorner(bitmap, ComFunc.dpToPx(50, app)));
                                // setCompoundDrawables uses the bounds already set on the
                                // drawable, so the avatar is sized here to a 28dp square; its
                                // corner radius is 50dp in pixels.
                                bd.setBounds(0, 0, ComFunc.dpToPx(28, app), ComFunc.dpToPx(28, app));
                                tv.setCompoundDrawables(bd, null, null, null);
                                result = true;
                                break;
                        default:
                            break;
                    }
                }
                return result;
	}

	private static class SampleAdapter extends ArrayAdapter<SampleAdapter.SampleDesc> {
		private Context context;
		private SampleDesc[] items;

		// 辅助内部类
		public static class SampleDesc {
			public int res_focus;
			public int res;
			public String s;

			public SampleDesc(int res,int res_focus,String s) {
				this.res = res;
				this.res_focus = res_focus;
				this.s = s;
			}
		}

		private class SampleItem {
			public TextView label;
			public ImageView state;
		}

		public SampleAdapter(Context context, int resource, SampleDesc[] items) {
			super(context, resource, items);
			this.context = context;
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SampleItem holder;
			// New rows are inflated once and keep their label and indicator in the tag; recycled
			// rows read them back instead of searching again.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.activity_menu_listitem, null);
				holder = new SampleItem();
				holder.label = (TextView) convertView
						.findViewById(R.id.activity_menu_listitem_label);
				holder.state = (ImageView) convertView
						.findViewById(R.id.activity_menu_listitem_selected);
				convertView.setTag(holder);
			} else {
				holder = (SampleItem) convertView.getTag();
			}
			// The highlight follows the ListView's checked position, so parent must be a ListView.
			// With row 2 checked, row 2 gets res_focus and a visible indicator, and every other
			// row gets res and a GONE indicator.
			int iRealPos = ((ListView) parent).getCheckedItemPosition();
			SampleDesc item = items[position];
			Drawable left;
			if(iRealPos == position){
			         left = context.getResources().getDrawable(item.res_focus);
			}else{
			         left = context.getResources().getDrawable(item.res);
			}
			// Bounds at the drawable's minimum size are required, because setCompoundDrawables
			// draws with whatever bounds are already set.
			left.setBounds(0, 0, left.getMinimumWidth(), left.getMinimumHeight());
			Drawable right = null;
			holder.label.setCompoundDrawables(left, null, right, null);
			holder.label.setText(item.s);
			holder.state.setVisibility(iRealPos == position ? View.VISIBLE
					: View.GONE);
			return convertView;
		}
	}

}
