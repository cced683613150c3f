package com.brinetec.key733dce53.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.view.View.MeasureSpec;

import com.brinetec.key733dce53.controls.ct.TextCT;
import com.brinetec.key733dce53.model.Configuration;
import com.brinetec.key733dce53.model.DataSourceMng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules the free layout controls rest on: ds:// keyword replacement and control sizes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ControlRulesTest {

	@Test
	public void keywordsAreReplacedFromTheItem() {
		DataSourceMng.DataSourceItem dsi = new DataSourceMng.DataSourceItem();
		dsi.put("name", "Desk lamp");
		dsi.put("price", "25");

		assertEquals("Desk lamp: 25 EUR, ", dsi.replaceTextKeywords(null, "ds://name: ds://price EUR, ds://missing"));
		assertEquals("Desk lamp", dsi.getValueFromDSReference("ds://name"));
		// The direct lookup gives null for an unknown field, where replaceTextKeywords gives empty
		// text.
		assertNull(dsi.getValueFromDSReference("ds://missing"));

		// Another item's fields are merged in, replacing those of the same name.
		DataSourceMng.DataSourceItem other = new DataSourceMng.DataSourceItem();
		other.put("price", "30");
		// After the merge, price is 30 from the other item, and name stays because the other item
		// has no such field.
		dsi.mergeFromDSI(other);
		assertEquals("Desk lamp 30", dsi.replaceTextKeywords(null, "ds://name ds://price"));
	}

	@Test
	public void sizeIsInPercentOfTheScreenOrInDp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Configuration.FreeLayoutState.TextControl control = new Configuration.FreeLayoutState.TextControl();
		control.width = 50;
		control.height = 10;
		TextCT text = new TextCT(activity, control);
		// getView is read only after initLayout has run on the control, with both arguments null.
		text.initLayout(null, null);
		View view = text.getView();
		// An AT_MOST limit of 1000 px is wider than the 540 px screen, so the percentage alone
		// decides the size.
		int parent = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);

		// 360dp x 640dp at 1.5 px per dp: 540 x 960 px.
		view.measure(parent, parent);
		// 50 percent of 540 px gives 270, and 10 percent of 960 px gives 96.
		assertEquals(270, view.getMeasuredWidth());
		assertEquals(96, view.getMeasuredHeight());

		// The view reads the unit from the same control on each measure, so no rebuild is needed.
		// 50 dp x 1.5 gives 75 and 10 dp x 1.5 gives 15.
		control.sizeUnit = Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_DP;
		view.measure(parent, parent);
		assertEquals(75, view.getMeasuredWidth());
		assertEquals(15, view.getMeasuredHeight());

		// A percentage is capped by the parent.
		control.sizeUnit = Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT;
		// 50 percent of 540 px is 270, which is over the 200 px limit, so the width becomes 200.
		view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST), parent);
		assertEquals(200, view.getMeasuredWidth());
	}
}
