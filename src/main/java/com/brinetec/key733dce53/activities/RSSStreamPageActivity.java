package com.brinetec.key733dce53.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.model.GlobalState;
import com.brinetec.key733dce53.model.RSSStream;
import com.brinetec.key733dce53.model.UIManager;
import com.brinetec.key733dce53.model.Utils;

import java.text.DateFormat;

/**
 * Shows the RSS item tapped in RSSStreamActivity (handed over through GlobalState): its title,
 * date, picture and full text, with a button that opens its link in the browser. Back returns to
 * the list.
 */
public class RSSStreamPageActivity extends Activity
{
	Receiver broadcastReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come before setContentView, or Android throws AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.rssstreampage);

		GlobalState gs = Utils.getApplication(this);
		// The item must be stored in GlobalState before this screen starts. Its title, picture,
		// link, description and content_encoded are read unchecked; picture, link and
		// content_encoded may be empty.
		final RSSStream.Item item = gs.getStreamItem();

		TextView title = (TextView) findViewById(R.id.pagetitle);
		title.setText(Html.fromHtml(item.title));

		TextView date = (TextView) findViewById(R.id.pagedate);
		if (item.date != null)
		{
			// Long date and short time, in the device's locale.
			date.setText(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(item.date));
		}
		else
		{
			date.setVisibility(View.GONE);
		}

		ImageView picture = (ImageView) findViewById(R.id.pagepicture);
		// An empty picture URL hides the image. Otherwise the loading drawable shows until the
		// download ends.
		if (item.picture.equals(""))
		{
			picture.setVisibility(View.GONE);
		}
		else
		{
			UrlImageViewHelper.setUrlDrawable(picture, item.picture, R.drawable.loading, false);
		}

		// The full text is content:encoded when the feed gives it, else the description.
		TextView text = (TextView) findViewById(R.id.pagetext);
		String html = item.content_encoded.length() > 0 ? item.content_encoded : item.description;
		text.setText(Html.fromHtml(html));
		// Makes links inside the text tappable.
		text.setMovementMethod(LinkMovementMethod.getInstance());

		Button link = (Button) findViewById(R.id.pagelink);
		// An empty link hides the button.
		if (item.link.equals(""))
		{
			link.setVisibility(View.GONE);
		}
		else
		{
			link.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.link)));
				}
			});
		}

		// Closed with the list when the application restarts.
		broadcastReceiver = new Receiver();
		// Registered here and unregistered in onDestroy. Keep the pair together: unregistering a
		// receiver that was never registered throws IllegalArgumentException.
		registerReceiver(broadcastReceiver, new IntentFilter(Utils.restartBCastMsg));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		boolean ret = super.dispatchTouchEvent(ev);
		// UIManager sees every touch after the views have handled it.
		return UIManager.handlePrimaryTouchEvent(ret, ev);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = false;

		// Back returns to the list: the page is no state of its own, so the state machine is not
		// asked.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			ret = true;
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.v("BrineTec", "RSSStreamPageActivity is being destroyed");
		unregisterReceiver(broadcastReceiver);
	}

	private class Receiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			finish();
		}
	}
}
