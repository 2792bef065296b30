/*
 * ContentAdapter feeds Joke rows to a list, building each row through ComFunc.getViewWithData with
 * the click listener passed at construction. New batches are merged into the backing list:
 * addItems appends at the end and insertItems places items starting at a given position. In both,
 * an item that indexOf already finds is refreshed in place through replaceJoke instead of being
 * added again.
 */
package com.rensavan.joke.custom;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.rensavan.joke.base.ComFunc;
import com.rensavan.joke.data.Joke;

import java.util.List;

public class ContentAdapter extends ArrayAdapter<Joke> {

	private Context context;
	private List<Joke> items;
	private View.OnClickListener listener;

	public ContentAdapter(Context context, int resource, int textViewResourceId, List<Joke> objects,
			View.OnClickListener listener) {
		super(context, resource, textViewResourceId, objects);
		this.context = context;
		this.items = objects;
		this.listener = listener;
	}

	/**
	 * Skips jokes whose id is 0. It returns the redispk of the last joke it keeps, or maxid if
	 * none is kept; this is the last value seen, not the largest.
	 */
	public int addItems(Joke[] objects, int maxid) {
		int _maxrid = maxid;
		if (objects != null) {
			for (Joke content : objects) {
				if (content.getId() != 0) {
					int k = this.items.indexOf(content);
					_maxrid = content.getRedispk();
					if (k > -1) {
						this.items.get(k).replaceJoke(content);
					} else {
						this.add(content);
					}
				}
			}
		}
		return _maxrid;
	}

	@Override
	public Joke getItem(int position) {
		return this.items.get(position);
	}

	/**
	 * Inserts new jokes in batch order from offset onward, because _offset grows after each
	 * insert. With offset 0 and three new jokes, they land at 0, 1 and 2. Existing jokes are
	 * refreshed and do not consume a slot.
	 */
	public int insertItems(Joke[] objects, int offset, int maxid) {
		int _offset = offset;
		int _maxrid = maxid;
		if (objects != null) {
			for (Joke content : objects) {
				if (content.getId() == 0) {
					continue;
				}
				int k = this.items.indexOf(content);
				_maxrid = content.getRedispk();
				if (k > -1) {
					this.items.get(k).replaceJoke(content);
				} else {
					this.insert(content, _offset++);
				}
			}
		}
		return _maxrid;
	}

	/**
	 * Always reports non-empty, so a list using this adapter never switches to its empty view.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return ComFunc.getViewWithData(context, items.get(position), convertView, parent, listener);
	}
}
