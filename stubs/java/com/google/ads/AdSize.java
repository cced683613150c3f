/*
 * Stand-in for the old Google AdMob SDK (com.google.ads.AdSize), which no registry serves.
 */
package com.google.ads;

/**
 * Size of an ad banner, in dp.
 */
public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
