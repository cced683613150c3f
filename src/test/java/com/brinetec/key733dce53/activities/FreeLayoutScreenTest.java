package com.brinetec.key733dce53.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.controls.MMDAdView;
import com.brinetec.key733dce53.controls.MMDCustomGallery;
import com.brinetec.key733dce53.host.AppHost;
import com.brinetec.key733dce53.model.AdsMng;
import com.brinetec.key733dce53.model.FormManager;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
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
		host.app.getSharedPreferences("MMDPrefs" + "key733dce53", Context.MODE_PRIVATE).edit().putString("login_username", "alice").commit();
		View root = show("home").getWindow().getDecorView();
		List<String> texts = AppHost.texts(root);

		assertEquals("Home", texts.get(0));
		assertTrue(texts.contains("Sample App"));
		// The text input with the id "username" is prefilled from the stored login information.
		assertTrue(texts.contains("alice"));
		assertTrue(texts.contains("Small"));
		String today = FormManager.convertCalendarToDateString(host.app, Calendar.getInstance());
		assertTrue(texts.contains(today.replaceAll("/", " / ").replaceAll("-", " - ").replaceAll("\\.", " . ")));
		assertTrue(texts.contains("Home") && texts.contains("Catalog") && texts.contains("More"));

		// The gallery's arrows step through its pictures, stopping at the ends.
		MMDCustomGallery gallery = (MMDCustomGallery) root.findViewById(R.id.gallery);
		View first = gallery.getChildAt(0);
		root.findViewById(R.id.left).performClick();
		assertEquals(first, gallery.getChildAt(0));
		root.findViewById(R.id.right).performClick();
		assertNotSame(first, gallery.getChildAt(0));
	}

	@Test
	public void bannerGoesBetweenMainAreaAndFooterOnStatesWithAds() {
		AdsMng.setShowBannerAds(host.app, true);

		ViewGroup home = (ViewGroup) ((ViewGroup) show("home").findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(R.id.middlebar, home.getChildAt(1).getId());
		assertTrue(home.getChildAt(2) instanceof MMDAdView);
		assertEquals(R.id.bottombar, home.getChildAt(3).getId());

		// "more" has no showads.
		ViewGroup more = (ViewGroup) ((ViewGroup) show("more").findViewById(android.R.id.content)).getChildAt(0);
		assertFalse(more.getChildAt(2) instanceof MMDAdView);
	}
}
