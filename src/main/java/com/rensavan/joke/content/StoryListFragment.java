/*
 * Shows a grid of story categories for one url, first from a local cache and then from fresh data.
 * onCreate fills the adapter from a private file named after the URL-encoded url and shows a
 * progress dialog. onCreateView starts a background request whose result mHandler handles on the
 * thread that created the fragment: it closes the dialog, merges the items into the adapter and
 * writes the first 50 back to the cache. Cell pictures go through the app's image loader, and
 * catchToDispose draws them once the fragment is registered with the app. Tapping a cell opens a
 * StoryItemFragment in the parent fragment's container.
 */
package com.rensavan.joke.content;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.rensavan.joke.R;
import com.rensavan.joke.api.RequestDataUtil;
import com.rensavan.joke.base.ComFunc;
import com.rensavan.joke.base.ImageLoader;
import com.rensavan.joke.base.SharedPrefUtil;
import com.rensavan.joke.data.Const;
import com.rensavan.joke.data.JokeCategory;
import com.rensavan.joke.data.ResponseMessage;
import com.rensavan.joke.intf.IResLoadedListener;
import com.rensavan.joke.main.xxhhApp;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class StoryListFragment extends Fragment
		implements IResLoadedListener, AdapterView.OnItemClickListener {
	/**
	 * Created in onCreate so that cached items are already in it when onCreateView attaches it to
	 * the grid.
	 */
	private StoryListAdapter adapter;
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that created
	 * the fragment; the worker thread posts here because the adapter and dialog must be touched on
	 * that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ADD_DATA:
				// The cancel is queued rather than done inline, so it runs after this message; it
				// is sent even when the array is null, so the dialog closes on an empty result
				// too.
				obtainMessage(MSG_CANCEL_PROGRESS).sendToTarget();
				ResponseMessage message = (ResponseMessage) msg.obj;
				JokeCategory[] arr = (JokeCategory[]) message.obj;
				if (arr != null) {
					adapter.addItems(arr);
					adapter.notifyDataSetChanged();
					// A null array leaves both the adapter and the cache file unchanged.
					restoreData();
				}
				break;
			case MSG_CANCEL_PROGRESS:
				if (dialog != null)
					dialog.cancel();
				break;
			}
		};
	};

	private static final int MSG_ADD_DATA = 0x1000;
	private static final int MSG_CANCEL_PROGRESS = 0x1001;
	private ProgressDialog dialog;
	private String url;
	private xxhhApp app;

	public static StoryListFragment newInstance(String url) {
		StoryListFragment f = new StoryListFragment();

		Bundle b = new Bundle();
		b.putString("url", url);
		f.setArguments(b);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = getArguments().getString("url");
		app = (xxhhApp) getActivity().getApplication();
		app.addResLoadedListener(this);
		adapter = new StoryListAdapter(getActivity(),
				R.layout.fragment_story_list, new ArrayList<JokeCategory>());

		// Load the cached list saved for this url, if any
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			String fileName = URLEncoder.encode(url, "UTF-8");
			// On first use no file exists, so the grid starts empty until the request returns.
			if (getActivity().getFileStreamPath(fileName).exists()) {
				fis = getActivity().openFileInput(fileName);
				ois = new ObjectInputStream(fis);
				JokeCategory[] arr = (JokeCategory[]) ois.readObject();
				adapter.addItems(arr);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (ois != null)
					ois.close();
				if (fis != null)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Closed by MSG_CANCEL_PROGRESS when the request finishes, or dismissed in onDestroy.
		showProgress();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_story_list, container,
				false);

		GridView gridView = (GridView) view.findViewById(R.id.story_list_grid);
		gridView.setOnItemClickListener(this);
		gridView.setAdapter(adapter);
		// A new request starts each time the view is created, and each result is merged through
		// addItems rather than replacing the list.
		new Thread() {
			public void run() {
				ResponseMessage message = new ResponseMessage();
				RequestDataUtil.requestStoryInfo(url, message);
				mHandler.obtainMessage(MSG_ADD_DATA, message).sendToTarget();
			};
		}.start();

		return view;
	}

	// Caches up to the first 50 items to a file named after the url
	private void restoreData() {
		if (adapter != null) {
			// Caps the cache at 50 entries, e.g. 73 items write 50 and 12 write 12; with 0 items
			// nothing is written and any older file stays.
			int size = Math.min(50, adapter.getCount());
			if (size != 0) {
				JokeCategory[] arr = new JokeCategory[size];
				for (int i = 0; i < size; ++i) {
					arr[i] = adapter.getItem(i);
				}

				FileOutputStream fos = null;
				ObjectOutputStream oos = null;
				try {
					// MODE_PRIVATE replaces the whole file, so the cache holds only the latest
					// snapshot.
					fos = app.openFileOutput(
							URLEncoder.encode(url, "UTF-8"), Context.MODE_PRIVATE);
					oos = new ObjectOutputStream(fos);
					oos.writeObject(arr);
					oos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (oos != null)
							oos.close();
						if (fos != null)
							fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		xxhhApp app = (xxhhApp) getActivity().getApplication();
		// Unregisters so the app no longer calls catchToDispose on a destroyed fragment.
		app.removeResLoadedListener(this);
		if (dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}

	public class StoryListAdapter extends ArrayAdapter<JokeCategory> {
		private Context context;
		/**
		 * The same list handed to ArrayAdapter, so changes made by addItems show in getCount and
		 * getItem after notifyDataSetChanged.
		 */
		private ArrayList<JokeCategory> items;

		public StoryListAdapter(Context context, int textViewResourceId,
				ArrayList<JokeCategory> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			this.items = objects;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = null;
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.fragment_story_list_item,
						null);
				tv = (TextView) convertView
						.findViewById(R.id.story_list_item_txt);
				// The TextView is kept in the tag so recycled cells skip findViewById.
				convertView.setTag(tv);
			} else {
				tv = (TextView) convertView.getTag();
			}
			JokeCategory item = items.get(position);

			String spic = item.getPicUrl();
			// The full picture url is the config prefix followed by the item's picture path.
			String url = String.format("%s%s", app.mConfigInfo.tpre, spic);
			ImageLoader.ImageSource source = new ImageLoader.ImageSource(url, tv);
			StoryListFragment.this.app.getImageLoader().displayImage(source);
			tv.setText(item.getTitle());
			return convertView;
		}

		// Updates items already in the list, appends the rest
		public void addItems(JokeCategory[] arr) {
			if (arr != null) {
				int resultLen = arr.length;
				for (int i = 0; i < resultLen; ++i) {
					JokeCategory item = arr[i];
					// indexOf matches by JokeCategory.equals; a match is updated in place and
					// keeps its position. If one array holds the same item twice, the first is
					// appended and the second then updates it.
					int index = items.indexOf(item);
					if (index > -1) {
						items.get(index).replaceJokeCategory(item);
					} else {
						items.add(item);
					}
				}
			}
		}
	}

	@Override
	public boolean catchToDispose(ImageLoader.ImageSource source) {
		boolean bHandled = true;
		View v = source.getView();
		if (source != null && v != null) {
			Bitmap bitmap = (Bitmap) source.getTag();
			// Only the grid cell TextView is handled here; any other view id returns false.
			switch (v.getId()) {
			case R.id.story_list_item_txt:
				Drawable d = null;
				if (source.getState() == Const.IMG_STATUS_LOADING) {
					d = this.getActivity().getResources().getDrawable(
							R.drawable.load_image_loading);
				} else if (source.getState() == Const.IMG_STATUS_FAILED) {
					d = this.getActivity().getResources().getDrawable(
							R.drawable.load_image_failed);
				} else {
					// Any state other than loading or failed uses the bitmap carried in the
					// source's tag.
					d = new BitmapDrawable(this.getActivity().getResources(),
							bitmap);
				}
				// setCompoundDrawables draws with the bounds already set, so the picture is sized
				// 100 by 80 dp, converted to pixels, and placed above the text.
				d.setBounds(0, 0, ComFunc.dpToPx(100, this.getActivity()),
						ComFunc.dpToPx(80, this.getActivity()));
				((TextView) v).setCompoundDrawables(null, d, null, null);
				break;

			default:
				bHandled = false;
				break;
			}
		} else {
			bHandled = false;
		}

		return bHandled;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		JokeCategory item = adapter.getItem(position);
		// Reads the position last saved for this category, or 0 if none is stored.
		int lastId = SharedPrefUtil.getInt(app, "last_zt_" + item.getId(), 0);
		StoryItemFragment fragment = StoryItemFragment.newInstance(
				getParentFragment(), item, 0, lastId);
		// The new fragment replaces the content in the parent's container; the back stack entry
		// lets Back return to this list, and the four animations cover enter, exit and the reverse
		// on pop.
		getParentFragment()
				.getFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.x_fade_in_from_right,
						R.anim.x_fade_out_from_right, R.anim.x_fade_in_from_left,
						R.anim.x_fade_out_from_left)
				.replace(R.id.fragment_container, fragment).addToBackStack(null)
				.commit();
	}

	private void showProgress() {
		// The dialog is reused, so repeated calls show the same window again.
		if (dialog == null) {
			dialog = new ProgressDialog(getActivity());
			dialog.setCancelable(true);
			dialog.setIndeterminate(true);
		}
		dialog.setMessage(getString(R.string.loading));
		dialog.show();
	}
}
