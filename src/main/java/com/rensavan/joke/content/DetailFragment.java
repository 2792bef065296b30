/*
 * Shows one joke as a list header with its comments under it, and a footer button that opens the
 * comment-writing screen. onCreate builds the comment URL template from the app config and the
 * joke id. onCreateView registers for Back, builds the list and starts the first request. Each
 * request runs on a worker thread and posts the reply to a UI-thread Handler, which appends
 * comments, moves the maxid cursor and updates the footer label.
 */
package com.rensavan.joke.content;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rensavan.joke.R;
import com.rensavan.joke.api.ApiRequestUtil;
import com.rensavan.joke.base.ComFunc;
import com.rensavan.joke.custom.DetailAdapter;
import com.rensavan.joke.data.Comment;
import com.rensavan.joke.data.Joke;
import com.rensavan.joke.data.ResponseMessage;
import com.rensavan.joke.intf.IOnBackPressListener;
import com.rensavan.joke.main.xxhhApp;
import com.rensavan.joke.user.CriticFragment;

import java.util.ArrayList;

public class DetailFragment extends Fragment 
	implements PullToRefreshBase.OnRefreshListener<ListView>,
	IOnBackPressListener {
	
	private static final int MSG_REFRESH = 0x1000;
	
	private Joke data;
	/**
	 * Comment-list URL with a literal %d that is filled with the paging id per request.
	 */
	private String urlFormat;
	/**
	 * Paging cursor sent with each request; 0 asks for the first page.
	 */
	private int maxid;
	
	private boolean isViewShown = false;
	
	private DetailAdapter adapter;
	
	private Button btnFirstComment;
	
	private View.OnClickListener mListener;
	
	/**
	 * The joke goes into the arguments. The click listener is set directly on the instance, and
	 * only when the parent implements View.OnClickListener.
	 */
	public static DetailFragment newInstance(Fragment parent, Joke data) {
        DetailFragment df = new DetailFragment();
        
        Bundle bundle = new Bundle();  
        bundle.putSerializable("item", data);
        df.setArguments(bundle);
        
        if (parent instanceof View.OnClickListener) {
        	df.setOnClickListener((View.OnClickListener) parent);
        }

        return df;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    data = (Joke) getArguments().getSerializable("item");

	    xxhhApp app = (xxhhApp)getActivity().getApplication();
	    
        //初始化评论列表参数
	    String speakurl = app.mConfigInfo.speakurl;
	    int contentId = data.getId();
	    // For speakurl "S" and joke id 12 this gives "S?pid=12&minid=%d".
	    urlFormat = String.format("%s?pid=%d&minid=%%d", speakurl, contentId);
	    maxid = 0;
	    
	  //创建列表
		adapter = new DetailAdapter(getActivity(),
				R.layout.fragment_detail_item, new ArrayList<Comment>());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_detail, container, false);
		// Back is taken while the view is shown, as onDestroyView gives it up
		((xxhhApp) getActivity().getApplication()).addBackPressListener(this);
		
		//初始化评论列表
		initCommentList(v);
		
		isViewShown = true;
		
		return v;
	}
	
	public void initCommentList(View v) {
		// 底部的"第一个评论"按钮
		btnFirstComment = new Button(getActivity());
		// A view added as a ListView footer needs AbsListView.LayoutParams.
		btnFirstComment.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		btnFirstComment.setText(getString(R.string.first_comment));
		btnFirstComment.setBackgroundResource(R.drawable.publish_submit_normal);
		btnFirstComment.setTextColor(getResources().getColor(R.color.btn_text));
		btnFirstComment.setTextSize(18);
		
		btnFirstComment.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				CriticFragment cf = CriticFragment.newInstance(data);
				// The comment screen replaces the full-screen container and goes on the back
				// stack, so Back returns here.
				getFragmentManager().beginTransaction()
        			.replace(R.id.fragment_container_full_screen, cf)
        			.addToBackStack(null)
        			.commit();
			}
		});
		
		//创建head
		View head = ComFunc.getViewWithData(getActivity(), data, null, null, mListener);
		
		PullToRefreshListView commentList = 
				(PullToRefreshListView) v.findViewById(R.id.fragment_detail_list);
		// Header and footer are added before setAdapter, which older ListView versions require.
		commentList.getRefreshableView().addHeaderView(head);
		commentList.getRefreshableView().addFooterView(btnFirstComment);
		commentList.setAdapter(adapter);
		commentList.setOnRefreshListener(this);
		commentList.setRefreshing(true);
		requestData(maxid);
		
	}
	
	@Override
	public void onDestroyView() {
		isViewShown = false;
		
		//系统返回按钮的事件处理监听清空
		xxhhApp app = (xxhhApp)getActivity().getApplication();
        app.removeBackPressListener(this);
        
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	}

	@Override
	// 在activity触发系统返回按钮之后，该方法被调用
	public void onBackPress() {
		// Pops the top back-stack entry, which is the one that opened this page.
		getFragmentManager().popBackStack();
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// A pull refresh sends the current cursor, so the reply is appended after the loaded
		// comments.
		requestData(maxid);
	}
	
	public void setOnClickListener(View.OnClickListener listener) {
		mListener = listener;
	}
	
	private void requestData(int _maxid) {
		final int id = _maxid;
		//数据请求后处理
    	final Handler mHandler = new Handler() {
    		@Override
    		public void handleMessage(android.os.Message msg) {
    			switch (msg.what) {
    			case MSG_REFRESH:
    				// arg1 is the id the request was sent with.
    				int minid = msg.arg1;
    				ResponseMessage result = (ResponseMessage) msg.obj;
    				Comment[] comment = (Comment[])result.obj;
    				
    				if (isViewShown) {
	    				PullToRefreshListView list = (PullToRefreshListView)
	    						getActivity().findViewById(R.id.fragment_detail_list);
	    				
	    				if (list != null) {
	    					list.onRefreshComplete();
	    				}					
	    				
	    				int rtid = adapter.addItems(comment, minid);
	    				
	    				// The cursor moves when the reply is empty (rtid 0) or when rtid is past
	    				// the requested id. A request at 30 that returns 42 sets maxid to 42; a
	    				// return of 30 shows the no-data toast.
	    				if (rtid == 0 || rtid > minid) {
	    					maxid = rtid;
	    				}
	    				else {
	    					Toast.makeText(getActivity(), R.string.no_data, Toast.LENGTH_SHORT).show();
	    				}
	    				
	    				// A return of 0 means no comments, so the footer invites the first
	    				// comment.
	    				if (rtid == 0) {
	    					btnFirstComment.setText(getString(R.string.first_comment));
	    				}
	    				else {
	    					btnFirstComment.setText(getString(R.string.publish_comment));
	    				}
    				}
    				break;
    				
    			default:
    				break;
    			}
    		};
    	};
       	//网络请求方式拉数据
    	new Thread(){
    		public void run() {
    			ResponseMessage mResult = ApiRequestUtil.requestJokeCommentList(urlFormat, id);
	           	// The message is sent at once, with no added delay.
	           	Message msg = mHandler.obtainMessage(MSG_REFRESH, id, 0, mResult);
    			msg.sendToTarget();
    		};   		
    	}.start();
	}
}
