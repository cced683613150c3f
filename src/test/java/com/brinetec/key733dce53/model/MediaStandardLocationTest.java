/*
 * Checks that AudioMng, VideoMng and BitmapHelper move a captured file into the Music, Movies or
 * Pictures folder of external storage and delete the source. A captured file is named by a content
 * URI. The moved file gets a dated name and keeps the original extension. CaptureProvider,
 * registered under capture.test, answers each query with one row whose DATA column is the
 * cache-folder path named by the URI's last segment. Through it the code under test finds the file
 * behind the URI. Audio takes the URI as a string, video and pictures as a Uri. A null capture, a
 * missing file, a file URI or removed storage must each give null.
 */
package com.brinetec.key733dce53.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

/**
 * Issue 8, job 1: a captured sound, video and picture (content URIs whose file exists) are moved
 * into the standard Music, Movies and Pictures folders under a dated name.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaStandardLocationTest {

	/** The capture app's provider: a query on content://capture.test/<name> gives that file of the cache folder. */
	public static class CaptureProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Only the DATA column is offered, and the projection, selection and sort order are
			// ignored.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			// A row is returned even when no such file exists, which is how gone.jpg resolves to a
			// path with nothing behind it.
			cursor.addRow(new Object[] { new File(getContext().getCacheDir(), uri.getLastPathSegment()).getPath() });
			return cursor;
		}

		/**
		 * The remaining provider operations do nothing and return null or 0.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private Activity activity;

	@Before
	public void setUp() {
		// Storage is marked mounted before every test, and one test later switches it to removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The provider is registered before the activity is built, so capture.test URIs resolve
		// from the start.
		Robolectric.setupContentProvider(CaptureProvider.class, "capture.test");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private Uri capture(String name) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), name));
		// Three bytes are written so that the moved file's length proves the content came along.
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		return Uri.parse("content://capture.test/" + name);
	}

	private void assertMoved(String path, String folder, String kind, String sourceName) {
		// The extension is taken from the last dot, for example ".3gp" from "sound.3gp".
		String ext = sourceName.substring(sourceName.lastIndexOf('.'));
		// The returned path is relative to the external storage root and starts with a slash, the
		// folder and the kind of capture.
		assertTrue(path, path.startsWith("/" + folder + "/Sample App - " + kind + " "));
		assertTrue(path, path.endsWith(ext));
		assertTrue(path, path.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
		// The relative path is joined to the external storage root to find the real file.
		File moved = new File(Environment.getExternalStorageDirectory(), path);
		assertTrue(moved.exists());
		assertEquals(3, moved.length());
		// The source must be gone, so the operation is a move and not a copy.
		assertFalse(new File(activity.getCacheDir(), sourceName).exists());
	}

	@Test
	public void capturesAreMovedIntoTheStandardFolders() throws IOException {
		// capture() writes the source again on each call, so the second round has fresh files
		// after the first round deleted them.
		assertMoved(AudioMng.saveAudioToStandardLocation(activity, capture("sound.3gp").toString()), "Music", "record", "sound.3gp");
		assertMoved(VideoMng.saveVideoToStandardLocation(activity, capture("clip.mp4")), "Movies", "video", "clip.mp4");
		assertMoved(BitmapHelper.savePictureToStandardLocation(activity, capture("photo.jpg")), "Pictures", "picture", "photo.jpg");

		// A locale whose dates hold slashes ("2026/12/13") names the files without them.
		Locale locale = Locale.getDefault();
		// The default locale is process-wide, so it is restored in finally, even when an assertion
		// fails.
		Locale.setDefault(Locale.JAPAN);
		try {
			assertMoved(AudioMng.saveAudioToStandardLocation(activity, capture("sound.3gp").toString()), "Music", "record", "sound.3gp");
			assertMoved(VideoMng.saveVideoToStandardLocation(activity, capture("clip.mp4")), "Movies", "video", "clip.mp4");
			assertMoved(BitmapHelper.savePictureToStandardLocation(activity, capture("photo.jpg")), "Pictures", "picture", "photo.jpg");
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void cancelledOrUnusableCaptureGivesNull() {
		// A null capture stands for a cancelled recording or shot.
		assertNull(AudioMng.saveAudioToStandardLocation(activity, null));
		assertNull(VideoMng.saveVideoToStandardLocation(activity, null));
		assertNull(BitmapHelper.savePictureToStandardLocation(activity, null));

		// A capture whose file is gone can't be moved; a file URI has no row to read.
		Uri gone = Uri.parse("content://capture.test/gone.jpg"), file = Uri.fromFile(new File(activity.getCacheDir(), "photo.jpg"));
		assertNull(AudioMng.saveAudioToStandardLocation(activity, gone.toString()));
		assertNull(VideoMng.saveVideoToStandardLocation(activity, gone));
		assertNull(BitmapHelper.savePictureToStandardLocation(activity, gone));
		assertNull(VideoMng.saveVideoToStandardLocation(activity, file));
		assertNull(BitmapHelper.savePictureToStandardLocation(activity, file));
	}

	@Test
	public void missingStorageGivesNullAndLeavesTheCapture() throws IOException {
		Uri sound = capture("sound.3gp"), clip = capture("clip.mp4"), photo = capture("photo.jpg");
		// The captures are written first, then storage is removed, so each move fails with its
		// source in place.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

		assertNull(AudioMng.saveAudioToStandardLocation(activity, sound.toString()));
		assertNull(VideoMng.saveVideoToStandardLocation(activity, clip));
		assertNull(BitmapHelper.savePictureToStandardLocation(activity, photo));
		// A failed move must leave each source file where it was.
		assertTrue(new File(activity.getCacheDir(), "sound.3gp").exists());
		assertTrue(new File(activity.getCacheDir(), "clip.mp4").exists());
		assertTrue(new File(activity.getCacheDir(), "photo.jpg").exists());
	}
}
