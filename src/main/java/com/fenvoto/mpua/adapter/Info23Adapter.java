package com.fenvoto.mpua.adapter;

import android.content.Context;

import com.fenvoto.mpua.entity.Info23Entity;

import java.util.List;

import zaltafen.yt.R;

/**
 * Name/content grid with widths 2:3: Info11Adapter with the list_item_info23 row.
 */
public class Info23Adapter extends Info11Adapter {

	public Info23Adapter(Context context, List<Info23Entity> list) {
		super(context, list, R.layout.list_item_info23);
	}
}
