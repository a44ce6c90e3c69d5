/*
 * Feeds a GridView with one square image per Picture. Each cell first shows a placeholder, then
 * gets the picture's medium URL loaded on a background thread. A single DrawableManager serves all
 * cells and keeps each loaded drawable by URL, so the same picture is fetched only once.
 */
package se.solneria.allakartor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The picture grid's adapter: one image a picture, loaded from its medium URL.
 */
public class ImageAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Picture> pictures;
	/**
	 * One manager per adapter, so its URL cache lasts exactly as long as this adapter does.
	 */
	private DrawableManager drawableManager = new DrawableManager();

	public ImageAdapter(Context context, ArrayList<Picture> pictures) {
		this.context = context;
		this.pictures = pictures;
	}

	public int getCount() {
		return pictures.size();
	}

	public Object getItem(int position) {
		return pictures.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns a recycled view when the grid offers one, otherwise a new 100 by 100 cell; the item
	 * id is simply the position.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context);
			// CENTER_CROP fills the whole square and trims the longer side of pictures that are
			// not square.
			imageView.setLayoutParams(new GridView.LayoutParams(100, 100));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		// Reset on every call because a recycled convertView still shows the picture of its
		// previous position until the new fetch finishes.
		imageView.setImageResource(R.drawable.no_image_100);
		drawableManager.fetchDrawableOnThread(pictures.get(position).getMedium(), imageView);
		return imageView;
	}
}
