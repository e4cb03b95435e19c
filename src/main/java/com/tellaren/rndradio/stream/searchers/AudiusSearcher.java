/*
 * Finds playable tracks on the Audius public API and turns them into SongInfo objects. Each lookup
 * fills one of the URL templates below, fetches JSON through InternetUtilityClass and walks its
 * data array, dropping candidates that fail SearcherUtilities.isConsistent or that
 * SongVotesSingleton holds as disliked. Every result carries a space-separated links string whose
 * first part names the track and whose second part names the artist. searchAnotherVersion compares
 * against that string to skip versions already offered, and getRelatedTrack reads its second part
 * to find the artist again. Network and parsing failures are caught inside each method rather than
 * thrown.
 */
package com.tellaren.rndradio.stream.searchers;

import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.JsonUtilites;
import com.tellaren.rndradio.enums.SongVote;
import com.tellaren.rndradio.singletons.SongVotesSingleton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudiusSearcher implements AbstractStreamSearcher{
	
	private final static String 
	APP_NAME="Shuffly%20Music",
	AUDIUS_BASE_URL="https://audius.co",
	SEARCH_URL=CommonVariables.AUDIUS_API_HOST+"/v1/tracks/search?query=@query@&app_name="+APP_NAME,
	STREAM_URL=CommonVariables.AUDIUS_API_HOST+"/v1/tracks/@id@/stream?app_name="+APP_NAME,
	RESOLVE_URL=CommonVariables.AUDIUS_API_HOST+"/v1/resolve?url=@url@&app_name="+APP_NAME,
	SEARCH_USER_URL=CommonVariables.AUDIUS_API_HOST+"/v1/users/search?query=@user@&app_name="+APP_NAME,
	USER_TRACKS_URL=CommonVariables.AUDIUS_API_HOST+"/v1/users/@userId@/tracks?app_name="+APP_NAME,
	ARTIST_URL=CommonVariables.AUDIUS_API_HOST+"/v1/users/@userId@",
	TRACK_URL=CommonVariables.AUDIUS_API_HOST+"/v1/tracks/@trackId@";
		
	
	/**
	 * Shared body of search and searchAnotherVersion. When url is non-null, it holds links already
	 * offered, and any candidate whose links string occurs in it is skipped.
	 */
	private SongInfo wrappedSearch(String singer,String song,String url,String[] consistencyFilters){
		// Lowercases the query and turns every character outside ASCII letters, digits and space
		// into a space, so "AC/DC" and "Thunder!" become "ac dc thunder " before encoding.
		String input=(singer+" "+song).toLowerCase(Locale.ENGLISH).replaceAll("[^a-zA-Z0-9 ]", " ");
		String tmpInput=null;
		try
		{
		tmpInput=SEARCH_URL.replace("@query@", URLEncoder.encode(input,"UTF-8"));
		}
		catch(UnsupportedEncodingException ex)
		{
			// Java platforms must support UTF-8, so this unencoded fallback is not reached in
			// practice.
			tmpInput=SEARCH_URL.replace("@query@", input);
		}
	
		SongInfo preciseInfo=null;
		try {
			JSONArray arr=new JSONObject(InternetUtilityClass.getPageContent(tmpInput)).getJSONArray("data");								
			for (int i = 0; i < arr.length(); i++) {
				// Per-entry try: a malformed entry, such as one without a user object, is skipped
				// and the loop moves on to the next.
				try {
					
					// Text the consistency check runs against: description, title and uploader
					// name joined by spaces.
					String inputSearch=arr.getJSONObject(i).optString("description")+" "+arr.getJSONObject(i).optString("title")+" "+arr.getJSONObject(i).getJSONObject("user").optString("name");
					
					String id=arr.optJSONObject(i).optString("id");					
					String artistId=arr.getJSONObject(i).getJSONObject("user").optString("id");
					String songName=arr.optJSONObject(i).optString("title");	
					String permalink=TRACK_URL.replace("@trackId@", id);
					
					if(!SearcherUtilities.isConsistent(singer, song, inputSearch, inputSearch, consistencyFilters))
						continue;
					// Dislikes are checked under two keys: the API track address here, and below
					// the audius.co handle/title web address, which is the form getRelatedTrack
					// stores in its links.
					if(SongVotesSingleton.getInstance(null).isSongPresent(permalink,SongVote.DISLIKE))
						continue;
					String handle=arr.getJSONObject(i).getJSONObject("user").optString("handle");
					if(SongVotesSingleton.getInstance(null).isSongPresent(AUDIUS_BASE_URL+"/"+URLEncoder.encode(handle, "UTF-8")+"/"+URLEncoder.encode(songName.toLowerCase(), "UTF-8"),SongVote.DISLIKE))
						continue;
							
					// Track API address, a space, then artist API address. getRelatedTrack later
					// recognizes the second part by its ARTIST_URL prefix and takes its last
					// segment as the user id.
					String link=permalink+" "+ARTIST_URL.replace("@userId@", artistId);
					if(url!=null)
					{
						// skip versions that were already proposed
						if(url.contains(link))
							continue;
					}
				
					// Reuses input to hold the stream address of the chosen track.
					input=STREAM_URL.replace("@id@", id);					
					String socialUser=arr.optJSONObject(i).optJSONObject("user").optString("name");
					
					boolean isDownloadable=arr.optJSONObject(i).optBoolean("downloadable");
					
					preciseInfo=new SongInfo(singer,song,input,null,socialUser,songName,link);
					
					
					preciseInfo.setDownloadable(isDownloadable);
					try
					{
						preciseInfo.setImageUrl(arr.getJSONObject(i).getJSONObject("artwork").optString("480x480"));
					}
					catch(Exception ex){	
						
					}
					try
					{
						// The API gives the duration in seconds, so 215 becomes 215000
						// milliseconds. The return sits inside this try, so the loop ends early
						// only once the SongInfo is fully filled.
						preciseInfo.setDurationMs(arr.getJSONObject(i).optLong("duration")*1000);
						return preciseInfo;
					}
					catch(Exception ex){
											
					}
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {					
		}
		// Reached when no candidate passed or the request failed. preciseInfo is then null unless
		// a candidate was built but its duration step threw.
		return preciseInfo;		
	}

	
	@Override
	public SongInfo search(final String _singer, final String _song,final String[] consistencyFilters)
	{
		return wrappedSearch(_singer, _song,null,consistencyFilters);
	}
	
	
	@Override
	public SongInfo searchAnotherVersion(final String _singer, final String _song,final String url,final String[] consistencyFilters)
	{
		return wrappedSearch(_singer, _song,url,consistencyFilters);
	}
	
	
	/**
	 * Builds a SongInfo from a shared link, using the uploader name as singer and the title as
	 * song; any failure before construction leaves the result null.
	 */
	@Override
	public SongInfo resolveFromIntent(final String _inputUrl)
	{
		SongInfo preciseInfo=null;
		try {
			String input="";
			if(_inputUrl.contains("/v1/tracks/"))
			{
				input=InternetUtilityClass.getPageContent(CommonVariables.AUDIUS_API_HOST+_inputUrl.substring(_inputUrl.indexOf("/v1/")));				
			}
			else
			{
				String tmpInput=null;		
				try
				{
				tmpInput=RESOLVE_URL.replace("@url@", URLEncoder.encode(_inputUrl,"UTF-8"));
				}
				catch(Exception excp)
				{
					tmpInput=RESOLVE_URL.replace("@url@", _inputUrl);
				}
				// the resolve response is the address of the track data
				String redirect=InternetUtilityClass.getPageContent(tmpInput);					
				// Forces https on the returned address before the second fetch.
				redirect=redirect.replace("http://", "https://");		
				
				input=InternetUtilityClass.getPageContent(redirect);
			}
			JSONObject jObj=new JSONObject(input);
			
			// A response without data leaves trackInfo null; the next line then throws and the
			// method returns null.
			JSONObject trackInfo=jObj.optJSONObject("data");	
			String id=trackInfo.optString("id");
			String artistId=trackInfo.getJSONObject("user").optString("id");				
					
			String permalink=TRACK_URL.replace("@trackId@", id);			
			String songName=trackInfo.optString("title");
			
			String link=permalink+" "+ARTIST_URL.replace("@userId@", artistId);
			
			input=STREAM_URL.replace("@id@", id);					
			String socialUser=trackInfo.optJSONObject("user").optString("name");
			
			boolean isDownloadable=trackInfo.optBoolean("downloadable");
			
			preciseInfo=new SongInfo(socialUser,songName,input,null,socialUser,songName,link);				
			preciseInfo.setDownloadable(isDownloadable);	
			try
			{
				preciseInfo.setImageUrl(trackInfo.getJSONObject("artwork").optString("480x480"));
			}
			catch(Exception ex){
				
			}
			preciseInfo.setDurationMs(trackInfo.optLong("duration")*1000);
		} catch (Exception ex) {
		}
		return preciseInfo;
	}
	
	
	/**
	 * Picks a random track by the same artist as _sourceTrack that passes consistency, is not the
	 * starting track and is not disliked. Returns null when the artist can't be found or no track
	 * qualifies.
	 */
	@Override
	public SongInfo getRelatedTrack(final SongInfo _sourceTrack,final String[] consistencyFilters,final String _startingTrackTitle)
	{
		String input=null;
		try
		{
			// The second space-separated part of the links is the artist address; its last path
			// segment is the user id or the user handle.
			String permalink=_sourceTrack.getLinks().split(" ")[1];
			final String user=permalink.substring(permalink.lastIndexOf("/")+1);
			// Artist addresses built from API data end in the numeric user id, which is used as is.
			final boolean isUserId=permalink.startsWith(ARTIST_URL.replace("@userId@", ""));
			String userId=isUserId?user:null;
			String tmpInput=null;
			JSONArray arr=null;
			if(!isUserId)
			{
				// A segment that is not from an API artist address is treated as a handle, found
				// through the user search and matched case-insensitively against each result's
				// handle.
				input=SEARCH_USER_URL.replace("@user@", user);
				tmpInput=InternetUtilityClass.getPageContent(input);
				
				JSONObject json=new JSONObject(tmpInput);
				
				arr=json.optJSONArray("data");
				
				for(int i=0;i<arr.length();i++)
				{
					if(user.equalsIgnoreCase(arr.optJSONObject(i).optString("handle")))
					{
						userId=arr.optJSONObject(i).optString("id");
						break;
					}
				}
			}
			if(userId==null)
				return null;
			
			input=USER_TRACKS_URL.replace("@userId@", userId);
			tmpInput=InternetUtilityClass.getPageContent(input);			
							
			arr=new JSONObject(tmpInput).optJSONArray("data");
						
			SongInfo info=null;			
			
			int selectedTrack=0;
			
			boolean isDownloadable=false;
			// Random pick without repeats: each rejected entry is removed, so the loop runs at
			// most once per track.
			while(arr.length()>0)
			{
				selectedTrack=new Random().nextInt(arr.length());				
				final String inputSearch=arr.getJSONObject(selectedTrack).optString("description")+" "+arr.getJSONObject(selectedTrack).optString("title")+" "+arr.getJSONObject(selectedTrack).getJSONObject("user").optString("name");
							
				final String tmpTitle=arr.optJSONObject(selectedTrack).optString("title");	
				// For handle-based sources the handle is the searched segment; for id-based ones
				// it comes from the track's user object.
				final String handle=isUserId?arr.optJSONObject(selectedTrack).optJSONObject("user").optString("handle"):user;
				final String permalink2="https://audius.co/"+URLEncoder.encode(handle, "UTF-8")+"/"+URLEncoder.encode(tmpTitle.toLowerCase(), "UTF-8");
								
				final String currTitle=arr.optJSONObject(selectedTrack).optString("title");
				
				// The title serves as both singer and song for the consistency check. The track is
				// also refused when the starting track title contains its title, ignoring case.
				if(SearcherUtilities.isConsistent(tmpTitle, tmpTitle, inputSearch, inputSearch, consistencyFilters) && !_startingTrackTitle.toLowerCase(Locale.ENGLISH).contains(currTitle.toLowerCase(Locale.ENGLISH)) && !SongVotesSingleton.getInstance(null).isSongPresent(permalink2,SongVote.DISLIKE) && !SongVotesSingleton.getInstance(null).isSongPresent(TRACK_URL.replace("@trackId@", arr.optJSONObject(selectedTrack).optString("id")),SongVote.DISLIKE))
				{
					
					// Unlike wrappedSearch, links here are audius.co web addresses, so a related
					// track taken from this result goes through the handle search branch.
					final String link=permalink2+" https://audius.co/"+URLEncoder.encode(handle, "UTF-8");
				
					final String id=arr.optJSONObject(selectedTrack).optString("id");
					input=STREAM_URL.replace("@id@", id);	
					
					final String socialUser=arr.optJSONObject(selectedTrack).optJSONObject("user").optString("name");
					
					isDownloadable=arr.optJSONObject(selectedTrack).optBoolean("downloadable");
					
					info=new SongInfo("","",input,null,socialUser,tmpTitle,link);
					break;
				}
				arr=JsonUtilites.removeElement(arr, selectedTrack);
			}
			// When no track qualified, info is null and setDownloadable throws; this catch then
			// lets the method return null.
			try
			{
				info.setDownloadable(isDownloadable);
				try
				{
					// selectedTrack still indexes the chosen entry because the loop broke before
					// removing it.
					info.setImageUrl(arr.getJSONObject(selectedTrack).getJSONObject("artwork").optString("480x480"));
				}
				catch(Exception ex){
					
				}
				info.setDurationMs(arr.getJSONObject(selectedTrack).optLong("duration")*1000);
			}
			catch(Exception ex)
			{
				
			}
			return info;
		}
		catch(Exception ex)
		{
		}
		return null;	
	}

	
	/**
	 * Tag lookup is not offered by this searcher; it always returns null.
	 */
	@Override
	public SongInfo getSongByTag(String tag, String[] consistencyFilters, String startingTrackTitle) {
		return null;
	}
	
}
