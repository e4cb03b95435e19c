/*
 * Holds one song's display and playback data and turns it into, and back from, one string whose
 * fields sit at fixed positions between a fixed separator. The string constructor reads exactly
 * what getSaveFormat writes, so both must keep the same field order. getSource and isLocalFile
 * sort the song by substring tests on url and links. The bitmap, duration and image-checked flag
 * live only in memory and never enter the saved string.
 */
package com.tellaren.rndradio.beans;

import android.graphics.Bitmap;

import com.tellaren.rndradio.enums.StreamingSource;

import java.io.Serializable;

public class SongInfo implements Serializable {
    private static final String SEPARATOR = "@@@";
    private static final long serialVersionUID = 2944936915771335162L;
    private String artist;
    private Bitmap bitmapImage;
    private boolean checkedImage;
    private Long durationMs;
    private String imageUrl;
    private boolean isDownloadable;
    private String links;
    private String socialTitle;
    private String socialUser;
    private String song;
    private String url;

    public SongInfo() {
        this.checkedImage = false;
    }

    /**
     * Reads the getSaveFormat layout by position: artist, imageUrl, links, socialTitle,
     * socialUser, song, url, an unused slot, then the downloadable flag. Input with fewer than
     * seven parts throws ArrayIndexOutOfBoundsException. A field that itself contains the
     * separator shifts every later field by one.
     */
    public SongInfo(String info) {
        this.checkedImage = false;
        String[] infoArr = info.split(SEPARATOR);
        this.artist = infoArr[0];
        this.imageUrl = infoArr[1];
        this.links = infoArr[2];
        this.socialTitle = infoArr[3];
        this.socialUser = infoArr[4];
        this.song = infoArr[5];
        this.url = infoArr[6];
        // Older strings that lack a ninth part load as not downloadable. The doubled separator
        // written before the flag is why the flag sits at index 8 and index 7 is skipped.
        this.isDownloadable = infoArr.length >= 9 && Boolean.parseBoolean(infoArr[8]);
    }

    public SongInfo(String artist, String song, String url, String imageUrl, String socialUser, String socialTitle, String links) {
        this.checkedImage = false;
        this.artist = artist;
        this.song = song;
        this.url = url;
        this.imageUrl = imageUrl;
        this.socialUser = socialUser;
        this.socialTitle = socialTitle;
        this.links = links;
        this.isDownloadable = false;
    }

    public String getArtist() {
        return this.artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getSong() {
        return this.song;
    }

    public void setSong(String song) {
        this.song = song;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSocialUser() {
        return this.socialUser;
    }

    public void setSocialUser(String socialUser) {
        this.socialUser = socialUser;
    }

    public String getSocialTitle() {
        return this.socialTitle;
    }

    public void setSocialTitle(String socialTitle) {
        this.socialTitle = socialTitle;
    }

    public String getLinks() {
        return this.links;
    }

    public void setLinks(String links) {
        this.links = links;
    }

    public boolean isDownloadable() {
        return this.isDownloadable;
    }

    public void setDownloadable(boolean downloadable) {
        this.isDownloadable = downloadable;
    }

    public String getSaveFormat() {
        // Null fields are written as the text "null" and read back as that text, not as null. For
        // example, artist A, url U and downloadable true give a string that starts "A@@@" and ends
        // "U@@@@@@true".
        return this.artist + SEPARATOR + this.imageUrl + SEPARATOR + this.links + SEPARATOR + this.socialTitle + SEPARATOR + this.socialUser + SEPARATOR + this.song + SEPARATOR + this.url + SEPARATOR + SEPARATOR + this.isDownloadable;
    }

    /**
     * Order settles ties: the url host checks run before the links checks, so a soundcloud url
     * wins even when links mention youtube. The url only has to contain "http" somewhere, not
     * start with a full scheme.
     */
    public StreamingSource getSource() {
        if (this.url != null && this.url.contains("http") && this.url.contains("soundcloud")) {
            return StreamingSource.SOUNDCLOUD;
        }
        if (this.url != null && this.url.contains("http") && this.url.contains("fanburst")) {
            return StreamingSource.FANBURST;
        }
        // These three checks test both links and url for null before calling contains.
        if (this.links != null && this.url != null && this.url.contains("http") && this.links.contains("youtube")) {
            return StreamingSource.YOUTUBE;
        }
        if (this.links != null && this.url != null && this.url.contains("http") && this.links.contains("jamendo")) {
            return StreamingSource.JAMENDO;
        }
        if (this.links != null && this.url != null && this.url.contains("http") && this.links.contains("audius")) {
            return StreamingSource.AUDIUS;
        }
        // Unmatched songs fall back to SOUNDCLOUD, and so do local files and songs with a null
        // url.
        return StreamingSource.SOUNDCLOUD;
    }

    public boolean isLocalFile() {
        try {
            return this.url == null || (!this.url.contains("http://") && !this.url.contains("https://"));
        } catch (Exception e) {
            return true;
        }
    }

    public Bitmap getBitmapImage() {
        return this.bitmapImage;
    }

    public void setBitmapImage(Bitmap bitmapImage) {
        this.bitmapImage = bitmapImage;
    }

    public Long getDurationMs() {
        return this.durationMs;
    }

    public void setDurationMs(Long durationMs) {
        this.durationMs = durationMs;
    }

    @Override
    public String toString() {
        return "SongInfo{artist='" + this.artist + "', song='" + this.song + "', url='" + this.url + "', imageUrl='" + this.imageUrl + "', socialUser='" + this.socialUser + "', socialTitle='" + this.socialTitle + "', links='" + this.links + "', bitmapImage=" + this.bitmapImage + ", isDownloadable=" + this.isDownloadable + '}';
    }

    public boolean isCheckedImage() {
        return this.checkedImage;
    }

    public void setCheckedImage(boolean checkedImage) {
        this.checkedImage = checkedImage;
    }
}
