/*
 * Exercises BitmapHelper under Robolectric's native graphics, so sizes and pixel alpha are real
 * values. Resizing from a Bitmap or a file Uri brings the longer side down to the limit, keeps the
 * ratio and leaves smaller pictures as they are. Fading sets the alpha of every border pixel to
 * zero and leaves the centre untouched. A file that holds no picture gives null. setUp builds one
 * Activity per test as the context, and solid makes opaque red source bitmaps.
 */
package com.brinetec.key733dce53.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Issue 8, job 2: pictures are resized to fit the size asked, and get faded edges.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapHelperTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static Bitmap solid(int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The source is fully opaque, so any zero alpha in a result can only come from the fading.
		bitmap.eraseColor(Color.RED);
		return bitmap;
	}

	private static void assertSize(int w, int h, Bitmap bitmap) {
		assertEquals(w, bitmap.getWidth());
		assertEquals(h, bitmap.getHeight());
	}

	@Test
	public void resizingFitsTheLongerSideKeepsTheRatioAndNeverUpscales() throws IOException {
		// 400x200 with limit 100: the longer side 400 becomes 100, a factor of 4, so 200 becomes
		// 50.
		assertSize(100, 50, BitmapHelper.getBitmapFromInputStream(BitmapHelper.getResizedBitmapISFromBitmap(activity, solid(400, 200), 100)));
		// 40x20 already fits within 100, so it keeps its size.
		assertSize(40, 20, BitmapHelper.getBitmapFromInputStream(BitmapHelper.getResizedBitmapISFromBitmap(activity, solid(40, 20), 100)));

		File file = new File(activity.getCacheDir(), "tall.png");
		FileOutputStream out = new FileOutputStream(file);
		// The picture is written to the cache folder so it can be read back through a file Uri.
		// PNG is lossless and ignores the quality value.
		solid(60, 400).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// 60x400: the height is the longer side, and 400 becomes 100. The factor 4 turns 60 into
		// 15.
		assertSize(15, 100, BitmapHelper.getBitmapFromInputStream(BitmapHelper.getResizedBitmapISFromUri(activity, Uri.fromFile(file), 100)));
	}

	@Test
	public void fadingEdgesMakeTheBorderTransparentAndKeepTheCentre() {
		Bitmap faded = BitmapHelper.fadingEdgesBitmap(activity, solid(100, 60), 0, 20);

		assertSize(100, 60, faded);
		// Every pixel of the top and bottom rows must be fully transparent.
		for (int x = 0; x < 100; x++) {
			assertEquals(0, Color.alpha(faded.getPixel(x, 0)));
			assertEquals(0, Color.alpha(faded.getPixel(x, 59)));
		}
		for (int y = 0; y < 60; y++) {
			assertEquals(0, Color.alpha(faded.getPixel(0, y)));
			assertEquals(0, Color.alpha(faded.getPixel(99, y)));
		}
		// The centre pixel must come out exactly as the source red, alpha included.
		assertEquals(Color.RED, faded.getPixel(50, 30));
	}

	@Test
	public void unreadablePictureGivesNull() throws IOException {
		File file = new File(activity.getCacheDir(), "notapicture.png");
		FileOutputStream out = new FileOutputStream(file);
		out.write("not a picture".getBytes());
		out.close();

		// Bytes that decode to no picture give null instead of an exception.
		assertNull(BitmapHelper.getResizedBitmapISFromUri(activity, Uri.fromFile(file), 100));
	}
}
