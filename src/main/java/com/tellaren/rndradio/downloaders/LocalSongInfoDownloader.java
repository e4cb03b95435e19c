/*
 * Fills in a local song's artist, title, album and image URLs from the Last.fm API and the
 * backend, then saves the related images as PNG files on external storage. fillSongInfoFromLastFM
 * builds a search query from the song's metadata or its file name and takes the first consistent
 * result. It then asks the backend for an artist image URL and asks Last.fm for track info by mbid
 * to get the album and cover, and passes both URLs to addImagesToQueue. That method adds uncached
 * URLs to a shared queue and starts a low-priority thread unless one is already draining it; each
 * file is named by the MD5 of its URL.
 */
package com.tellaren.rndradio.downloaders;

import android.graphics.Bitmap;
import android.os.Environment;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.beans.LocalSongBean;
import com.tellaren.rndradio.common.utilities.BitmapUtilities;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.SecretBuilder;
import com.tellaren.rndradio.common.utilities.StringUtilities;
import com.tellaren.rndradio.stream.searchers.SearcherUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/*
* This class is responsible to download missing song info from last.fm database
* Start from the metadata, gathers all needed info
* */

public class LocalSongInfoDownloader {

    private static final String LASTFM_SEARCH_URL = "https://ws.audioscrobbler.com/2.0/?method=track.search&format=json&limit=10&track=@query@";
    /**
     * Both placeholders are replaced before the request, and the response body itself is used as
     * the image URL.
     */
    private static final String ARTIST_SEARCH_URL_2 = "https://music-backend.example/imgSearch/artist/@artist@?secret=@secret@";
    private static final String TRACK_INFO_URL = "https://ws.audioscrobbler.com/2.0/?method=track.getInfo&mbid=@mbid@&format=json";
    /**
     * Sizes are tried in this order by extractLastFMImage, so the largest size present in the
     * image array wins.
     */
    private static final String[] LAST_FM_IMAGE_PRIORITY_ARRAY = new String[]{"extralarge", "large", "medium", "small"};
    /**
     * Edge length in dp of the square images saved to disk; it is converted to pixels once per
     * download run.
     */
    private static final int BIG_IMAGE_SIZE_DP = 100;
    private final MainActivity mainActivity;
    /**
     * Filled by addImagesToQueue on the caller's thread and drained front-first by the worker
     * thread.
     */
    private final List<String> imageDowloadQueue = new ArrayList<>();//multiple images might be added, process one at a time
    /**
     * Set by the worker while it drains the queue; addImagesToQueue starts a new thread only while
     * this is false.
     */
    private boolean isDownloading = false;

