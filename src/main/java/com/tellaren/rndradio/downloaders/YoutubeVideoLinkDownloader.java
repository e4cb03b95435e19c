/*
 * Turns a search string into up to five YouTube video beans, each with title, thumbnail URL and
 * watch link. getYoutubeVideo encodes the query into the search URL, downloads and parses the JSON
 * reply, and builds one bean per item; getImageUrl picks the thumbnail. Failures give an empty or
 * shorter list, never null.
 */
package com.tellaren.rndradio.downloaders;

import com.tellaren.rndradio.beans.YoutubeVideoBean;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class YoutubeVideoLinkDownloader {
	private static final String SEARCH_URL = "https://www.googleapis.com/youtube/v3/search?part=snippet&maxResults=5&type=video&q=@query@";
	private static final String YOUTUBE_BASE_URL = "https://www.youtube.com/watch?v=@id@";
		
	
	/**
	 * Get some Youtube videos starting from a search string
	 * @param searchString query to perform
	 */
	public List<YoutubeVideoBean> getYoutubeVideo(String searchString){
		List<YoutubeVideoBean> arrayToReturn = new ArrayList<>();
		
		String urlToRetrieve;
		try {
			// If encoding fails the raw query is used; if that also throws, e.g. for a null query,
			// an empty list is returned.
			urlToRetrieve = SEARCH_URL.replace("@query@", URLEncoder.encode(searchString, "UTF-8"));
		} catch (Exception e) {
			try {
				urlToRetrieve = SEARCH_URL.replace("@query@", searchString); 
			} catch (Exception e1) {
				return arrayToReturn;
			}
		}
		
		try{
			String content = InternetUtilityClass.getPageContent(urlToRetrieve);
			
			JSONObject json = new JSONObject(content);
			// A missing items array throws in the loop and ends in the outer catch, returning an
			// empty list.
			JSONArray items = json.optJSONArray("items");
	
			for(int i=0; i < items.length(); i++){
				// Each item has its own try, so a malformed item, such as one without snippet,
				// thumbnails or id, is skipped while the rest are kept.
				try{
					YoutubeVideoBean bean = new YoutubeVideoBean();
					
					JSONObject snippet = items.optJSONObject(i).optJSONObject("snippet");
					String title = snippet.optString("title");
					bean.setTitle(title); 
					
					getImageUrl(bean, snippet.optJSONObject("thumbnails"));
						
					JSONObject id = items.optJSONObject(i).optJSONObject("id");
					String videoId = id.optString("videoId");
					
					// The watch link is built from the item's videoId.
					String videoUrl = YOUTUBE_BASE_URL.replace("@id@", videoId);
					bean.setVideoUrl(videoUrl);
					
					arrayToReturn.add(bean);  			
				}catch(Exception e){}
			}
		}catch(Exception e){}
		
		return arrayToReturn;
	}
	
	/**
	 * Get the image url from json response.
	 * Medium is preferred, then high, then default
	 * @param bean bean that will contain the searched url
	 * @param thumbnails thumbnails taken from JSON
	 */
	private void getImageUrl(YoutubeVideoBean bean, JSONObject thumbnails){
		// Checked in this order; the first size present wins, and if none is present the bean's
		// image URL is not set.
		String[] images = new String[]{"medium", "high", "default"};
		
		for(int i=0;i<images.length;i++){
			if(thumbnails.has(images[i])){
				bean.setImageUrl(thumbnails.optJSONObject(images[i]).optString("url"));
				break;
			}
		}
	}
	
}
