/*
 * Lists the kept accounts, one line each: name, server and level.
 */
package com.zalrilin.fytx.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Keeps the caller's list reference and reads it on each call, so the count and rows follow
 * whatever the list holds when the view asks. Item ids are simply row positions.
 */
public class SelectRoleAdapter extends BaseAdapter {
	private final Context context;
	private final List<UserInfo> list;

	public SelectRoleAdapter(Context context, List<UserInfo> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
		UserInfo info = list.get(position);
		// simple_list_item_1 is a single TextView, which makes the cast hold. A user named Hero on
		// server 3 at level 12 shows as "Hero  3  Lv.12", and a null field prints "null".
		view.setText(info.getUserName() + "  " + info.getServerId() + "  Lv." + info.getLevel());
		return view;
	}
}
