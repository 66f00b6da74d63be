/*
 * Shows a list of reader channels, one row each with an icon, the channel name and a selection
 * marker. getView inflates a row or reuses a recycled one, fills it from the channel at that
 * position, and highlights only the row equal to the current channel. The highlighted row gets a
 * visible line, the selected background and white text; every other row gets gray text.
 * setCurrentChannel redraws the list at once, while setChannels does not.
 */
package com.qualeto.android.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.R;
import com.qualeto.android.activity.domain.ReaderChannel;
import com.qualeto.android.model.helper.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ChannelListAdapter extends BaseAdapter {
	
	/**
	 * Holds the three child views of a row so a recycled row skips the findViewById lookups. It is
	 * stored under the R.id.view_tag key, which leaves the plain tag free for the channel.
	 */
	private static final class ChannelItemViewHoder {
		private LinearLayout line;
		private ImageView image;
		private TextView channelName;
		
		private ChannelItemViewHoder(View view) {
			line = (LinearLayout)view.findViewById(R.id.selected_line);
			image = (ImageView)view.findViewById(R.id.image);
			channelName = (TextView)view.findViewById(R.id.name);
		}
	}
	
	private LayoutInflater factory;
	private List<ReaderChannel> channels;
	private ReaderChannel currentChannel;
	private int white;
	private int gray;
	private ImageLoader imageLoader;
	
	public ChannelListAdapter(Context context, ImageLoader thumbnailLoader) {
		imageLoader = thumbnailLoader;
		factory = LayoutInflater.from(context);
		channels = new ArrayList<ReaderChannel>();
		// Both colors are read once here rather than on every getView call.
		white = context.getResources().getColor(android.R.color.white);
		gray = context.getResources().getColor(R.color.gray);
	}

	public int getCount() {
		return channels.size();
	}

	public ReaderChannel getItem(int position) {
		return channels.get(position);
	}

	public long getItemId(int position) {
		// The id is just the position, so it changes whenever the list is replaced or reordered.
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		ChannelItemViewHoder viewHolder = null;
		if (view == null) {
			view = factory.inflate(R.layout.channel_list_item, parent, false);
			viewHolder = new ChannelItemViewHoder(view);
			view.setTag(R.id.view_tag, viewHolder);
		} else {
			viewHolder = (ChannelItemViewHoder)view.getTag(R.id.view_tag);
		}
		ReaderChannel channel = getItem(position);
		view.setTag(channel);
		// The MY_LIKES channel falls back to the like drawable, and every other channel to the
		// default channel icon.
		imageLoader.displayImage(channel.getImageUrl(), viewHolder.image, null, 
				ReaderChannel.MY_LIKES.equals(channel) ? R.drawable.like : R.drawable.default_channel_icon);
		viewHolder.channelName.setText(channel.getName());
		// When currentChannel is null, equals returns false for every row, so no row is
		// highlighted.
		if (channel.equals(currentChannel)) {
			viewHolder.line.setVisibility(View.VISIBLE);
			view.setBackgroundResource(R.drawable.channel_list_item_bg_selected);
			viewHolder.channelName.setTextColor(white);
		} else {
			viewHolder.line.setVisibility(View.INVISIBLE);
			view.setBackgroundResource(R.drawable.channel_list_item_bg);
			viewHolder.channelName.setTextColor(gray);
		}
		return view;
	}
	
	/**
	 * Keeps the given list reference and does not call notifyDataSetChanged, so the caller must
	 * notify. A null list would make getCount throw NullPointerException.
	 */
	public void setChannels(List<ReaderChannel> channels) {
		this.channels = channels;
	}
	
	public void setCurrentChannel(ReaderChannel channel) {
		currentChannel = channel;
		notifyDataSetChanged();
	}
	
	public ReaderChannel getCurrentChannel() {
		return currentChannel;
	}

}
