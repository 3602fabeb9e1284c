/*
 * RecyclerView view holder wrapping one hero item view, with no added state.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class HeroViewHolder extends RecyclerView.ViewHolder {

	public HeroViewHolder(View itemView) {
		super(itemView);
	}

}
