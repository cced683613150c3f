/*
 * Shows a video control with an overlay bar that holds a play/pause button, a seek bar, position
 * text and an optional full-screen button. Nothing loads until the first play tap sets the path
 * and starts the view. The prepared listener then stores the MediaPlayer, wires up buffering
 * feedback and starts a background task that refreshes the position and seek bar every 200 ms. A
 * duration of -1 or 0 counts as unknown, which disables seeking and makes play/pause stop instead
 * of pause. release sets the exiting flag that ends that task.
 */
package com.brinetec.key733dce53.controls.ct;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.controls.MMDRelativeLayout;
import com.brinetec.key733dce53.controls.MMDVideoView;
import com.brinetec.key733dce53.model.Configuration;
import com.brinetec.key733dce53.model.DataSourceMng;

import java.text.DecimalFormat;

/**
 * Video control.
 */
public class VideoCT extends ControlCT {
	
	/** Main view - video control.*/
	MMDVideoView videoView = null;
	
	/** Loading indicator.*/
	ProgressBar loadingView = null;
	
	/** Status text.*/
	TextView statusView = null;
	
	/** Control bar.*/
	LinearLayout controlBar = null;
	
	/** Progress indicator.*/
	SeekBar mediaPosition = null;
	
	/** Play/pause button.*/
	ImageView buttonplaypause = null;
	
	/** Full screen button.*/
	ImageView buttonfull = null;
	
	/** Progress indication task.*/
	PlaybackTask task = null;
	
	/** Media player instance.*/
	MediaPlayer mediaPlayer = null;
	
	/** Video readable URL.*/
	String videoURL = "";
	
	/** Exiting indicator. */
	boolean exiting = false;
	
	/** Buffering state. */
	boolean buffering = true;
	
	/** Preparing state.*/
	boolean preparing = false;
	
