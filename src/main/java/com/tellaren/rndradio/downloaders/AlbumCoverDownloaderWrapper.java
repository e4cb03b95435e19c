/*
 * Fetches a song's cover art through Glide on a low-priority background thread and passes the
 * bitmap to the main activity only if that song is still the current one. downloadImage makes a
 * one-time size adjustment and starts the thread. downloadCoverAsynchMethod blocks on the Glide
 * request. It then compares the song's user-and-title key with the activity's current song before
 * calling setBitmapImage and tryToUpdateCoverImage.
 */
package com.tellaren.rndradio.downloaders;

import android.graphics.Bitmap;
import android.os.Build;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.common.utilities.CommonVariables;

public class AlbumCoverDownloaderWrapper {
	
	/**
	 * Square pixel size requested from Glide. It is static, so the one-time bump in downloadImage
	 * changes it for every instance.
	 */
	private static int IMAGE_SIZE = 300;
	private final MainActivity mainActivity;
	/**
	 * Set after the first call so the dp comparison runs once per instance.
	 */
	private boolean verified = false;
	
	public AlbumCoverDownloaderWrapper(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}
	
	public void downloadImage(SongInfo songInfo) {
		if(!verified) {
			// Keep the requested size from matching 150dp in pixels exactly
			int size = CommonVariables.dpToPx(150, mainActivity.getApplicationContext());
			if( size == IMAGE_SIZE )
				IMAGE_SIZE++;
			verified = true;
		}
		
		Thread t = new Thread(new Runnable() {
			public void run() {
				downloadCoverAsynchMethod(songInfo);
			}
		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	private void downloadCoverAsynchMethod(final SongInfo songInfo) {
		Bitmap image = null;
		String imageUrl = null;
		String key = "";

		try {
			imageUrl = songInfo.getImageUrl();
			key = songInfo.getSocialUser() + " " + songInfo.getSocialTitle();
		} catch (Exception e) {
			imageUrl = null;
		}

		if (imageUrl == null || !imageUrl.equals("")) {
			try {
				RequestOptions requestOptions = new RequestOptions()
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.skipMemoryCache(true)
						.override(IMAGE_SIZE, IMAGE_SIZE);
				
				if (Build.VERSION.SDK_INT < 26)
					requestOptions = requestOptions.format(DecodeFormat.PREFER_RGB_565);

				// submit() returns a future and get() blocks until the bitmap is decoded, which is
				// why this runs on its own thread; any failure leaves image null.
				FutureTarget<Bitmap> futureTarget = Glide.with(mainActivity.getApplicationContext()).asBitmap().load(imageUrl).apply(requestOptions).submit();

				image = futureTarget.get();
			} catch (Exception e) {
			}
		}

		try {
			SongInfo currentSongInfo = mainActivity.getCurrentSong();

			String key2 = currentSongInfo.getSocialUser() + " " + currentSongInfo.getSocialTitle();
		
			// Example: if playback moves from song A to song B while A's cover loads, the keys
			// differ and A's bitmap is dropped.
			if(key.equals(key2)) {
				songInfo.setBitmapImage(image);
				mainActivity.tryToUpdateCoverImage(songInfo);
			}
		} catch (Exception e) {
		}
	}
	
}
