/*
 * Plays audio from a configured URL, or from a file in the app configuration folder, with a
 * play/pause button, a seek bar and an elapsed-time label. A tap on play runs audioStart on a
 * background thread. audioStart checks the URL's MIME type and either resolves a playlist to a
 * stream address or uses the URL as is; both paths post the MediaPlayer calls back to the UI
 * thread and prepare asynchronously. The flags preparing, prepared, playlistsChecked and
 * rawURLchecked are shared by the button handler, the start paths and the player listeners.
 * AudioError resets the player and tries whichever path has not been tried yet, while
 * AudioPrepared starts playback and a PlaybackTask that refreshes the position display. initLayout
 * must run before any tap, and release stops and frees the player.
 */
package com.brinetec.key733dce53.controls.ct;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brinetec.key733dce53.R;
import com.brinetec.key733dce53.controls.MMDLinearLayout;
import com.brinetec.key733dce53.model.Configuration;
import com.brinetec.key733dce53.model.DataSourceMng;
import com.brinetec.key733dce53.model.PlaylistReader;
import com.brinetec.key733dce53.model.Utils;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;

public class AudioCT extends ControlCT{
	MMDLinearLayout audioView;
	ProgressBar loadingView = null;
	SeekBar mediaPosition = null;
	ImageView buttonplaypause = null;
	TextView progressView = null;
	PlaybackTask task = null;	
	MediaPlayer mediaPlayer = null;
	boolean buffering = true;
	/**
	 * Set when a start is requested and cleared once the player is prepared or a start fails;
	 * while it is true, play taps are ignored.
	 */
	boolean preparing = false;
	/**
	 * Once true, the start paths call start() on the already prepared player instead of setting a
	 * data source again.
	 */
	boolean prepared = false;
	String audioURL = "";
	/**
	 * Keeps the configured address, because the playlist path overwrites audioURL with the stream
	 * it resolves; both start paths read from this field.
	 */
	String initialURL = "";
	/**
	 * Set by release so the PlaybackTask loop ends.
	 */
	boolean exiting = false;
	/**
	 * This flag and the next record which start strategy has run, so the error handler tries each
	 * at most once; neither flag is ever cleared.
	 */
	private boolean rawURLchecked = false;
	private boolean playlistsChecked = false;
	
