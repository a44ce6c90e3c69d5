package se.solneria.allakartor;

import android.graphics.drawable.Drawable;

/**
 * One venue-map site of the list in Main: its title, the name the service and the filter use,
 * and its icon.
 */
public class Site {
	private String title;
	private String name;
	private Drawable image;

	public Site(String title, String name, Drawable image) {
		this.title = title;
		this.name = name;
		this.image = image;
	}

	public String getTitle() {
		return title;
	}

	public String getName() {
		return name;
	}

	public Drawable getImage() {
		return image;
	}
}
