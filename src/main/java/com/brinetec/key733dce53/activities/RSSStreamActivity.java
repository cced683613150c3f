/*
 * Shows an RSS feed configured for one state as a list, with optional header icons, header image
 * and background picture. The feed is fetched once, on the first window focus while the network is
 * available, behind a progress dialog. The results come back through the RSSStreamObserver
 * methods: setStreamContent fills the list, saveStreamBuffer caches the raw feed as feed.xml in a
 * per-state folder, and setStreamFetchingError falls back to that cache or shows an error view.
 * Offline, the cached copy is loaded instead. Tapping an item puts it into the global state and
 * opens RSSStreamPageActivity. A restart broadcast closes the screen.
 */
package com.brinetec.key733dce53.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.controls.MMDDock;
import com.brinetec.key733dce53.controls.MMDRelativeLayout;
import com.brinetec.key733dce53.model.AnimationMng;
import com.brinetec.key733dce53.model.Configuration;
import com.brinetec.key733dce53.model.CustomizationHelper;
import com.brinetec.key733dce53.model.GlobalState;
import com.brinetec.key733dce53.model.RSSStream;
import com.brinetec.key733dce53.model.RSSStreamService;
import com.brinetec.key733dce53.model.UIManager;
import com.brinetec.key733dce53.model.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class RSSStreamActivity extends Activity implements RSSStreamService.RSSStreamObserver
{
	protected Configuration config;
	protected Configuration.RSSStreamState state;
	GlobalState gs;
	RSSStreamService rssService;
	/**
	 * Shown when a fetch starts and cancelled and set to null by setStreamContent or
	 * setStreamFetchingError, so whichever runs later finds null and skips it.
	 */
	public ProgressDialog progressDialog;
    /**
     * Focus changes fire many times; this flag lets the fetch, or the offline error view, happen
     * at most once per activity instance.
     */
    protected boolean rssFetched = false;
    Receiver broadcastReceiver;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.rssstream);

		gs = Utils.getApplication(this);
		config = gs.getConfiguration();

		// Recover current state from state id
		String stateId = getIntent().getStringExtra("stateid");
		// The cast requires the id to name an RSSStreamState; any other state type throws
		// ClassCastException.
		state = (Configuration.RSSStreamState) config.getStateFromId(stateId);

		gs.getStateMachine().notifyNewState(this, state);

		MMDDock dock = new MMDDock(this, state);
		LinearLayout bottomBar = (LinearLayout) findViewById(R.id.bottombar);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		bottomBar.addView(dock, lp);
        // The activity is passed both as context and as observer, with the feed URL; nothing is
        // fetched until the window first gains focus.
        rssService = new RSSStreamService(this, this, state.url);

        ListView list = (ListView) findViewById(R.id.list);
        list.setOnItemClickListener(new ListView.OnItemClickListener() {
          public void onItemClick(AdapterView<?> parent, final View view,
              int position, long id)
                {
                    GlobalState gs = Utils.getApplication(RSSStreamActivity.this);

                    // The tapped item goes to the next screen through the global state; only the
                    // state id travels in the intent.
                    final RSSStream.Item item = (RSSStream.Item) parent.getItemAtPosition(position);
			        Intent intent = new Intent(RSSStreamActivity.this, RSSStreamPageActivity.class);
					// Opens the item page without the system transition animation.
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("stateid", state.id);

			        gs.setStreamItem(item);


                    startActivity(intent);
                }
        });



		CustomizationHelper.setHeaderHeight(findViewById(R.id.stateheader), config.customization.topBar.height);
		CustomizationHelper.setFooterHeight(findViewById(R.id.bottombar), config.customization.bottomBar.height);


		// An empty leftimg means no left icon is configured; the image view is then left as the
		// layout defines it.
		if (!state.leftimg.equals(""))
		{
			final ImageView leftimg 	= (ImageView) 	findViewById(R.id.leftimg);
			leftimg.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams lpimg = leftimg.getLayoutParams();
			// The icon is made square and as large as the top bar, converted from dp to pixels;
			// for example, a bar height of 48 gives a 48 dp by 48 dp icon.
			lpimg.width  = Utils.convertDpToPx(this, gs.getConfiguration().customization.topBar.height);
			lpimg.height = lpimg.width;
			leftimg.setLayoutParams(lpimg);
			Utils.setConfigIconToImage(this, state.leftimg, leftimg, false);

			// Without a click target the icon is shown but does nothing; with one, a tap browses
			// from this state to the named target.
			if (!state.leftclick.equals(""))
			{
				leftimg.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						gs.getStateMachine().browse(RSSStreamActivity.this, state.leftclick, null, null, state);
					}
				});
			}
		}

		if (!state.rightimg.equals(""))
		{
			final ImageView rightimg 	= (ImageView) 	findViewById(R.id.rightimg);
			rightimg.setVisibility(View.VISIBLE);

			ViewGroup.LayoutParams lpimg = rightimg.getLayoutParams();
			// Sized like the left icon: a square as tall as the top bar.
			lpimg.width  = Utils.convertDpToPx(this, gs.getConfiguration().customization.topBar.height);
			lpimg.height = lpimg.width;
			rightimg.setLayoutParams(lpimg);

			Utils.setConfigIconToImage(this, state.rightimg, rightimg, false);

			// A tap is handled only when a right click target is configured.
			if (!state.rightclick.equals(""))
			{
				rightimg.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						gs.getStateMachine().browse(RSSStreamActivity.this, state.rightclick, null, null, state);
					}
				});
			}
		}

		// An empty bgImg keeps the layout's own background.
		if (!state.bgImg.equals(""))
		{
			MMDRelativeLayout mainrl = (MMDRelativeLayout) findViewById(R.id.activitymainlayout);
			mainrl.setBackgroundPicture(state.bgImg);

		}


		// Unregistered in onDestroy; any broadcast with the restart action closes this screen.
		broadcastReceiver = new Receiver();
		registerReceiver(broadcastReceiver, new IntentFilter(Utils.restartBCastMsg));
        AnimationMng.activityStarting(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        boolean ret = super.dispatchTouchEvent(ev);
        return UIManager.handlePrimaryTouchEvent(ret, ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every child result is reported to the animation manager before the cascade-close check.
        AnimationMng.activityExited(this);
        switch (resultCode)
        {
            case 1:
                Log.v("Make me Droid", "Cascade close: activity " + this);
                GlobalState gs = Utils.getApplication(this);
				gs.getStateMachine().finishActivityForResult(this);
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = false;

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            GlobalState gs = Utils.getApplication(this);
            // Back is always consumed; the state machine gets this state and decides where to go.
            gs.getStateMachine().backPressed(this,state);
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
        Log.v("BrineTec", "RSSStreamActivity is being destroyed");
        unregisterReceiver(broadcastReceiver);
    }



    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

       	// The network check runs on every focus change, so the branch taken can differ between
       	// calls.
       	if (Utils.isNetworkAvailable(this))
    	{
			// The fetch starts only on the first gain of focus; later focus changes while online
			// do nothing.
			if(hasFocus && !rssFetched)
			{
				rssFetched = true;
				// An indeterminate, cancelable dialog; it is removed by setStreamContent or
				// setStreamFetchingError.
				progressDialog = ProgressDialog.show(this, "", getString(R.string.getting_data_please_wait), true, true);
				rssService.backgroundFetchStream();
			}
        }
        else
        {
        	// Offline, the local copy is loaded again on every focus change; without one the error
        	// view shows, once.
        	if (!showLocalStream() && !rssFetched)
        	{
        		rssFetched = true;
        		setStreamFetchingError();
        	}
        }

    }
	
	@Override
	public void onResume() 
	{
		super.onResume();
	}


	 /**
	  * Returns true only when feed.xml exists in this state's folder and fetchLocalStream parses
	  * it to a non-null stream, which is then shown; otherwise it returns false and leaves the
	  * screen as it is.
	  */
	 public boolean showLocalStream()
	 {
		 String rssFilePath = getLocalFeed();

         if ((new File(rssFilePath)).exists())
         {
        	 System.out.println("Reading local feed.");
             RSSStream stream = rssService.fetchLocalStream(rssFilePath);

             if (stream == null)
             {
                 System.err.println("Failed to load local stream.");

             }
             else
             {
                 setStreamContent(stream);
                 System.out.println("Local feed read.");
                 return true;
             }
        }
        return false;
    }


    @Override
    public void setStreamContent(RSSStream stream)
    {
        try
        {
        	if (progressDialog != null)
	        {
		        progressDialog.cancel();
                progressDialog = null;
	        }
        	TextView tv = (TextView) findViewById(R.id.statetitle);
		    // Without a configured header image the feed's title, read as HTML, becomes the screen
		    // title (empty when the feed has none); with one, the title is hidden and the image
		    // shown in its place.
		    if(state.headerimg.equals(""))
		    {
		    	if(stream.title != null)
		    	{
		    		tv.setText(Html.fromHtml(stream.title));
		    	}
		    	else
		    	{
		    		tv.setText("");
		    	}
		    }
		    else
		    {
		     	ImageView headerimg	= (ImageView) findViewById(R.id.headerimg);
		    	tv.setVisibility(View.GONE);
		    	headerimg.setVisibility(View.VISIBLE);
		    	Utils.setConfigIconToImage(this, state.headerimg, headerimg, false);
		    }



            // The adapter keeps the stream's own items list, so its rows follow that list by
            // position.
            RSSStreamAdapter adapter = new RSSStreamAdapter(this.getBaseContext(), R.layout.text, stream.items);

            ListView list = (ListView) findViewById(R.id.list);
            list.setAdapter(adapter);


        }
        catch (Exception e)
        {
            // Any exception while filling the screen is only printed; whatever was already set
            // stays in place.
            System.err.println(e);
        }
    }

    private class RSSStreamAdapter extends ArrayAdapter<RSSStream.Item>
    {
        private ArrayList<RSSStream.Item> items;

        public RSSStreamAdapter(Context context, int textViewResourceId, ArrayList<RSSStream.Item> items)
        {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new row is inflated for each call; convertView is not used.
            View v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.rssstreamlistitem, null);
            RSSStream.Item item = items.get(position);
            if (item != null)
            {
                TextView title = (TextView) v.findViewById(R.id.listitemtitle);

                title.setText(Html.fromHtml(item.title));


                TextView text = (TextView) v.findViewById(R.id.listitemtext);
                String noHtml = "";
                // The description is preferred and content_encoded is the fallback; the non-greedy
                // pattern strips each tag, so "<p>Hi <b>you</b></p>" becomes "Hi you", and
                // fromHtml then decodes any remaining entities.
                if (item.description != null && item.description.length() > 0)
                {
                    noHtml = item.description.replaceAll("<(.*?)>", "");
                }
                else if (item.content_encoded != null && item.content_encoded.length() > 0)
                {
                    noHtml = item.content_encoded.replaceAll("<(.*?)>", "");
                }

                text.setText(Html.fromHtml(noHtml));

                TextView month = (TextView) v.findViewById(R.id.listitemmonth);
                TextView day = (TextView) v.findViewById(R.id.listitemday);
                TextView time = (TextView) v.findViewById(R.id.listitemtime);
                if (item.date != null)
                {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(item.date);
                    // Month names come from the default locale, are cut to three characters and
                    // get a capitalised first letter when it is a letter; for example, "janvier"
                    // becomes "Jan".
                    String monthString = new DateFormatSymbols().getMonths()[cal.get(Calendar.MONTH)];
                    if (monthString.length() > 3)
                    {
                        monthString = monthString.substring(0, 3);
                    }

                    char firstLetter = monthString.charAt(0);
                    // if first char is a letter then replace
                    if (Character.isLetter(firstLetter))
                    {
                        firstLetter = Character.toUpperCase(firstLetter);
                        monthString = firstLetter + monthString.substring(1);
                    }
                    month.setText(monthString);
                    // The day of the month has no padding, while the time is a zero-padded 24-hour
                    // clock; for example, 9:05 in the evening gives "- 21:05".
                    day.setText(cal.get(Calendar.DATE) + "");
                    NumberFormat formatter = new DecimalFormat("00");
                    String hourString = formatter.format(cal.get(Calendar.HOUR_OF_DAY));
                    String minutesString = formatter.format(cal.get(Calendar.MINUTE));
                    time.setText("- " + hourString + ":" + minutesString);
                }
                else
                {
                    // Without a date, month and day are cleared; the time view keeps its layout
                    // text.
                    month.setText("");
                    day.setText("");
                }




                ImageView picture = (ImageView) v.findViewById(R.id.picture);

                // An empty picture URL hides the image view; otherwise it is loaded from the URL,
                // forced square, with the loading drawable as placeholder.
                if (item.picture.equals(""))
                {
                    picture.setVisibility(View.GONE);
                }
                else
                {
                    UrlImageViewHelper.setUrlDrawableForceSquare(picture, item.picture, R.drawable.loading, 70, true);
                }





                TextView categories = (TextView) v.findViewById(R.id.categories);
                String cs = item.categoriesString();
                // Both branches give the same text; an empty category string leaves the view
                // blank.
                if (!cs.equals(""))
                {
                    categories.setText(cs);
                }
                else
                {
                    categories.setText("");
                }
            }
            return v;
        }
    }
    
	public String getFeedFolder()
	{
		String appKey = getString(R.string.app_key);
		// The folder is root/appKey/RSS/stateId/ with a trailing separator; for a state id "news"
		// the cached feed lives at root/appKey/RSS/news/feed.xml, so each state keeps its own
		// copy.
		String path = Utils.getRootFolder() + File.separator + appKey + File.separator + "RSS" + File.separator + state.id + File.separator;	
		return path;
	}
	
	public String getLocalFeed()
	{
		return getFeedFolder() + "feed.xml";
	}

	@Override
	public void saveStreamBuffer(String rssData)
	{
		String feedFolder = getFeedFolder();
		String rssFilePath = getLocalFeed();

    	try 
    	{	    		
    		Log.v("Make me Droid", "Building folder tree " + feedFolder);
    		// The result of mkdirs is not checked; if the folder is missing, the FileOutputStream
    		// below throws FileNotFoundException, which is caught.
    		new File(feedFolder).mkdirs();
    		Log.v("Make me Droid", "Saving feed to local file");

    		FileOutputStream outputStream = new FileOutputStream(rssFilePath);
    		// getBytes uses the platform default charset. The stream is closed even if write throws.
    		try
    		{
    			outputStream.write(rssData.getBytes());
    		}
    		finally
    		{
    			outputStream.close();
    		}

		} 
    	catch (FileNotFoundException e) 
    	{
			System.err.println(e);
			e.printStackTrace();
		} 
    	catch (IOException e) 
		{
    		System.err.println(e);
		}
	}

	@Override
	public void setStreamFetchingError()
	{
		if(progressDialog != null)
    	{
    		progressDialog.cancel();
    		progressDialog = null;
    	}
		// A failed fetch falls back to the cached feed. Only when there is none is the list hidden
		// and the error view appended to the middle bar.
		if (!showLocalStream())
		{
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View errorText = inflater.inflate(R.layout.rssstreamerrorview, null);
			ListView list = (ListView) findViewById(R.id.list);
			list.setVisibility(View.GONE);
			
			LinearLayout middleBar = (LinearLayout) findViewById(R.id.middlebar);
			middleBar.addView(errorText);
		}
	}
	
	private class Receiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
        {
            // Closes through the state machine, the same call used for the cascade close.
            gs.getStateMachine().finishActivityForResult(RSSStreamActivity.this);
        }
	}	
	
}