	/**
	 * Constructor.
	 * @param context 		application context.
	 * @param control		configuration of control.
	 */
	public VideoCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
	}

	
	/** 
	 * {@inheritDoc}
	 */
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.view = inflater.inflate(R.layout.ctvideo,
        		parent, false);

        this.videoView = (MMDVideoView)this.view.findViewById(R.id.video);

        Configuration.FreeLayoutState.VideoControl vc = (Configuration.FreeLayoutState.VideoControl)this.control;
        
		// Listeners are attached before any path is set, so they are already in place when the
		// first play tap triggers preparing.
		this.videoView.setOnErrorListener(new VideoViewError());
		this.videoView.setOnCompletionListener(new VideoViewCompletion());
		this.videoView.setOnPreparedListener(new VideoViewPrepared());
		
		((MMDRelativeLayout)this.view).setControl(this);
		this.videoView.setControl(this);
		
		DataSourceMng.DataSourceItem dsi = DataSourceMng.getDataSourceItemForControl(this);
		String modifiedText;

		// Keywords are replaced only in URL source mode. Other modes use the configured url as it
		// is.
		if (vc.sourceMode==Configuration.FreeLayoutState.VideoControl.VideoSourceMode.VIDEO_SOURCE_URL) {
			if (dsi!=null)
				modifiedText = dsi.replaceTextKeywords(this.context, vc.url);
			else
				modifiedText = vc.url;
			
			this.videoURL = modifiedText;
		} else 
			this.videoURL = vc.url;
		
        // Tapping anywhere on the control fades the control bar in or out.
        this.view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleControlBar();
			}
		});
        
        this.controlBar = (LinearLayout)this.view.findViewById(R.id.controlbar);
        // The empty listener makes the bar consume its own taps, so they do not reach the root
        // view and toggle the bar.
        this.controlBar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
        
        this.statusView = (TextView)this.view.findViewById(R.id.statustext);
        
        this.loadingView = (ProgressBar)this.view.findViewById(R.id.loading); 
        
        this.mediaPosition = (SeekBar)this.view.findViewById(R.id.mediaposition);
        this.mediaPosition.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar arg0) {
			}
			
			public void onStartTrackingTouch(SeekBar arg0) {
			}
			
			// Only user drags cause a seek, because updates from the progress task arrive with
			// fromUser false. The bar works in percent, so 50 on a 120000 ms video seeks to 60000
			// ms. Durations of 0 or -1 are ignored.
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (fromUser) {
					int totalDuration = videoView.getDuration();
					if (totalDuration!=0 && totalDuration!=-1)
						videoView.seekTo(progress*totalDuration/100);
				}
			}
		});
        
        this.buttonplaypause = (ImageView)this.view.findViewById(R.id.buttonplaypause);
        this.buttonplaypause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				togglePlayPause();
			}
		});
        
        this.buttonfull = (ImageView)this.view.findViewById(R.id.fullscreen);
        
        // Without a YouTube id the full-screen button is removed from the layout. With one, a tap
        // opens the video's watch page through an ACTION_VIEW intent.
        if (!vc.youtubeID.equals("")) {
	        this.buttonfull.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v="+vc.youtubeID)));	
				}
			});
        } else {
        	this.buttonfull.setVisibility(View.GONE);
        }
	}
	
	@Override
	public void release() {
		// Set first so that the progress task's loop ends on its next check.
		this.exiting = true;
		
		if (this.videoView.isPlaying())
			this.videoView.stopPlayback();
		
		// cancel(true) interrupts the task's sleep. The InterruptedException is caught and the
		// task returns.
		if (this.task!=null)
			this.task.cancel(true);
	}
	
	/** Toggles control bar visibility.*/
	private void toggleControlBar() {
		// Fades over 500 ms. INVISIBLE keeps the bar's space in the layout, so the video does not
		// shift.
		if (this.controlBar.getVisibility()==View.VISIBLE) {
			Animation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(500);
			this.controlBar.setAnimation(animation);
			this.controlBar.setVisibility(View.INVISIBLE);
		} else {
			Animation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(500);
			this.controlBar.setAnimation(animation);
			this.controlBar.setVisibility(View.VISIBLE);
		}
	}
	
	/** Toggles playing and pause.*/
	private void togglePlayPause() {
		this.statusView.setVisibility(View.INVISIBLE);
		// mediaPlayer stays null until the first prepare finishes, so before then a tap always
		// takes the start branch.
		if (this.mediaPlayer!=null && this.videoView.isPlaying()) {
			// With a duration of -1 or 0 the player is stopped rather than paused. The next tap
			// then takes the preparing path, which sets the path and starts again.
			if (this.videoView.getDuration()==-1 || this.videoView.getDuration()==0) {
				Log.d("BrineTec", "Player stopping");
				this.mediaPlayer.stop(); 
			}
			else {
				Log.d("BrineTec", "Player pausing");
				this.mediaPlayer.pause();
			}
			this.buttonplaypause.setImageResource(R.drawable.play);
		} else {
			// A known duration means a prepare has finished, so playback resumes on the stored
			// player.
			if (this.videoView.getDuration()!=-1 && this.videoView.getDuration()!=0) {
				Log.d("BrineTec", "Player starting 1");
				if (this.mediaPlayer!=null)
					this.mediaPlayer.start();
				this.buttonplaypause.setImageResource(R.drawable.pause);
			} else if (!this.preparing) {
				Log.d("BrineTec", "Player starting 2");
				this.loadingView.setVisibility(View.VISIBLE);
				
				try {
					this.preparing = true;
					this.videoView.setVideoPath(this.videoURL);
					this.videoView.start();
					this.buttonplaypause.setImageResource(R.drawable.pause);
				} catch (Exception e) {
				}
			}
		}
	}
	
	/** {@inheritDoc} */
	public void onSaveInstanceState(Bundle savedInstanceState) {
	}
	
	/** {@inheritDoc} */
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}


	/**
	 * Playback and progress indication task.
	 */
	class PlaybackTask extends AsyncTask<Void, Integer, Void> {

		/** Current time text.*/
		TextView progressView = (TextView)view.findViewById(R.id.positiontext);
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// exiting is set by release. Each pass publishes one update, which AsyncTask
				// delivers on the UI thread through onProgressUpdate.
				while(!exiting) {
					publishProgress(1);
					Thread.sleep(200);
				}
			} catch (InterruptedException e) {
			}
			return null;
		}

		/** {@inheritDoc} */
		protected void onProgressUpdate(Integer... result) {
			
			int currentPosition = videoView.getCurrentPosition();
			int totalDuration = videoView.getDuration();
			
			DecimalFormat decim = new DecimalFormat("00");
			// Example: a position of 125000 ms is 125 s, giving min 2 and sec 5, shown as 2:05.
			int min = (currentPosition/1000) / 60;
			int sec = (currentPosition/1000) % 60;
			
			this.progressView.setText(min+":"+decim.format(sec));
			
			// The seek bar is in percent, so 30000 ms of 120000 ms gives 25.
			if (totalDuration!=-1 && totalDuration!=0)
				mediaPosition.setProgress(currentPosition*100/totalDuration);
				
		}
		
	}
	
	/** On completed playing listener.*/
	private class VideoViewCompletion implements MediaPlayer.OnCompletionListener
	{
		public void onCompletion(MediaPlayer mp) {
			// Resets the icon to match the stopped state at the end of the video.
			buttonplaypause.setImageResource(R.drawable.play);
		}
	}
	
	/** Error listener.*/
	private class VideoViewError implements MediaPlayer.OnErrorListener
	{
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.v("Make me Droid", "Video fatal error - end");
			showMediaReadError();
			// A later tap on play sets the path and prepares again.
			preparing = false;
			buttonplaypause.setImageResource(R.drawable.play);
			// Returning true marks the error as handled, so the completion listener is not called
			// as well.
			return true;
		}
	}
	
	/**
	 * On video prepared listener.
	 */
	private class VideoViewPrepared implements MediaPlayer.OnPreparedListener
	{
		/** Time text.*/
		TextView progressView = (TextView)view.findViewById(R.id.positiontext);
		
		public void onPrepared(MediaPlayer mp) {
			System.out.println("Prepared");
			// Stored here so that togglePlayPause can pause, stop and restart through this player.
			mediaPlayer = mp;

			mediaPlayer.getVideoHeight();
			mediaPlayer.getVideoWidth();

			mp.setLooping(false);
			
			mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			    public boolean onInfo(MediaPlayer mp, int what, int extra) {
			        // The loading indicator follows the player's buffering start and end events.
			        // Returning false reports those events as not handled.
			        switch (what) {
			        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			        	loadingView.setVisibility(View.VISIBLE);
			          break;
			        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			        	loadingView.setVisibility(View.INVISIBLE);
			          break;
			        }
			        return false;
			    }
			});
			
			mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				}
			});
			
			mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
			{
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					// Values outside 0..100 count as fully buffered. Example: 40 keeps the
					// indicator visible and 100 hides it.
					if (percent<0 || percent>100)
						percent = 100;

					if (percent==100) {
						loadingView.setVisibility(View.INVISIBLE);
					} else {
						loadingView.setVisibility(View.VISIBLE);
					}
				}

			});
			
			loadingView.setVisibility(View.INVISIBLE);
			
			System.out.println("videoView.getDuration() = "+videoView.getDuration());
			// An unknown duration disables seeking, which matches the duration checks in the seek
			// listener and the progress task.
			if (videoView.getDuration()==-1 || videoView.getDuration()==0)
				mediaPosition.setEnabled(false);
			
			// The prepare has finished, so the flag is cleared. A new progress task then starts
			// for this playback.
			preparing = false;
			task = new PlaybackTask();
			task.execute();
		}
	}
	
	/**
	 * Shows error message.
	 */
	private void showMediaReadError() {
		// The status text appears here, and togglePlayPause hides it again on the next tap.
		this.statusView.setVisibility(View.VISIBLE);
		this.statusView.setText(R.string.requested_stream_not_read);
		this.loadingView.setVisibility(View.INVISIBLE);
	}
	
}
