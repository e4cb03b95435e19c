/*
 * Finds playable tracks through the Fanburst API and wraps them in SongInfo objects. Each method
 * fills a ${...} URL template, fetches JSON with REQUEST_HEADER, and filters candidates with
 * SearcherUtilities.isConsistent and the dislike list in SongVotesSingleton. Stream addresses get
 * the client query string appended. Chosen values are staged in instance fields before the
 * SongInfo is built, so an instance keeps the last pick of whichever method ran. getRelatedTrack
 * finds the artist again from the stored social user name.
 */
package com.tellaren.rndradio.stream.searchers;

import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.JsonUtilites;
import com.tellaren.rndradio.crypto.Decrypter;
import com.tellaren.rndradio.enums.SongVote;
import com.tellaren.rndradio.singletons.SongVotesSingleton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class FanburstSearcher implements AbstractStreamSearcher{
	/**
	 * Query string from Decrypter, appended after "?" to every stream address.
	 */
	private final String CLIENT_ID_PARAMETER=Decrypter.getFanbust();
	private static final String
	SEARCH_URL="https://api.fanburst.com/tracks/search?query=${query}",
	TRACK_URL="https://api.fanburst.com/tracks/${trackId}",
	USER_SEARCH_URL="https://api.fanburst.com/users/search?query=${userQuery}",
	USER_TRACKS_URL="https://api.fanburst.com/users/${userId}/tracks",
	RESOLVE_URL="https://api.fanburst.com/resolve?url=${url}";
	
	/**
	 * Header name and value pair sent with every request to the API.
	 */
	private static final String[] REQUEST_HEADER=new String[]{"Accept-Version","v1"};
	
	/**
	 * Working copies of the pick being built. wrappedSearch resets them first; the other methods
	 * just overwrite them.
	 */
	private String streamUrl,socialTitle,socialUser,links;
	private boolean isDownloadable;
	
	/**
	 * Searches by song title only, with the singer used solely in the consistency check. Returns
	 * the first result that passes, or null. A non-null url lists links already offered, and those
	 * versions are skipped.
	 */
	private SongInfo wrappedSearch(String singer,String song,String url,String[] consistencyFilters){
		// Lowercased with every non-alphanumeric ASCII character turned into a space, so "Don't
		// Stop" becomes "don t stop".
		String input=song.toLowerCase(Locale.ENGLISH).replaceAll("[^a-zA-Z0-9 ]", " ");
		String tmpInput=null;
		
		try
		{
		tmpInput=SEARCH_URL.replace("${query}", URLEncoder.encode(input,"UTF-8"));
		}
		catch(UnsupportedEncodingException ex)
		{
			tmpInput=SEARCH_URL+input;
		}
		
		streamUrl="";
		socialTitle="";
		socialUser="";
		links="";
		isDownloadable=false;
		
		try {
			// The search response is a bare JSON array rather than an object with a data field.
			JSONArray arr=new JSONArray(InternetUtilityClass.getPageContent(tmpInput,REQUEST_HEADER));											
			for (int i = 0; i < arr.length(); i++) {
				String inputSearch=arr.getJSONObject(i).optString("title")+" "+arr.getJSONObject(i).optJSONObject("user").optString("name");
				String query=arr.getJSONObject(i).optString("url");
				
				// A candidate needs a consistent title and uploader, a stream_url, and no dislike
				// recorded under its page url.
				if(SearcherUtilities.isConsistent(singer, song, inputSearch, inputSearch, consistencyFilters) && arr.getJSONObject(i).has("stream_url")
						&& !SongVotesSingleton.getInstance(null).isSongPresent(query,SongVote.DISLIKE))
				{
					// Track page url, a space, then uploader page url; this is the string matched
					// against url.
					links=arr.getJSONObject(i).optString("url")+" "+arr.getJSONObject(i).optJSONObject("user").optString("url");
					// skip versions that were already proposed
					if(url==null || !url.contains(links))
					{
						streamUrl=arr.getJSONObject(i).optString("stream_url")+"?"+CLIENT_ID_PARAMETER;
						socialTitle=arr.getJSONObject(i).optString("title");
						socialUser=arr.getJSONObject(i).optJSONObject("user").optString("name");
						
						// An empty name, or the literal text "null", falls back to the user's
						// permalink, which getRelatedTrack also matches against.
						if(socialUser==null || socialUser.equals("") || socialUser.equals("null"))
							socialUser=arr.getJSONObject(i).optJSONObject("user").optString("permalink");
						
						isDownloadable=arr.getJSONObject(i).optBoolean("downloadable");
						
						SongInfo info=new SongInfo(singer,song,streamUrl,null,socialUser,socialTitle,links);
						info.setDownloadable(isDownloadable);
						try
						{
							info.setImageUrl(arr.getJSONObject(i).getJSONObject("images").optString("square_500"));
						}
						catch(Exception ex){
							
						}
						// Duration arrives in seconds and is stored in milliseconds.
						info.setDurationMs(arr.getJSONObject(i).optLong("duration")*1000);
						return info;
					}
				}
			}
		} catch (Exception e) {
		}
		return null;		
	}

	
	@Override
	public SongInfo search(final String _singer, final String _song,final String[] consistencyFilters) {		
		return wrappedSearch(_singer, _song,null,consistencyFilters);
	}
	
	
	@Override
	public SongInfo searchAnotherVersion(final String _singer, final String _song,final String url,final String[] consistencyFilters)
	{
		return wrappedSearch(_singer, _song,url,consistencyFilters);
	}
	
	
	/**
	 * Turns a shared link into a SongInfo in two requests: resolve yields the track's content_id,
	 * then the track endpoint yields its details. The uploader and title stand in for singer and
	 * song, and any failure returns null.
	 */
	@Override
	public SongInfo resolveFromIntent(final String _inputUrl)
	{
		try
		{
			String input=null;
			try
			{
				input=RESOLVE_URL.replace("${url}", URLEncoder.encode(_inputUrl,"UTF-8"));
			}
			catch(Exception excp)
			{
				input=RESOLVE_URL.replace("${url}", _inputUrl);
			}
			
			String trackId=new JSONObject(InternetUtilityClass.getPageContent(input,REQUEST_HEADER)).optString("content_id");
			try
			{
				input=TRACK_URL.replace("${trackId}", URLEncoder.encode(trackId,"UTF-8"));
			}
			catch(Exception excp)
			{
				input=TRACK_URL.replace("${trackId}", trackId);
			}
			
			JSONObject trackInfo=new JSONObject(InternetUtilityClass.getPageContent(input,REQUEST_HEADER));
			
			streamUrl=trackInfo.optString("stream_url")+"?"+CLIENT_ID_PARAMETER;
			links=trackInfo.optString("url")+" "+trackInfo.optJSONObject("user").optString("url");
			socialTitle=trackInfo.optString("title");
			socialUser=trackInfo.optJSONObject("user").optString("name");
			
			if(socialUser==null || socialUser.equals("") || socialUser.equals("null"))
				socialUser=trackInfo.optJSONObject("user").optString("permalink");
			
			isDownloadable=trackInfo.optBoolean("downloadable");
			
			SongInfo info=new SongInfo(socialUser,socialTitle,streamUrl,null,socialUser,socialTitle,links);
			info.setDownloadable(isDownloadable);
			try
			{
				info.setImageUrl(trackInfo.getJSONObject("images").optString("square_500"));
			}
			catch(Exception ex){
				
			}
			info.setDurationMs(trackInfo.optLong("duration")*1000);
			return info;
		}
		catch(Exception ex)
		{
			return null;
		}
	}

	
	/**
	 * Looks up the uploader of _sourceTrack by its social user name, then picks a random
	 * qualifying track of theirs. Returns null when the user or a suitable track isn't found.
	 */
	@Override
	public SongInfo getRelatedTrack(final SongInfo _sourceTrack,final String[] consistencyFilters,final String _startingTrackTitle)
	{
		JSONArray arr=null;
		int selectedTrack=0;
		try
		{
			String input=USER_SEARCH_URL.replace("${userQuery}", URLEncoder.encode(_sourceTrack.getSocialUser(),"UTF-8"));
			String tmpInput=InternetUtilityClass.getPageContent(input,REQUEST_HEADER);
			
			String userId=null;
			arr=new JSONArray(tmpInput);
			for(int i=0;i<arr.length();i++)
			{
				// Matches either the display name or the permalink, since the stored social user
				// may be either after the empty-name fallback.
				if(arr.optJSONObject(i).optString("name").equals(_sourceTrack.getSocialUser()) ||
						arr.optJSONObject(i).optString("permalink").equals(_sourceTrack.getSocialUser()))
				{
					userId=arr.optJSONObject(i).optString("id");									
					break;
				}
			}
			if(userId==null)
				return null;
			
			input=USER_TRACKS_URL.replace("${userId}", URLEncoder.encode(userId,"UTF-8"));
					
			tmpInput=InternetUtilityClass.getPageContent(input,REQUEST_HEADER);
			
			arr=new JSONArray(tmpInput);
			SongInfo info=null;
			while(arr.length()>0)
			{
				selectedTrack=new Random().nextInt(arr.length());
				final String inputSearch=arr.getJSONObject(selectedTrack).optString("title")+" "+arr.getJSONObject(selectedTrack).optJSONObject("user").optString("name");
				
				String tmpTitle=arr.getJSONObject(selectedTrack).optString("title");
				
				String sourceArtist=arr.getJSONObject(selectedTrack).optJSONObject("user").optString("name");
				// Strips the artist name and every hyphen for the starting-title check: "Artist -
				// Song" by Artist becomes " - Song", then "  Song", then "Song".
				if(tmpTitle.contains(sourceArtist))
				{
					tmpTitle=tmpTitle.replace(sourceArtist, "");
					tmpTitle=tmpTitle.replaceAll("\\-","").trim();
				}
				
				String query=arr.getJSONObject(selectedTrack).optString("url");

				// Consistency uses the full title as both singer and song. The stripped title only
				// refuses a track whose title the starting track title already contains.
				if(SearcherUtilities.isConsistent(arr.getJSONObject(selectedTrack).optString("title"), arr.getJSONObject(selectedTrack).optString("title"), inputSearch, inputSearch, consistencyFilters) && arr.getJSONObject(selectedTrack).has("stream_url") && !_startingTrackTitle.toLowerCase(Locale.ENGLISH).contains(tmpTitle.toLowerCase(Locale.ENGLISH))
						&& !SongVotesSingleton.getInstance(null).isSongPresent(query,SongVote.DISLIKE))
				{
				
					streamUrl=arr.getJSONObject(selectedTrack).optString("stream_url")+"?"+CLIENT_ID_PARAMETER;				
					links=arr.getJSONObject(selectedTrack).optString("url")+" "+arr.getJSONObject(selectedTrack).optJSONObject("user").optString("url");
					
					socialTitle=arr.getJSONObject(selectedTrack).optString("title");
					socialUser=arr.getJSONObject(selectedTrack).optJSONObject("user").optString("name");
					
					if(socialUser==null || socialUser.equals("") || socialUser.equals("null"))
							socialUser=arr.getJSONObject(selectedTrack).optJSONObject("user").optString("permalink");
					
					isDownloadable=arr.getJSONObject(selectedTrack).optBoolean("downloadable");
					
					info=new SongInfo("","",streamUrl,null,socialUser,socialTitle,links);
					break;
				}
				
				// Rejected entries are removed, so each track is drawn at most once and the loop
				// ends when none remain.
				arr=JsonUtilites.removeElement(arr, selectedTrack);
			}
			if(info==null)
				return null;
			info.setDownloadable(isDownloadable);
			try
			{
				// selectedTrack still points at the chosen entry, since the loop broke before any
				// removal.
				info.setImageUrl(arr.getJSONObject(selectedTrack).getJSONObject("images").optString("square_500"));
			}
			catch(Exception ex){
				
			}
			info.setDurationMs(arr.getJSONObject(selectedTrack).optLong("duration")*1000);
			return info;
		}
		catch(Exception ex)
		{
		}
		return null;	
	}

	
	/**
	 * Tag lookup is not offered here; it always returns null.
	 */
	@Override
	public SongInfo getSongByTag(String tag, String[] consistencyFilters, String startingTrackTitle) {
		return null;
	}

}
