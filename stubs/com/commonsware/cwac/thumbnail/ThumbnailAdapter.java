// Replacement for the outside image-cache library: wraps a list's adapter and has the cache load
// the image named by the tag of each watched ImageView of each row.
package com.commonsware.cwac.thumbnail;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.commonsware.cwac.cache.SimpleWebImageCache;

public class ThumbnailAdapter extends BaseAdapter {
	private final ListAdapter wrapped;
	private final SimpleWebImageCache<ThumbnailBus, ThumbnailMessage> cache;
	private final int[] imageIds;

	public ThumbnailAdapter(Activity host, ListAdapter wrapped, SimpleWebImageCache<ThumbnailBus, ThumbnailMessage> cache, int[] imageIds) {
		this.wrapped = wrapped;
		this.cache = cache;
		this.imageIds = imageIds;
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	public int getCount() {
		return wrapped.getCount();
	}

	public Object getItem(int position) {
		return wrapped.getItem(position);
	}

	public long getItemId(int position) {
		return wrapped.getItemId(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return wrapped.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return wrapped.isEnabled(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = wrapped.getView(position, convertView, parent);
		for (int id : imageIds) {
			View image = row.findViewById(id);
			if (image instanceof ImageView && image.getTag() instanceof String)
				cache.handleImageView((ImageView) image, (String) image.getTag());
		}
		return row;
	}
}