	public AudioCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
	}
	
	@Override
	public void initLayout(ViewGroup root, Bundle savedInstanceState){
		view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ctaudio, root, false);
		audioView = (MMDLinearLayout) view;
		Configuration.FreeLayoutState.AudioControl ac = (Configuration.FreeLayoutState.AudioControl)control;
		
		audioView.setControl(this);
		
		audioView.setBackgroundColor(control.bgColor, control.bgColorTransparency);
		audioView.setBorder(control.borderColor, control.borderSize);

		mediaPosition = (SeekBar) view.findViewById(R.id.mediaposition);
		if(!ac.showProgress)
			mediaPosition.setVisibility(View.GONE);		
		progressView = (TextView) view.findViewById(R.id.positiontext);
		if(!ac.showTime)
			progressView.setVisibility(View.GONE);
		
		DataSourceMng.DataSourceItem dsi = DataSourceMng.getDataSourceItemForControl(this);
		// In URL mode, keywords in the configured URL are filled from this control's data source
		// item when it has one; in any other mode the value is a file name under the app
		// configuration folder.
		if(ac.sourceMode == Configuration.FreeLayoutState.AudioControl.AudioSourceMode.AUDIO_SOURCE_URL){
			if(dsi != null)
				audioURL = dsi.replaceTextKeywords(context, ac.url);
			else
				audioURL = ac.url;
		}
		else
			audioURL = Utils.getAppConfigurationFolder(context.getString(R.string.app_key)) + '/' + ac.url;

		initialURL = audioURL;
		
		mediaPlayer = new MediaPlayer();		
		if(mediaPlayer != null){
			mediaPlayer.setOnErrorListener(new AudioError());
			mediaPlayer.setOnCompletionListener(new AudioCompletion());			
			mediaPlayer.setOnPreparedListener(new AudioPrepared());
			
			loadingView = (ProgressBar)view.findViewById(R.id.loading);

			//Seek bar listener
			mediaPosition.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar arg0) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar arg0) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
					// Only user drags seek. setProgress calls from PlaybackTask also land here
					// with fromUser false, and without this check every position refresh would
					// seek the player.
					if (fromUser == true) {
						int totalDuration = mediaPlayer.getDuration();
						// getDuration returns -1 when no duration is known, as with live streams,
						// so there is no length to map the percentage onto.
						if(totalDuration == 0 || totalDuration == -1)
							return;
						// Maps the 0 to 100 bar position onto milliseconds, for example 240000 ms
						// at 25 gives 60000 ms; multiplying before dividing keeps precision.
						int seekPosition = totalDuration * progresValue / 100;
						mediaPlayer.seekTo(seekPosition);
					}				
				}
			});
			buttonplaypause = (ImageView)view.findViewById(R.id.buttonplaypause);
			buttonplaypause.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					togglePlayPause();
				}
			});

		}
	}
	
	@Override
	public void release(){
		// Set first, so the update loop stops before the player is released and set to null.
		exiting = true;
		if(mediaPlayer.isPlaying())
			mediaPlayer.stop();
		mediaPlayer.release();
		mediaPlayer = null;
		if(task != null)
			task.cancel(true);
	}
	
	private void togglePlayPause(){
		// Pause only when actually playing; otherwise the tap is treated as a start request.
		if(mediaPlayer != null && mediaPlayer.isPlaying()){
			Log.d("BrineTec", "Player pausing");
			mediaPlayer.pause();
			buttonplaypause.setImageResource(R.drawable.play);
		}
		else{
			System.out.println("Media player not playing");
			if(!preparing){
				Log.d("BrineTec", "Player starting 2");
				// audioStart reads the MIME type and may download a playlist, so it runs off the UI
				// thread; until the player is prepared or fails, further taps are ignored.
				if(!prepared)
					preparing = true;
				new Thread(new Runnable() {
					public void run() {
						audioStart();
					}
				}).start();
				// The icon switches at once, before the background start has prepared anything.
				buttonplaypause.setImageResource(R.drawable.pause);
			}
		}
	} 

	private void audioStart() {
		boolean started = false;
		// A null MIME type skips the playlist check and goes straight to the raw URL.
		String mime = Utils.getUrlMimeType(initialURL);
		System.out.println("Audio start");
		if(mime != null){
			Log.d("Make me Droid", "Read mime type: " + mime);
			// Substring match on the MIME type, so a type such as "audio/x-mpegurl" matches "url"
			// and "audio/x-scpls" matches "pls".
			if(mime.contains("pls")
					||
			   mime.contains("m3u")
					||
			   mime.contains("asx")
					||
			   mime.contains("url")){
				started = startFromPlaylist();
			}
		}
		// Reached when the type is not a playlist type, or when the playlist could not be
		// downloaded or parsed.
		if(!started)
			startFromRawURL();
	}
	
	private boolean startFromPlaylist() {
		// Marked before the download, so AudioError will not try the playlist again even if this
		// attempt fails.
		playlistsChecked = true;
		boolean started = false;
		System.out.println("startFromPlaylist");
		// This downloads the playlist synchronously on the calling thread, which is never the UI
		// thread. Only the player calls are posted to the UI thread.
		ByteArrayOutputStream baos = Utils.getRemoteUTF8File(this.initialURL);
		if(baos != null){
			String fileText = baos.toString();
			// The parsed stream address replaces audioURL; a null result leaves started false, and
			// audioStart falls back to the raw URL.
			this.audioURL = PlaylistReader.parse(fileText);
			if(this.audioURL != null){
				audioView.post(new Runnable() {					
					@Override
					public void run() {
						try {
							if(!prepared){
								System.out.println("startFromPlaylist prepareAsync");
								loadingView.setVisibility(View.VISIBLE);
								mediaPlayer.setDataSource(audioURL);
								preparing = true;
								mediaPlayer.prepareAsync();					
							}
							else
								mediaPlayer.start();
						} catch (Exception e) {
							e.printStackTrace();
							preparing = false;
							showMediaReadError();
						}
					}
				});
				// Reports success as soon as the player work is posted; a failure inside the
				// posted block only hides the spinner and does not change this value.
				started = true;
			}
		}
		return started;	
	}

	private boolean startFromRawURL() {
		rawURLchecked = true;
		System.out.println("startFromRawURL");
		// Restores the configured address, because an earlier playlist attempt may have replaced
		// audioURL.
		this.audioURL = this.initialURL;
		audioView.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					if(!prepared){
						System.out.println("startFromRawURL prepareAsync");
						loadingView.setVisibility(View.VISIBLE);
						mediaPlayer.setDataSource(audioURL);
						preparing = true;						
						mediaPlayer.prepareAsync();					
					}
					else{
						mediaPlayer.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
					preparing = false;
					showMediaReadError();
				}
			}
		});
		// Always true, so a raw-URL attempt counts as started, and any later prepare failure
		// arrives through AudioError instead.
		return true;
	}

    private void showMediaReadError() {
		// Only hides the loading spinner; no message is shown.
		loadingView.setVisibility(View.GONE);
    }
    
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}
	
	class PlaybackTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Looked up when the task is constructed, so the task can only be created after initLayout
		 * has set view.
		 */
		TextView progressView = (TextView) view.findViewById(R.id.positiontext);		
		@Override
		protected Void doInBackground(Void... params) {
			try{
				// Asks for a UI refresh every 200 ms until release sets exiting or cancel(true)
				// interrupts the sleep.
				while(!exiting){
					publishProgress(1);
					Thread.sleep(200);
				}
			}catch(InterruptedException ie){}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... result) {
			// Runs on the UI thread. While the player is paused or released, nothing is updated
			// and the last shown values stay.
			if(mediaPlayer != null && mediaPlayer.isPlaying()){
				int currentPosition = mediaPlayer.getCurrentPosition();
				int totalDuration = mediaPlayer.getDuration();
				DecimalFormat decim = new DecimalFormat("00");
				// Elapsed time as minutes and zero-padded seconds, for example 125000 ms gives 2
				// min and 5 s, shown as "2:05".
				int min = currentPosition / 1000 / 60;
				int sec = currentPosition / 1000 % 60;
				progressView.setText(min + ":" + decim.format(sec));
				if(totalDuration == -1 || totalDuration == 0){
					return;
				}
				// For example, 60000 ms into 240000 ms sets the bar to 25.
				mediaPosition.setProgress(currentPosition * 100 / totalDuration);
			}
		}
	}    
	private class AudioCompletion implements MediaPlayer.OnCompletionListener{
		@Override
		public void onCompletion(MediaPlayer mp) {
			buttonplaypause.setImageResource(R.drawable.play);
			loadingView.setVisibility(View.GONE);
		}
	}
	private class AudioError implements MediaPlayer.OnErrorListener{
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.v("Make me Droid", "Audio fatal error - end");
			showMediaReadError();
			// The player is in its Error state; reset takes it back to Idle, so the other strategy
			// (or a later play tap) can set its source and prepare again.
			mp.reset();
			// Clearing both flags lets a later play tap or the fallback below prepare the reset
			// player from scratch.
			preparing = false;
			prepared = false;
			// The fallback may download a playlist, so it runs off the UI thread.
			new Thread(new Runnable() {
				public void run() {
					boolean started = false;
					if(!playlistsChecked){
						Log.v("Make me Droid", "Audio error - trying playlist");
						started = startFromPlaylist();
					}
					if(!started && !rawURLchecked){
						Log.v("Make me Droid", "Audio error - trying Raw URL");
						started = startFromRawURL();
					}
					// Reached only when both strategies had already been tried before this error.
					if(!started){
						Log.v("Make me Droid", "Audio fatal error - end");
						audioView.post(new Runnable() {
							public void run() {
								showMediaReadError();
							}
						});
					}
				}
			}).start();
			// Returning true marks the error as handled, so MediaPlayer does not go on to call the
			// completion listener.
			return true;
		}
	}

	private class AudioPrepared implements MediaPlayer.OnPreparedListener{
		TextView progressView = (TextView) view.findViewById(R.id.positiontext);		
		@Override
		public void onPrepared(MediaPlayer mp) {
			System.out.println("Prepared");
			mediaPlayer = mp;
			// From here on, the start paths and play taps call start() directly instead of
			// preparing again.
			prepared = true;
			mediaPlayer.getVideoHeight();
			mediaPlayer.getVideoWidth();
			mp.setLooping(false);
			mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {							
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
						loadingView.setVisibility(View.VISIBLE);
					else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
						loadingView.setVisibility(View.GONE);
					return false;
				}
			});
			
			mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
				
				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					// Out-of-range percentages are treated as fully buffered.
					if(percent < 0 || percent > 100)
						percent = 100;
					if(percent == 100)
						loadingView.setVisibility(View.GONE);
					else
						loadingView.setVisibility(View.VISIBLE);
				}
			});
			
			loadingView.setVisibility(View.GONE);
			System.out.println("mediaPlayer.getDuration() = " + mediaPlayer.getDuration());
			// Seeking is turned off when no duration is known, because positions cannot be mapped.
			if(mediaPlayer.getDuration() == -1 || mediaPlayer.getDuration() == 0)
				mediaPosition.setEnabled(false);
			preparing = false;
			
			// Each successful prepare starts a new update task.
			task = new PlaybackTask();
			task.execute();
			
			System.out.println("Starting playback");
			mediaPlayer.start();		
		}
	}
	
}
