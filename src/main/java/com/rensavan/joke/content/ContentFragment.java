/*
 * Shows a pull-to-refresh list of jokes for one feed URL, or the stored jokes when the URL is
 * null, and opens a story list or a detail page when a row is tapped. onCreate builds a URL
 * template ending in a literal %d and creates the adapter; onCreateView fills it from the file
 * cache and starts requestData. requestData loads jokes on a worker thread from the API or the
 * database, writes them back to the database, and posts the result to a main-thread Handler. That
 * Handler merges the jokes into the adapter, moves the minid paging cursor and re-caches the first
 * 50 rows. The class also draws avatars and joke images when the app reports them loaded.
 */
package com.rensavan.joke.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rensavan.joke.R;
import com.rensavan.joke.api.ApiRequestUtil;
import com.rensavan.joke.base.ComFunc;
import com.rensavan.joke.base.DataBaseUtil;
import com.rensavan.joke.base.FileUtil;
import com.rensavan.joke.base.ImageLoader;
import com.rensavan.joke.custom.ContentAdapter;
import com.rensavan.joke.data.Const;
import com.rensavan.joke.data.Joke;
import com.rensavan.joke.data.JokeCategory;
import com.rensavan.joke.data.ResponseMessage;
import com.rensavan.joke.intf.IResLoadedListener;
import com.rensavan.joke.main.xxhhApp;

import java.util.ArrayList;

