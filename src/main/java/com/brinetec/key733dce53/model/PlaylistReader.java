/*
 * Extracts one stream URL from playlist text by trying three line-by-line scanners in turn and
 * keeping the first non-null result. Each scanner wraps the text in a BufferedReader and returns
 * the URL from the first line that matches. It returns null for null input or when no line
 * matches, and none of them keeps state between calls.
 */
package com.brinetec.key733dce53.model;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaylistReader {
	/**
	 * Order matters: M3U is tried first, then ASX, then PLS, so text that fits several formats
	 * yields the M3U result.
	 */
	static public String parse(String playlistFileContent) {
		String url = M3UPlaylistReader.parse(playlistFileContent);
		if (url == null) {
			url = ASXPlaylistReader.parse(playlistFileContent);
			if (url == null) {
				url = PLSPlaylistReader.parse(playlistFileContent);
			}
		}
		return url;
	}

	static public class PLSPlaylistReader {
		static public String parse(String playlistFileContent) {
			String s;
			String str;
			if (playlistFileContent == null) {
				return null;
			}
			StringReader sr = new StringReader(playlistFileContent);
			BufferedReader br = new BufferedReader(sr);
			Log.d("AppBuilder", "PLSPlaylistReader is parsing...");
			try {
				while ((str = br.readLine()) != null) {
					Pattern link = Pattern.compile("File[0-9]+[ \t]*=.*");
					Matcher matcher = link.matcher(str);

					if (matcher.find()) {
						s = matcher.group(0);
						s = s.substring(s.indexOf("=") + 1);
						Log.d("AppBuilder", "PLSPlaylistReader returns " + s);
						return s;
					}
				}
			} catch (IOException e) {
			}

			Log.d("AppBuilder", "PLSPlaylistReader found nothing");
			return null;
		}
	}
	
	static public class M3UPlaylistReader {
		static public String parse(String playlistFileContent) {
			String s;
			if (playlistFileContent == null) {
				return null;
			}
			StringReader sr = new StringReader(playlistFileContent);
			BufferedReader br = new BufferedReader(sr);
			Log.d("AppBuilder", "M3UPlaylistReader is parsing...");
			try {
				while( (s = br.readLine()) != null) {
					// Only a line that itself begins with an http, https or rtsp scheme is taken,
					// and it is returned whole; comment lines and relative paths are passed over.
					if (!s.startsWith("#") && (s.startsWith("http://") || s.startsWith("https://") || s.startsWith("rtsp://"))) {
						Log.d("AppBuilder", "M3UPlaylistReader found url " + s);
						return s;
					}
				}
			} catch (IOException e) {
			}
			
			Log.d("AppBuilder", "M3UPlaylistReader found nothing");
			return null;
		}
	}
	
	static public class ASXPlaylistReader {
		static public String parse(String playlistFileContent) {
			String s;
			String str;
			if (playlistFileContent == null) {
				return null;
			}
			StringReader sr = new StringReader(playlistFileContent);
			BufferedReader br = new BufferedReader(sr);
			Log.d("AppBuilder", "ASXPlaylistReader is parsing...");
			try {
				while ((str = br.readLine()) != null) {
					Pattern link = Pattern.compile("href[ \t]*=[ \t]*\"[^\"]*\"", Pattern.CASE_INSENSITIVE);
					Matcher matcher = link.matcher(str);
	
					if (matcher.find()) {
						s = matcher.group(0);
						int startIndex = s.indexOf("\"");
						s = s.substring(startIndex+1);
						int endIndex = s.lastIndexOf("\"");
						s = s.substring(0, endIndex);
						Log.d("AppBuilder", "ASXPlaylistReader returns " + s);
						return s;
					}
				}
			} catch (IOException e) {
			}
	
			Log.d("AppBuilder", "ASXPlaylistReader found nothing");
			return null;
		}
	}
}
