/*
 * Shows a caller-supplied adapter in a pull-to-refresh list and marks one row as checked. The
 * checked row's index comes from the "checked" argument. A tap asks the parent fragment, cast to
 * StoryItemFragment, to load that item, then slides the menu closed to show the content.
 * Pull-to-refresh goes to the parent only when it implements OnRefreshListener2; this class's own
 * empty onRefresh is never registered.
 */
package com.rensavan.joke.content;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.rensavan.joke.R;

public class RightListFragment extends Fragment implements PullToRefreshBase.OnRefreshListener<ListView>,
		AdapterView.OnItemClickListener {
	
	private ArrayAdapter<?> adapter;
	
	private Fragment parent;
	
	/**
	 * Adapter and parent are set on fields, and only the checked index goes into the arguments, so
	 * this method is the only route that sets all three.
	 */
	public static RightListFragment newInstance(ArrayAdapter<?> adapter,Fragment parent,int checked){
		RightListFragment rlf = new RightListFragment();
		rlf.setAdapter(adapter);
		rlf.setFragmentParent(parent);
		Bundle bundle = new Bundle();
		bundle.putInt("checked", checked);
		rlf.setArguments(bundle);
		return rlf;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_image_list, container,false);
		PullToRefreshListView list = (PullToRefreshListView)view.findViewById(R.id.activity_menu_listview);
		list.setAdapter(adapter);
		list.getRefreshableView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The index is applied to the inner ListView, the same position space that onItemClick
		// receives.
		list.getRefreshableView().setItemChecked(getArguments().getInt("checked"), true);
		list.setOnItemClickListener(this); 
		list.setOnRefreshListener(parent instanceof PullToRefreshBase.OnRefreshListener2
				? (PullToRefreshBase.OnRefreshListener2<ListView>)parent : null);
		return view;
	}
	
	/**
	 * Position 0 (the header) and position 1 both load item 0; position 3 loads item 2.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position counts the list's header row, as in ContentFragment
		((StoryItemFragment)this.parent).loadItem(Math.max(position, 1) - 1);
		// The SlidingMenu is looked up in the activity by id; showContent hides the menu so the
		// loaded item is visible.
		SlidingMenu holder = (SlidingMenu) getActivity().findViewById(R.id.slidingmenumain);
		holder.showContent();
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void setAdapter(ArrayAdapter<?> adapter){
		this.adapter = adapter;
	}
	
	// 设置父Fragment，点击列表项时通过它加载内容
	public void setFragmentParent(Fragment parent){
		this.parent = parent;
	}

}