    public LocalSongInfoDownloader(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Makes up to three blocking network requests and writes the results straight into the bean;
     * nothing changes when no result is consistent or the search response cannot be parsed.
     */
    public void fillSongInfoFromLastFM(LocalSongBean localSongBean) {
        // For example, artist "Queen" and song "Bohemian Rhapsody" give "queen bohemian rhapsody";
        // a null artist becomes the text "null" here.
        String titleToSearch = (localSongBean.getArtist() + " " + localSongBean.getSong())
                .toLowerCase(Locale.ENGLISH);
        if (localSongBean.getArtist() == null || localSongBean.getArtist().equals("")) {
            String fileName = localSongBean.getFileNameWithoutExtension();
            // With no artist, the file name replaces the query only if it is longer. For example,
            // song "Intro" gives " intro" (6 chars), so a file name "Band - Intro" (12 chars) is
            // used instead.
            if (fileName.length() > titleToSearch.length()) {
                titleToSearch = fileName.toLowerCase(Locale.ENGLISH);
            }
        }


        // The cleaned text goes into the request and one consistency check; the uncleaned
        // lowercase query is kept for a second check.
        String cleaned = StringUtilities.cleanSongTitle(titleToSearch);
        String cleanedArtist = StringUtilities.cleanSongTitle(localSongBean.getArtist());
        String url;
        try {
            url = LASTFM_SEARCH_URL
                    .replace("@query@", URLEncoder.encode(cleaned, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            url = LASTFM_SEARCH_URL
                    .replace("@query@", cleaned);
        }
        // The artist filter is added only for a non-empty cleaned artist, so a search built from
        // the file name relies on the query text alone.
        if (!cleanedArtist.equals("")) {
            try {
                url += "&artist=" + URLEncoder.encode(cleanedArtist, "UTF-8");
            } catch (Exception e) {
                url += "&artist=" + cleanedArtist;
            }
        }


        String returnedString = InternetUtilityClass.getPageContent(url);
        try {
            JSONObject mainJson = new JSONObject(returnedString);
            // If any of these levels is missing, the next call runs on null and throws; the outer
            // catch then leaves the bean untouched.
            JSONArray resultJsonArray = mainJson.optJSONObject("results")
                    .optJSONObject("trackmatches")
                    .optJSONArray("track");

            int songToChooseId = -1;
            //take the first result that is consistent with the searched title

            for (int i = 0; i < resultJsonArray.length(); i++) {
                String songResult = resultJsonArray.getJSONObject(i).optString("name");
                String artistResult = resultJsonArray.getJSONObject(i).optString("artist");
                // A result is accepted if it matches either the cleaned or the raw query. The
                // query is passed as both artist and title because it may contain both.
                if (SearcherUtilities.isConsistent(artistResult, songResult,
                        cleaned, cleaned, null)
                        || SearcherUtilities.isConsistent(artistResult, songResult,
                        titleToSearch, titleToSearch, null)) {
                    songToChooseId = i;
                    break;
                }
            }

            if (songToChooseId != -1) {
                //at this point we have the chosen result
                String song = resultJsonArray.getJSONObject(songToChooseId).optString("name");
                String artist = resultJsonArray.getJSONObject(songToChooseId).optString("artist");
                String mbid = resultJsonArray.getJSONObject(songToChooseId).optString("mbid");

                // Removes an artist embedded in the title. For example, "Queen - Bohemian
                // Rhapsody" with artist "Queen" becomes "- Bohemian Rhapsody" after trimming, then
                // "Bohemian Rhapsody".
                if (song.contains(artist)) {
                    song = song.replace(artist, "").trim();
                    if (song.startsWith("-")) {
                        song = song.replaceFirst("\\-", "").trim();
                    }
                }
                // Artist and title are set before the image lookups, so they stay set even if
                // those later steps fail.
                localSongBean.setArtist(artist);
                localSongBean.setSong(song);

                //download the artist image
                try {
                    // Uses the artist just taken from the search result; on any failure the
                    // previous artist image URL is kept.
                    String artistImage = InternetUtilityClass.getPageContent(
                            ARTIST_SEARCH_URL_2
                                    .replace("@artist@", URLEncoder.encode(localSongBean.getArtist(), "UTF-8"))
                                    .replace("@secret@", SecretBuilder.build()));
                    localSongBean.setArtistImageUrl(artistImage);
                } catch (Exception ignored) {
                }

                //from mbid, get the track info
                String trackInfoString = InternetUtilityClass.getPageContent(TRACK_INFO_URL
                        .replace("@mbid@", mbid));
                // A missing track or album object throws and is ignored, leaving the album and
                // cover URL as they were.
                try {
                    JSONObject trackInfoJson = new JSONObject(trackInfoString);
                    JSONObject trackObject = trackInfoJson.optJSONObject("track").optJSONObject("album");
                    localSongBean.setAlbum(trackObject.optString("title"));
                    //we need the img url of the largest available size
                    String coverImageUrl = extractLastFMImage(trackObject.optJSONArray("image"));
                    localSongBean.setCoverImageUrl(coverImageUrl);
                } catch (Exception ignored) {
                }


                // Queues whichever of the two URLs is set and not yet cached, even if only one of
                // the lookups succeeded.
                addImagesToQueue(localSongBean);
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Returns the #text of the first entry whose size matches the priority list; for example, an
     * array with "small" and "large" entries yields the "large" URL. A null array or no match
     * gives an empty string.
     */
    private String extractLastFMImage(JSONArray imageJsonArray) {
        try {
            for (String imageSize : LAST_FM_IMAGE_PRIORITY_ARRAY) {
                for (int i = 0; i < imageJsonArray.length(); i++) {
                    if (imageJsonArray.optJSONObject(i).optString("size").equals(imageSize)) {
                        return imageJsonArray.optJSONObject(i).optString("#text");
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * A URL is skipped when its MD5-named file already exists, so images that are already cached
     * are not fetched again.
     */
    private void addImagesToQueue(LocalSongBean localSongBean) {
        if (shouldDownloadImage(localSongBean.getArtistImageUrl())) {
            imageDowloadQueue.add(localSongBean.getArtistImageUrl());
        }
        if (shouldDownloadImage(localSongBean.getCoverImageUrl())) {
            imageDowloadQueue.add(localSongBean.getCoverImageUrl());
        }

        if (!isDownloading) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    downloadCoverAsynchMethod();
                }
            });
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }

    }

    /**
     * Drains the queue until it is empty. Each image is downloaded at the pixel size, given
     * rounded borders and saved; a failure on one URL is ignored and the loop moves on.
     */
    private void downloadCoverAsynchMethod() {
        isDownloading = true;

        final int imageSizePx = CommonVariables.dpToPx(BIG_IMAGE_SIZE_DP, mainActivity.getApplicationContext());

        try {
            while (imageDowloadQueue.size() > 0) {
                String imageUrl = imageDowloadQueue.get(0);
                imageDowloadQueue.remove(0);


                try {
                    // Empty entries are skipped without a download.
                    if ((imageUrl != null && imageUrl.equals(""))) {
                        continue;
                    }
                    Bitmap cover = BitmapUtilities.downloadBitmap(imageUrl, imageSizePx);
                    Bitmap bitmap = BitmapUtilities.createRoundedBordersBitmap(cover, imageSizePx, imageSizePx);
                    saveBitmapToFile(bitmap, imageUrl);
                } catch (Exception ignored) {
                }
            }
            // Reset on both the normal and the exception path, so the next addImagesToQueue can
            // start a new thread.
            isDownloading = false;
        } catch (Exception ignored) {
            isDownloading = false;
        }
    }

    /**
     * Creates the app's images folder under external storage if needed, then writes the bitmap as
     * a PNG; an existing file is never overwritten, and write errors are ignored.
     */
    private void saveBitmapToFile(Bitmap bitmap, String imageUrl) {
        File folder = new File(Environment.getExternalStorageDirectory(),
                mainActivity.getApplicationContext().getString(R.string.app_name) + "/" + "images");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // This hashed path must match the one built in shouldDownloadImage and
        // updateArtistImageUrl, which check for and delete the same file.
        String md5 = StringUtilities.getMD5(imageUrl);
        String filePATH = Environment.getExternalStorageDirectory().toString()
                + "/" + mainActivity.getApplicationContext().getString(R.string.app_name)
                + "/images/" + md5;
        File file = new File(filePATH);
        if (!file.exists()) {
            FileOutputStream fileOutputStream;
            try {
                fileOutputStream = new FileOutputStream(filePATH);
                // PNG is lossless, so Android ignores the quality value of 100 here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.close();
            } catch (Exception ignored) {
            }
        }
    }

    private boolean shouldDownloadImage(String url) {
        if (url == null || url.equals("")) {
            return false;
        }
        String md5 = StringUtilities.getMD5(url);
        String filePATH = Environment.getExternalStorageDirectory().toString()
                + "/" + mainActivity.getApplicationContext().getString(R.string.app_name)
                + "/images/" + md5;
        File file = new File(filePATH);
        return !file.exists();
    }

    /**
     * Fetches the current artist image URL from the backend. If it differs from the stored one,
     * the old cached file is deleted, the new URL is stored and queued, and the artist is
     * URL-encoded first when possible.
     */
    public void updateArtistImageUrl(LocalSongBean item) {
        String artistImage;
        try {
            artistImage = ARTIST_SEARCH_URL_2
                    .replace("@artist@", URLEncoder.encode(item.getArtist(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            artistImage = ARTIST_SEARCH_URL_2
                    .replace("@artist@", item.getArtist());
        }
        artistImage = InternetUtilityClass.getPageContent(
                artistImage
                        .replace("@secret@", SecretBuilder.build()));
        try {
            // If the response is null, this comparison throws and the exception is caught, so
            // nothing changes.
            if (!artistImage.equals(item.getArtistImageUrl())) {
                //it is different, the old picture should be deleted
                String md5 = StringUtilities.getMD5(item.getArtistImageUrl());
                String filePATH = Environment.getExternalStorageDirectory().toString()
                        + "/" + mainActivity.getApplicationContext().getString(R.string.app_name)
                        + "/images/" + md5;
                File file = new File(filePATH);
                file.delete();

                item.setArtistImageUrl(artistImage);
                addImagesToQueue(item);
            }
        } catch (Exception ignored) {
        }
    }


}
