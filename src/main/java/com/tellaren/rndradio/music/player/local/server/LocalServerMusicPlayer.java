/*
 * Plays songs through a local streaming server while keeping a short list of media players, where
 * index 0 is the current player and any later entries are preloaded for upcoming songs. playSong
 * drops the current player and starts PlaySongTask on a new thread. That task reuses a preloaded
 * player whose URL matches, or prepares a new one, then publishes it to
 * CrossApplicationReferencesSingleton and starts playback. updateQueueList fills the list from the
 * activity's song array, up to three players. Every change to the list is made under the instance
 * lock. initializeIntentIntegrationHandler must run before any method that sends state intents or
 * before closePlayer.
 */
package com.tellaren.rndradio.music.player.local.server;

import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.handlers.preferences.ExternalIntentsIntegrationHandler;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class LocalServerMusicPlayer {

	/**
	 * Set by pause and by pauseAndResume when it pauses, and cleared by playSong and by resume.
	 * isPreparingOrPlaying counts a paused player as active.
	 */
	private boolean isPause = false;

	/**
	 * Random tag from 0 to 9999 for the latest playSong call. It stays -1 until the first call,
	 * which is what isStarted tests.
	 */
	private int syncLabel = -1;

	/**
	 * Taken from the first player and passed to every player prepared later, so all of them use
	 * the same audio session.
	 */
	private final int audioSessionId;

	private PlaySongTask playSongTask;

	private LocalServer localServer;
	private final MainActivity mainActivity;
	/**
	 * Index 0 is the player that is playing or being prepared. Later entries are preloaded
	 * players, matched to songs by URL.
	 */
	private List<CustomMediaPlayer> mediaPlayerList = new ArrayList<>();

	/**
	 * Count of consecutive http songs reported with zero content length; reset by any non-zero
	 * length (see checkZeroLengthSong).
	 */
	private int consecutiveZeroLenghtSong = 0;

	private ExternalIntentsIntegrationHandler externalIntentIntegrationHandler = null;
	private static final int MEDIA_PLAYER_LIST_SIZE = 3;

	public LocalServerMusicPlayer(MainActivity mainActivity) {

		this.mainActivity = mainActivity;

		// This first player supplies the session id and seeds the singleton before any song has
		// been played.
		mediaPlayerList.add(new CustomMediaPlayer());
		audioSessionId = mediaPlayerList.get(0).getAudioSessionId();
		CrossApplicationReferencesSingleton.getInstance().setMediaPlayer(mediaPlayerList.get(0));

		// pick a free port for the local server
		try {
			// Binding to port 0 makes the OS choose a free port, which is read and then released
			// so LocalServer can bind to it. On IOException, localServer stays null.
			ServerSocket socket;
			socket = new ServerSocket(0);
			int port = socket.getLocalPort();
			socket.close();
			localServer = new LocalServer(port, mainActivity);
			localServer.startServer();
		} catch (IOException e) {
		}

	}

	public void initializeIntentIntegrationHandler() {
		externalIntentIntegrationHandler = new ExternalIntentsIntegrationHandler(mainActivity);
	}

	/**
	 * Returns at once; the song is prepared and started on a background thread by PlaySongTask.
	 */
	public void playSong(final String url, final String currentSocialLink) {
		Random r = new Random();
		// nextInt(10000) yields a value from 0 to 9999, and the captured copy later tells whether
		// this call is still the latest one.
		syncLabel = r.nextInt(10000);

		try {
			isPause = false;
			// Errors from stop, release or reset are swallowed so the removal below still runs.
			mediaPlayerList.get(0).stop();
			mediaPlayerList.get(0).release();
			mediaPlayerList.get(0).reset();
		} catch (Throwable e) {
		}

		try {
			synchronized (this) {
				// Removing index 0 shifts the preloaded players down. If the list is empty, the
				// IndexOutOfBoundsException is swallowed.
				mediaPlayerList.remove(0);
			}
		} catch (Throwable e) {
		}

		final int label = syncLabel;
		playSongTask = new PlaySongTask();

		// execute runs synchronously on this thread, so preparing the player never blocks the
		// caller.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				playSongTask.execute(url, currentSocialLink, Integer.toString(label));
			}
		});

		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();

	}

	/**
	 * The finally block removes player 0 even when stopping it fails. Afterwards the query methods
	 * fall back to their default values until a new player is set.
	 */
	public void stopPlayer() {
		try {
			mediaPlayerList.get(0).stop();
			mediaPlayerList.get(0).reset();
			mediaPlayerList.get(0).release();

			new Thread(new Runnable() {
				public void run() {
					try {
						externalIntentIntegrationHandler.sendIntentStateChanged(mainActivity);
					} catch (Exception e) {
					}
				}
			}).start();

		} catch (Exception e) {
		} finally {
			synchronized (this) {
				mediaPlayerList.remove(0);
			}
		}
	}

	/**
	 * Chooses the action from the player's own isPlaying state; resuming also refreshes the
	 * activity's progress bar.
	 */
	public void pauseAndResume() {
		try {
			if (mediaPlayerList.get(0).isPlaying()) {
				isPause = true;
				mediaPlayerList.get(0).pause();
			} else {
				isPause = false;
				mediaPlayerList.get(0).start();
				mainActivity.updateProgressBarPlaying();
			}

			new Thread(new Runnable() {
				public void run() {
					externalIntentIntegrationHandler.sendIntentStateChanged(mainActivity);
				}
			}).start();

		} catch (Exception e) {
		}
	}



	public void pause() {
		try {
			isPause = true;
			mediaPlayerList.get(0).pause();
			new Thread(new Runnable() {
				public void run() {
					externalIntentIntegrationHandler.sendIntentStateChanged(mainActivity);
				}
			}).start();
		} catch (Exception e) {
		}
	}

	public void sendExternalIntent() {
		new Thread(new Runnable() {
			public void run() {
				externalIntentIntegrationHandler.sendIntentStateChanged(mainActivity);
			}
		}).start();
	}

	public void closePlayer() {
		stopPlayer();
		localServer.stopServer();
		externalIntentIntegrationHandler.close();
	}

	public boolean isPlaying() {
		boolean playing = false;
		try {
			playing = mediaPlayerList.get(0).isPlaying();
		} catch (Exception e) {
		}

		return playing;
	}

	/**
	 * Returns true when player 0 cannot be read, such as on an empty list, so an unknown state
	 * counts as busy.
	 */
	public boolean isPreparingOrPlaying() {
		boolean isPlaying = true;
		try {
			isPlaying = mediaPlayerList.get(0).isPlaying() || mediaPlayerList.get(0).isPreparing() || isPause;
		} catch (Exception e) {
		}
		return isPlaying;

	}

	/**
	 * Same as isPreparingOrPlaying, except that a paused player counts as idle.
	 */
	public boolean isPreparingOrPlayingForWidgets() {
		boolean isPlaying = true;
		try {
			isPlaying = mediaPlayerList.get(0).isPreparing() || mediaPlayerList.get(0).isPlaying();
		} catch (Exception e) {
		}
		return isPlaying;

	}

	public boolean isPaused() {
		return isPause;
	}

	/**
	 * Returns position divided by duration; for example, 30000 ms of 120000 ms gives 0.25. Returns
	 * 0 if reading the player throws.
	 */
	public float getPercentPosition() {
		try {
			return mediaPlayerList.get(0).getCurrentPosition() * 1f / mediaPlayerList.get(0).getDurationCustom();
		} catch (Exception e) {
		}

		return 0;
	}

	public long getPosition() {
		try {
			if (!mediaPlayerList.get(0).isPreparing()) {
				return mediaPlayerList.get(0).getCurrentPosition();
			}
		} catch (Exception e) {
		}

		return 0;
	}

	public int getDuration() {

		try {
			if (!mediaPlayerList.get(0).isPreparing()) {
				return mediaPlayerList.get(0).getDurationCustom();
			}
		} catch (Exception e) {
		}

		return 0;

	}

	/**
	 * Returns true when player 0 cannot be read.
	 */
	public boolean isPreparing() {
		try {
			return mediaPlayerList.get(0).isPreparing();
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * fine is a fraction of the duration; for example, 0.5 of 200000 ms seeks to 100000 ms.
	 * Playback always restarts afterwards.
	 */
	public void seekTo(float fine) {
		try {
			if (!mediaPlayerList.get(0).isPreparing()) {
				int value = (int) (fine * mediaPlayerList.get(0).getDurationCustom());
				mediaPlayerList.get(0).seekTo(value);
				mediaPlayerList.get(0).start();

				new Thread(new Runnable() {
					public void run() {
						externalIntentIntegrationHandler.sendIntentStateChanged(mainActivity);
					}
				}).start();
			}
		} catch (Exception e) {
		}

	}

	public boolean isStarted() {
		return syncLabel != -1;
	}

	/**
	 * Preloads the first three songs at most, and only while the current player is not preparing.
	 * For each song, the list is scanned by URL. A missing song gets a newly prepared player,
	 * which is appended while the list holds fewer than three, or else put into slot i. For
	 * example, with three players and song 1 missing, slot 1 is replaced.
	 */
	public void updateQueueList() {
		List<SongInfo> songArray = mainActivity.getSongArray();
		boolean isPlayerIsPreparing = false;

		try {
			// Any failure here, such as the singleton holding another type, leaves the flag false.
			isPlayerIsPreparing = ((CustomMediaPlayer) CrossApplicationReferencesSingleton.getInstance().getMediaPlayer()).isPreparing();
		} catch(Exception e){}

		if (songArray != null && songArray.size() > 0 && !isPlayerIsPreparing) {
			for (int i = 0; i < Math.min(songArray.size(), MEDIA_PLAYER_LIST_SIZE); i++) {
				boolean found = false;
				synchronized (this) {
					try {
						for (int y = 0; y < mediaPlayerList.size(); y++) {
							try {
								if (mediaPlayerList.get(y).getUrl().equals(songArray.get(i).getUrl())) {
									found = true;
								}
							} catch (Exception e) {
							}
						}
					} catch (Exception e) {
					}
				}

				if (!found) {
					try {
						CustomMediaPlayer mp = new CustomMediaPlayer();
						mp.preparePlayer(songArray.get(i).getUrl(), audioSessionId, localServer, mainActivity, this);
						synchronized (this) {
							if (mediaPlayerList.size() < MEDIA_PLAYER_LIST_SIZE) {
								mediaPlayerList.add(mp);
							} else {
								mediaPlayerList.set(i, mp);
							}
						}

					} catch (Exception e) {
					}
				}
			}
		}

	}

	/**
	 * Keeps only the current player, discarding all preloaded ones.
	 */
	public synchronized void clearQueueList() {
		try {
			// The first player is copied into a new list; subList throws on an empty list, which
			// is swallowed and leaves the list unchanged.
			mediaPlayerList = new ArrayList<>(mediaPlayerList.subList(0, 1));
		} catch (Exception e) {
		}
	}

	private class PlaySongTask {

		void execute(String... params) {
			String url = params[0];
			int label = Integer.parseInt(params[2]);

			try {
				// Sends the stop-song intent and then the new-song intent, in that order, on a
				// separate thread.
				new Thread(new Runnable() {
					public void run() {
						externalIntentIntegrationHandler.sendIntentStopSong(mainActivity);
						externalIntentIntegrationHandler.sendIntentNewSong(mainActivity);

					}
				}).start();

				CustomMediaPlayer cmp = null;
				// Moves a matching preloaded player to index 0. A player with a null URL throws
				// here, which lands in the catch below.
				synchronized (LocalServerMusicPlayer.this) {
					for (int i = 0; i < mediaPlayerList.size(); i++) {
						if (mediaPlayerList.get(i).getUrl().equals(url)) {
							cmp = mediaPlayerList.get(i);
							Collections.swap(mediaPlayerList, 0, i);
							break;
						}
					}
				}

				// Local URLs always get a fresh player, even when a preloaded one matched.
				if (cmp == null || isUrlLocal(url)) {

					cmp = new CustomMediaPlayer();
					cmp.preparePlayer(url, audioSessionId, localServer, mainActivity, LocalServerMusicPlayer.this);

					synchronized (LocalServerMusicPlayer.this) {
						// Slot 0 is overwritten, or the player is added when the list is empty.
						if (mediaPlayerList.size() > 0) {
							mediaPlayerList.set(0, cmp);
						} else {
							mediaPlayerList.add(cmp);
						}
					}
				}

				CrossApplicationReferencesSingleton.getInstance().setMediaPlayer(cmp);

				// Playback is started here only for remote URLs whose preparation has already
				// finished.
				if (!cmp.isPreparing() && !isUrlLocal(url)) {

					if (!cmp.isPrepareError()) {
						final CustomMediaPlayer readyPlayer = cmp;
						new Thread(new Runnable() {
							public void run() {
								try {
									Thread.sleep(200);
								} catch (Exception e) {
								}

								// Started on its own thread after a 200 ms pause, so execute
								// returns without waiting.
								readyPlayer.startPlaying(mainActivity);
							}
						}).start();
					} else {
						// A failed preparation is retried once on the same player.
						cmp.preparePlayer(url, audioSessionId, localServer, mainActivity, LocalServerMusicPlayer.this);
					}

				}
			} catch (Exception e) {
				// Only the latest playSong call may advance to the next song. A failed task whose
				// label has been superseded does nothing.
				if (label == syncLabel) {
					mainActivity.nextSong();
				}
			}
		}

	}

	private boolean isUrlLocal(String url) {
		try {
			if (url == null) {
				return true;
			} else if (url.contains("http://")) {
				return false;
			} else if (url.contains("https://")) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns true if the check throws, so a failed check treats the player as still present.
	 */
	public boolean isPlayerStillPresent(CustomMediaPlayer mp) {
		try {
			return mediaPlayerList.contains(mp);
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Counts only URLs starting with "http", and only while zero headers are off. For example,
	 * lengths 0, 0 reach a count of 2 and turn zero headers on, while 0, 500, 0 give counts 1, 0,
	 * 1. Non-http URLs leave the count unchanged.
	 */
	public void checkZeroLengthSong(String url, long contentLength) {

		if (!localServer.isAddZeroHeaders()) {
			if (url.startsWith("http")) {

				if (contentLength == 0) {
					consecutiveZeroLenghtSong++;
					if (consecutiveZeroLenghtSong >= 2) {
						localServer.setAddZeroHeaders(true);
					}
				} else
					consecutiveZeroLenghtSong = 0;
			}
		}

	}

}
