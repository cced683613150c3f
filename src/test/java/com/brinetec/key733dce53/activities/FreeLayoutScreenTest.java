/*
 * Checks free layout screens opened through PushNewsActivity: the texts and controls of home,
 * where the ad banner goes, the audio and video controls, and a state whose main control has been
 * removed. show() pumps after opening, so work the screen posts has run before a test inspects it.
 * The audio test serves a temporary copy of stubs/server/data, so it can delete and rewrite the
 * playlist while the server runs.
 */
package com.brinetec.key733dce53.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.controls.MMDAdView;
import com.brinetec.key733dce53.controls.MMDCustomGallery;
import com.brinetec.key733dce53.controls.MMDLinearLayout;
import com.brinetec.key733dce53.host.AppHost;
import com.brinetec.key733dce53.model.AdsMng;
import com.brinetec.key733dce53.model.Configuration;
import com.brinetec.key733dce53.model.FormManager;
import com.brinetec.key733dce53.model.PlaylistReader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Free layout screens of the sample configuration: the home screen with one control of each kind,
 * and its ad banner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class FreeLayoutScreenTest {
	/**
	 * TemporaryFolder gives each test a fresh folder and deletes it after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AppHost host = new AppHost();

	@After
	public void close() {
		host.close();
	}

	private Activity show(String stateId) {
		Activity screen = host.open(new Intent(host.app, PushNewsActivity.class).putExtra("stateid", stateId), null, -1);
		host.pump();
		return screen;
	}

	@Test
	public void homeShowsHeaderControlsAndDock() {
		// The stored login is written before the screen opens. commit() writes synchronously, so
		// the input can read the value when it is created.
		host.app.getSharedPreferences("MMDPrefs" + "key733dce53", Context.MODE_PRIVATE).edit().putString("login_username", "alice").commit();
		View root = show("home").getWindow().getDecorView();
		List<String> texts = AppHost.texts(root);

		assertEquals("Home", texts.get(0));
		assertTrue(texts.contains("Sample App"));
		// The text input with the id "username" is prefilled from the stored login information.
		assertTrue(texts.contains("alice"));
		assertTrue(texts.contains("Small"));
		// The expected date is built with the app's own formatting of today's date.
		String today = FormManager.convertCalendarToDateString(host.app, Calendar.getInstance());
		// The date control shows spaces around its separators, so a space is added on each side of
		// every "/", "-" and "." of the string. "\\." escapes the dot for the regex.
		assertTrue(texts.contains(today.replaceAll("/", " / ").replaceAll("-", " - ").replaceAll("\\.", " . ")));
		assertTrue(texts.contains("Home") && texts.contains("Catalog") && texts.contains("More"));

		// The gallery's arrows step through its pictures, stopping at the ends.
		MMDCustomGallery gallery = (MMDCustomGallery) root.findViewById(R.id.gallery);
		View first = gallery.getChildAt(0);
		// Tapping left at the first picture leaves the same child first.
		root.findViewById(R.id.left).performClick();
		assertEquals(first, gallery.getChildAt(0));
		root.findViewById(R.id.right).performClick();
		// assertNotSame compares identity, so a different child view is now first.
		assertNotSame(first, gallery.getChildAt(0));
	}

	@Test
	public void bannerGoesBetweenMainAreaAndFooterOnStatesWithAds() {
		// Banner ads are turned on before any screen opens.
		AdsMng.setShowBannerAds(host.app, true);

		// The first child of the content view is the layout's root. The test expects the middle
		// bar at index 1, the banner at index 2 and the bottom bar at index 3.
		ViewGroup home = (ViewGroup) ((ViewGroup) show("home").findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(R.id.middlebar, home.getChildAt(1).getId());
		assertTrue(home.getChildAt(2) instanceof MMDAdView);
		assertEquals(R.id.bottombar, home.getChildAt(3).getId());

		// "more" has no showads.
		ViewGroup more = (ViewGroup) ((ViewGroup) show("more").findViewById(android.R.id.content)).getChildAt(0);
		assertFalse(more.getChildAt(2) instanceof MMDAdView);
	}

	/** The play button of the audio control of that screen. */
	private static View audioPlay(View view) {
		// The id alone is not enough, because the video control's bar also has a buttonplaypause.
		// The parent must be an MMDLinearLayout as well.
		if (view.getId() == R.id.buttonplaypause && view.getParent() instanceof MMDLinearLayout) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = audioPlay(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps play on home's audio control (radio.m3u of the server stand-in) and gives its elapsed time after a while. */
	private String play(View play) {
		play.performClick();
		// 2500 ms of run time gives playback a chance to move the elapsed time off "0:00".
		host.run(2500);
		// positiontext is looked up in the same parent as the button.
		return ((TextView) ((View) play.getParent()).findViewById(R.id.positiontext)).getText().toString();
	}

	@Test
	public void audioPlaysThePlaylistStreamFallingBackOnceAfterAnError() throws Exception {
		// Playlists give their first stream, https and ASX references in capitals too.
		assertEquals("https://x/a.mp3", PlaylistReader.parse("#EXTM3U\nhttps://x/a.mp3\n"));
		assertEquals("http://x/b.mp3", PlaylistReader.parse("<ASX><ENTRY><REF HREF=\"http://x/b.mp3\"/></ENTRY></ASX>"));

		File data = tmp.newFolder();
		DataSourceScreenTest.copy(new File("stubs/server/data"), data);
		Path radio = data.toPath().resolve("files/radio.m3u");
		// The bytes are kept so the playlist can be written back later.
		byte[] playlist = Files.readAllBytes(radio);
		Files.delete(radio);
		host.startServer(8765, data);

		// Without the playlist nothing plays; once it is there, a new tap plays its stream.
		View play = audioPlay(show("home").getWindow().getDecorView());
		// Still "0:00" after 2500 ms, since the playlist is missing.
		assertEquals("0:00", play(play));
		Files.write(radio, playlist);
		// Same screen, tapped again once the file is restored.
		assertNotEquals("0:00", play(play));

		// A playlist stream that can't be read falls back to the playlist's own address.
		host.back();
		// Replacing jingle.wav with gone.wav points the playlist at a file the server doesn't
		// have.
		Files.write(radio, new String(playlist).replace("jingle.wav", "gone.wav").getBytes());
		assertNotEquals("0:00", play(audioPlay(show("home").getWindow().getDecorView())));
	}

	@Test
	public void videoThatCantBeReadShowsTheMessageAndPlaysAgainOnATap() {
		VideoView video = (VideoView) show("home").findViewById(R.id.video);
		View bar = (View) video.getParent();
		ImageView play = (ImageView) bar.findViewById(R.id.buttonplaypause);
		play.performClick();
		// Fires the error listener with MEDIA_ERROR_IO as the extra, as a read failure would.
		shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		assertEquals(View.VISIBLE, bar.findViewById(R.id.statustext).getVisibility());
		// After the error the button shows the play icon again.
		assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());

		play.performClick();
		// A second tap shows the loading view and the pause icon.
		assertEquals(View.VISIBLE, bar.findViewById(R.id.loading).getVisibility());
		assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void stateWithoutControlsOpensEmptyAndCloses() {
		show("home");
		((Configuration.FreeLayoutState) host.app.getConfiguration().getStateFromId("more")).mainControl = null;
		show("more");
		// Drives the last screen through pause, save, stop and destroy. The test passes as long as
		// none of these throws.
		host.stack.get(host.stack.size() - 1).controller.pause().saveInstanceState(new Bundle()).stop().destroy();
	}
}