public class ContentFragment extends Fragment 
	implements IResLoadedListener, AdapterView.OnItemClickListener, 
	PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener {
	
	/**
	 * Tag for the Handler message that carries a finished request back to the UI thread.
	 */
	private static final int MSG_REFRESH_UI = 0x1000;
	
	private String baseUrl;
	private String url;
	/**
	 * Paging cursor. 0 means nothing has loaded yet; after that it holds the id the adapter
	 * returned for the oldest loaded page, which pull-up sends to get the next page.
	 */
	private int minid = 0;
	private int type = 0; //0为热门内容  1为发布内容
	private int hotState;
	
	private PullToRefreshListView list;
	private ContentAdapter adapter;
	
	private xxhhApp app;
	
	/**
	 * True only between onCreateView and onDestroyView, so a late Handler message does not touch
	 * views that are gone.
	 */
	private boolean isViewShown = false;

	/**
	 * Keeps url and type in the arguments Bundle so they survive when the fragment is recreated.
	 */
	public static ContentFragment newInstance(String url, int type) {
        ContentFragment cf = new ContentFragment();  

        Bundle bundle = new Bundle();  
        bundle.putString("url", url);
        bundle.putInt("type", type);
        cf.setArguments(bundle); 

        return cf;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
  		app = (xxhhApp)getActivity().getApplication();
  		// Registered for image-load callbacks here and removed in onDestroy, so the app holds this
  		// fragment only while it lives.
  		app.addResLoadedListener(this);
  		
	    Bundle bundle = getArguments();
	    baseUrl = bundle.getString("url");
	    type = bundle.getInt("type");
	    
	  //创建列表
		minid = 0;
		switch (type) {
			case 0:
				// "%%d" leaves a literal %d in url, so a baseUrl of "B" gives "B?minid=%d";
				// requestData passes the paging id along with it.
				url = String.format("%s?minid=%%d", baseUrl);
				break;
				
			case 1:
				int userId = app.getUserInfo().getuId();
				// For a user id of 7 this gives "B?user=7&minid=%d".
				url = String.format("%s?user=%d&minid=%%d", baseUrl, userId);
				break;
		
			default:
				// baseUrl is used unchanged here, so a null baseUrl leaves url null, and a null
				// url makes requestData read stored jokes from the database.
				url = baseUrl;
				break;
		}
		
		// The adapter is built once per fragment and outlives view recreation. The parent fragment
		// must implement View.OnClickListener or this cast throws.
		adapter = new ContentAdapter(getActivity(),
				R.layout.fragment_content_item, 
				0, new ArrayList<Joke>(),
				(View.OnClickListener) getParentFragment());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Cached jokes go into the adapter before the list is attached, so rows show before the
		// network reply comes in.
		readStoredData(url);
		
		View v = inflater.inflate(R.layout.fragment_content, container, false);
		
		if (url == null) {
			//如果是收藏页面加载出来时需要重置一下，不能用原先的数据
			adapter.clear();
		}
		
		list = (PullToRefreshListView) v.findViewById(R.id.fragment_content_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnRefreshListener(this);
		// setRefreshing only shows the indicator; it does not call the refresh listener
		list.setRefreshing(true);
		// An id of 0 makes the Handler insert the result at the top, not append it.
		requestData(0);
		
		isViewShown = true;
		
		//给主fragment的标题按钮加事件
		TitleFragment titleFragment = (TitleFragment) getParentFragment()
				.getFragmentManager()
				.findFragmentById(R.id.activity_root_title);
		Button middButton = (Button) titleFragment.getView()
				.findViewById(R.id.root_title_middle);
		middButton.setOnClickListener(this);
		
		return v;
	}
	
	@Override
	public void onDestroyView() {
		isViewShown = false;
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    
	    xxhhApp app = ((xxhhApp)getActivity().getApplication());
        app.removeResLoadedListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		//item点击事件
		Joke data = adapter.getItem(Math.max(position, 1) - 1);
		if (data.getType() == Const.JOKE_TYPE_TOPIC) {
			//用户选择了故事列表，则打开故事列表
			JokeCategory storyInfo = new JokeCategory(data.getZtid());
			Fragment content = StoryItemFragment.newInstance(getParentFragment(), 
					storyInfo, data.getRedispk(), data.getId());
			android.support.v4.app.FragmentManager fm = getParentFragment().getFragmentManager();
    		// The transaction is added to the back stack, so Back returns to this list.
    		fm.beginTransaction()
    				.setCustomAnimations(R.anim.x_fade_in_from_right, R.anim.x_fade_out_from_right, 
						R.anim.x_fade_in_from_left, R.anim.x_fade_out_from_left)      				
    				.replace(R.id.fragment_container, content)
    				.addToBackStack(null)
    				.commit();
		}
		else {
			DetailFragment df = DetailFragment.newInstance(getParentFragment(), data);
			TitleFragment tf = TitleFragment.newInstance(getParentFragment(), 1, 
					data.getNick());
			
			android.support.v4.app.FragmentManager fm = getParentFragment().getFragmentManager();
			// Both replacements go into one back-stack entry, so one Back restores the title and
			// the list together. Each setCustomAnimations call applies to the replace that follows
			// it.
			fm.beginTransaction()
				.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, 
						android.R.anim.fade_in, android.R.anim.fade_out)
				.replace(R.id.activity_root_title, tf)
				.setCustomAnimations(R.anim.x_fade_in_from_right, R.anim.x_fade_out_from_right, 
						R.anim.x_fade_in_from_left, R.anim.x_fade_out_from_left)
				.replace(R.id.activity_tab_detail, df)
				.addToBackStack(null)
				.commit();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.root_title_middle:
			list.setRefreshing(true);
			requestData(0);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean catchToDispose(ImageLoader.ImageSource source) {
		if (source == null || source.getView() == null) {
    		return false;
    	}
		
		View view = source.getView();
		Bitmap bitmap = (Bitmap) source.getTag();
		boolean isDispose = true;
		switch (view.getId()) {
		case R.id.fragment_content_item_icon: //用户头像加载处理
			
			// 2 为加载完成，其余状态使用默认头像
			if (source.getState() != Const.IMG_STATUS_SUCCESS) {
				bitmap = BitmapFactory.decodeResource(getResources(), 
						R.drawable.content_user_default);
			} 
			
			// The default avatar is rounded too, with a 50dp corner converted to pixels for this
			// screen.
			bitmap = ComFunc.toRoundCorner(bitmap, ComFunc.dpToPx(50, getActivity()));
			
			((ImageView)view).setImageBitmap(bitmap);
															
			break;
		case R.id.fragment_content_item_content_img: {
			//笑话图片加载处理：0 为加载中，1 为加载失败
			if (source.getState() == Const.IMG_STATUS_LOADING) {
				((ImageView)view).setImageResource(R.drawable.load_image_loading);
			}	
			else if (source.getState() == Const.IMG_STATUS_FAILED) {
				((ImageView)view).setImageResource(R.drawable.load_image_failed);
			}
			else {
				// A GIF shows its decoded bitmap centred, with the giffoot badge layered on top at
				// the bottom right.
				if (source.getType() == Const.JOKE_TYPE_GIF) {
					BitmapDrawable main = new BitmapDrawable(getActivity().getResources(), bitmap);
					main.setGravity(Gravity.CENTER);
					BitmapDrawable foot = (BitmapDrawable) getActivity().getResources().getDrawable(R.drawable.giffoot);
					foot.setGravity(Gravity.BOTTOM|Gravity.RIGHT);
					LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{main, foot});  
					((ImageView)view).setImageDrawable(layerDrawable);  	
				}			
				else {
					((ImageView)view).setImageBitmap(bitmap);
				}
			}
			break;
		}
		default:
			isDispose = false;
			break;
		}
		
		return isDispose;
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-down asks for the newest page, which the Handler inserts at the top.
		requestData(0);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-up passes the current cursor, so the reply is appended below the loaded rows.
		requestData(minid);
	}
	
	private void readStoredData(final String url) {
		if (url != null) {
			// The cache file is keyed by url, the same key restoreData writes to.
			final Joke[] jokeList = (Joke[]) FileUtil.readObjsFromFile(getActivity(), url);
			adapter.addItems(jokeList, 0);
		}
	}
	
	private void restoreData(final String url) {
		if (url != null && adapter != null) {
			// Caches at most the first 50 rows. With 120 rows loaded, rows 0 to 49 are written;
			// with no rows nothing is written.
			final int size = Math.min(50, adapter.getCount());
			if (size == 0) {
				return;
			}
			
			Joke[] arr = new Joke[size];
			for(int i = 0; i < size; i++) {
				arr[i] = adapter.getItem(i);
			}
			FileUtil.writeObjsToFile(getActivity(), arr, url, 0);
		}
	}
	
	private void requestData(int id) {
		final int lastid = id;
		// The empty view is found through the activity and hidden when each request starts.
		View noData = getActivity().findViewById(R.id.fragment_content_empty);
		if (noData != null) {
			noData.setVisibility(View.GONE);
		}
		//数据请求后处理
    	final Handler mHandler = new Handler() {
    		@Override
    		public void handleMessage(android.os.Message msg) {
    			switch (msg.what) {
    			case MSG_REFRESH_UI:
    				// a fragment that has left its activity has nothing to show or keep
    				if (getActivity() == null) {
    					break;
    				}
    				ResponseMessage result = (ResponseMessage) msg.obj;
    				
    				// The cursor is saved before the adapter changes it, so the comparison below
    				// sees the value this request started from.
    				int savedMinId = ContentFragment.this.minid;
    				int rtid = ContentFragment.this.minid;
    				// When status is 0 the adapter and cache are left as they are, but the refresh
    				// spinner is still stopped below.
    				if (result.status != 0) {
    					Joke[] jokeList = (Joke[])result.obj;   						
    					if (jokeList == null || jokeList.length == 0) {
    						Toast.makeText(getActivity(), R.string.no_data, Toast.LENGTH_SHORT).show();
    					}
    					
    					// arg1 is the id this request was sent with: 0 is a refresh, any other
    					// value is a next page.
    					if (msg.arg1 == 0) { 						
    						rtid = adapter.insertItems(jokeList, 0, savedMinId);
    					}
    					else {
    						rtid = adapter.addItems(jokeList, savedMinId);
    					}
    					
    					adapter.notifyDataSetChanged();
    					
    					restoreData(url);
    				}
    				
    				if (isViewShown) {
    					PullToRefreshListView list = (PullToRefreshListView)
        	    			getView().findViewById(R.id.fragment_content_list);
    					
    					if (list != null) {
    						list.onRefreshComplete();
    					}
    					
    					View noData = getView().findViewById(R.id.fragment_content_empty);
    					
    					// The cursor moves on the first load or when the returned id is lower.
    					// From 500, a reply of 450 sets minid to 450; a reply of 500 leaves it,
    					// and the empty view shows only if the adapter has no rows.
    					if (savedMinId == 0 || rtid < savedMinId) {
    						ContentFragment.this.minid = rtid;
    						noData.setVisibility(View.GONE); 						
    					}
    					else if (ContentFragment.this.adapter.getCount() == 0) {
    						noData.setVisibility(View.VISIBLE);
    					}   										
    				}
    				break;
    				
    			default:
    				break;
    			}
    		};
    	};

    	// The app is taken on the main thread, before the worker starts, and the thread closes
    	// over it.
    	final xxhhApp app = (xxhhApp)getActivity().getApplication();
       	//网络请求方式拉数据
    	
    	new Thread(){
    		public void run() {
    			final DataBaseUtil dbUtil = app.getDB();
    			
    			Joke[] jokeList = null;
    			ResponseMessage rspMsg = null;
    			
    			if (url == null) {
    				//收藏页面访问数据库
    				jokeList = dbUtil.queryJokeFromDB("isstore", 1);
    			}
    			else {	    			
	    			rspMsg = ApiRequestUtil.requestNormalJokeList(url, lastid);
	    			jokeList = (Joke[])rspMsg.obj;
    			}
    			
    			if (jokeList != null) {
    				// The database path gets no server reply, so a new message with status 1 marks
    				// the result as usable.
    				if (rspMsg == null) {
    					rspMsg = new ResponseMessage();
    					rspMsg.status = 1;
    				}
    				
    				rspMsg.obj = jokeList;
    				
    				// The list is read against the database, then written back to it, before being
    				// handed to the UI thread.
    				dbUtil.batchGetJokeDetailFromDB(jokeList);
	    				
    				//用户发布笑话列表的情况下更新用户头像
    				if (type == 1) {
    					Joke.batchUpdateAvatar(jokeList, app.getUserInfo().getuAvatarUrl());
    				}
	    				
    				//批量插入或更新数据库
    				dbUtil.batchReplaceJokeInDB(jokeList);
    			}
				
				// The Handler receives the message at least two seconds after the work finishes,
				// measured on the uptime clock.
				Message msg = mHandler.obtainMessage(MSG_REFRESH_UI, lastid, 0, rspMsg);
				mHandler.sendMessageAtTime(msg, SystemClock.uptimeMillis()+2*1000);
    		};
    	}.start();
    	
	}

	/**
	 * The type parameter hides the field of the same name and picks a week, day or month window;
	 * other values do nothing. Week gives "B?t=w&minid=%d". The list must already exist, so this
	 * needs onCreateView to have run.
	 */
	public void refresh(int type) {
		minid = 0;
		switch (type) {
		case Const.HOT_MENU_ITEM_WEEK:
			url = String.format("%s?t=%s&minid=%%d", baseUrl, "w");
			list.setRefreshing(true);
			adapter.clear();
			
			requestData(0);
			break;
			
		case Const.HOT_MENU_ITEM_DAY:
			url = String.format("%s?t=%s&minid=%%d", baseUrl, "d");
			list.setRefreshing(true);
			adapter.clear();
			
			requestData(0);
			break;
			
		case Const.HOT_MENU_ITEM_MONTH:
			url = String.format("%s?t=%s&minid=%%d", baseUrl, "m");
			list.setRefreshing(true);
			adapter.clear();
			
			requestData(0);
			break;
			
		default:
			break;
		}
	}
}
