package com.galdetix.UniversalAPI;

import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;

import com.galdetix.Data.Credentials;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileJob;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Loaders.HttpRequestFactory;
import com.galdetix.Loaders.ParamsPairs;
import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.Preferences;
import com.galdetix.Utils.Status;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpGet;

/**
 * Implements the UniversalAPI interface using the Google Picasa API
 */
public class PicasaAPI extends UniversalAPI
{
    private static final String BASEURL = "https://picasaweb.google.com/data/feed/api/user/";
    private static final String AUTHBASEURL = "https://www.google.com/accounts/AuthSubRequest";
    private static final String TOKENBASEURL = "https://www.google.com/accounts/AuthSubSessionToken";
    
    private static final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSSZ", Locale.US);
    static {
      df.setTimeZone(TimeZone.getDefault());
    }
 
    /**
     * Get a web authorization url
     * 
     * @param handlerProgress Handler to send update messages to the caller
     * 
     * @return web auth url
     */
    @Override
    public String getAuthorizationUrl(Handler handlerProgress)
    {
        ParamsPairs params = new ParamsPairs();
        params.put("next", "login://com.galdetix/picasa");
        params.put("scope", BASEURL);
        params.put("btmpl", "mobile");
        params.put("session", 1);
        
        return HttpRequestFactory.getHttpGetRequest(AUTHBASEURL, params, null).getURI().toASCIIString();
    }
    
    /**
     * After web authorization is complete, call this function to get tokens
     * 
     * @param user User
     *          Initial user with login token set. Function will fill in other info.
     * @param handlerProgress Handler to send update messages to the caller
     * 
     * @return null if error, filled in User otherwise
     */
    @Override
    public Credentials getAuthorizationTokens(Credentials user, Handler handlerProgress)
    {
        Credentials r = null;
        try 
        {
            String filename  = FileHelper.getFeedPath("picasa.auth");
            String useridFilename = FileHelper.getFeedPath("picasa.userid");
            
            ParamsPairs headers = new ParamsPairs();
            headers.put("Authorization", "AuthSub token=" + user.getToken());
            HttpGet url = HttpRequestFactory.getHttpGetZipRequest(TOKENBASEURL,
                                                                    null,
                                                                    headers);    
            
            FileJob job = new FileJob(url, filename, "text", true);
    
            FileTask task = new FileTask(job, handlerProgress, null, 0, FileTask.Priority.HIGH);
            
            if(!task.process())
            {
                r = null;
                lastError = task.getStatus();
            }
            else
            {
                String authorization = FileHelper.inputFileAsString(FileHelper.getFile(filename));   
                authorization =  authorization.substring(0, authorization.length() - 1).split("=")[1];
                user.setToken(authorization);
                
                headers.put("Authorization", "AuthSub token=" + user.getToken());
                url = HttpRequestFactory.getHttpGetZipRequest(PicasaAPI.BASEURL + "default" + "?max-results=0",
                                                                            null,
                                                                            headers);
                
                job = new FileJob(url, useridFilename, "xml", true);
        
                task = new FileTask(job, handlerProgress, null, 0, FileTask.Priority.HIGH);
                if(task.process())
                {
                    String text = FileHelper.inputFileAsString(FileHelper.getFile(useridFilename));
                    int indexuserid = text.indexOf("<gphoto:user>") + "<gphoto:user>".length();
                    int enduserid = text.indexOf("</gphoto:user>", indexuserid);
                    
                    int indexnickname = text.indexOf("<gphoto:nickname>") + "<gphoto:nickname>".length();
                    int endnickname = text.indexOf("</gphoto:nickname>", indexnickname);
                    
                    String userid = text.substring(indexuserid, enduserid);
                    String nickname = text.substring(indexnickname, endnickname);
                    
                    user.setNickname(nickname);
                    user.setUserId(userid);
                }
                
                r = user;
            }
        } 
        catch(Exception e)
        {
            r = null;
            lastError = Status.RESULT_ERROR_PARSING_FAILED;
        }
        
        return r;
    }
    
    /**
     * Return a task to fetch the user contact list
     * 
     * @param userid Caller's userid
     * @param handlerProgress Handler to send update messages to the caller
     * @param handlerDone Handler to send update completion messages to the caller
     * 
     * @return FileTask
     */
    @Override
    public FileTask getUserContactsTask(String userid, Handler handlerProgress, Handler handlerDone)
    {
        HttpGet url = getUserContactsRequest(userid);
        String filename  = FileHelper.getFeedPath("0_" + userid + "_contacts.json");
        
        FileJob job = new FileJob(url, filename, "xml", true);

        FileTask newTask = new FileTask(job, handlerProgress, handlerDone, 0, FileTask.Priority.HIGH);

        return newTask;
    }

    /**
     * Return album photos FileTask to retrieve info
     * 
     * @param userid Caller's userid
     * @param albumId Album Id
     * @param handlerProgress Snd message to when dl progress changes
     * @param handlerDone Send message to when dl is complete
     * 
     * @return FileTask
     */
    @Override
    public FileTask getAlbumPhotosTask(String userid, String albumId,  Handler handlerProgress, Handler handlerDone, boolean isReload)
    {
        HttpGet url = getAlbumPhotosRequest(userid, albumId, 0, "150c,912,1024,1152,1280,1440,1600", "800");
        String filename = FileHelper.getFeedPath("0_" + userid + "-" + albumId + ".xml");
        
        FileJob job = new FileJob(url, filename, "xml", isReload);

        FileTask newTask = new FileTask(job, handlerProgress, handlerDone, 0, FileTask.Priority.HIGH);
        
        return newTask;	
    }

    /**
     * Return user album list FileTask to retrieve info
     * 
     * @param userid Caller's userid
     * @param what message to when dl progress changes
     * @param handlerProgress Handler for loading progress messages.
     * @param handlerDone Handler for loading completion message.
     *
     * @return FileTask
     */
    @Override
    public FileTask getUserAlbumsTask(String userid, int what, Handler handlerProgress, Handler handlerDone, boolean isReload)
    {
    	HttpGet url = getUserAlbumsRequest(userid, 0, "144c");
        String filename  = FileHelper.getFeedPath("0_" + userid + ".xml");
        
        FileJob job = new FileJob(url, filename, "xml", isReload);

        FileTask newTask = new FileTask(job, handlerProgress, handlerDone, what, FileTask.Priority.HIGH);
        
        return newTask;
    }
    
    /**
     * Return the FileTask to retrieve user exif infos. Not needed for Picasa
     * 
     * @param photoid Photo Id
     * @param position Message to add on post
     * @param handlerProgress Handler for dl progress
     * @param handlerDone Handler for dl done message
     * @param forceReload if true, no caching.. will redl
     * 
     * @return null
     */
	@Override
	public FileTask getPhotoExifsTask(String photoid, int position, Handler handlerProgress, Handler handlerDone, boolean forceReload)
	{
		return null;
	}
    
    /**
     * Returns a HttpRequest to DL an user contact list
     * 
     * @param userid User Id of caller
     * 
     * @return url
     */
    private static HttpGet getUserContactsRequest(String userid)
    {
        String url = BASEURL + (userid == null ? "default" : userid) + "/contacts";

        ParamsPairs params = new ParamsPairs();
        params.put("fields", URLEncoder.encode("entry(gphoto:user,gphoto:nickname)"));

        return HttpRequestFactory.getHttpGetZipRequest(url, params, getAuthHeaders());
    }
    
    /**
     * Return a ParamsPairs with the AuthSub and GData headers set
     * 
     * @return null if error happened, ParamsPairs otherwise.
     */
    private static ParamsPairs getAuthHeaders()
    {
        ParamsPairs params = null;
        
        try
        {
            params = new ParamsPairs();
            
            Credentials user = Preferences.getPicasaCredentials();
            
            if(!user.getAnonymous())
            {
                params.put("Authorization", "AuthSub token=" + user.getToken());
            }
            
            params.put("GData-Version", 2);
        }
        catch(Exception e)
        {
            params = null;
        }
        
        return params;
    }
    
    /**
     * Returns a HttpRequest to DL an album list
     * 
     * @param userid Picasa user Id
     * @param maxResults Max number of results desired
     * @param thumbSize Size of thumbnails
     * 
     * @return url
     */
    private static HttpGet getUserAlbumsRequest(String userid, int maxResults, String thumbSize)
    {
    	String url = BASEURL + Uri.encode(userid);

        ParamsPairs params = new ParamsPairs();
        params.put("kind", "album");
        params.put("access", "visible");
        params.put("fields", URLEncoder.encode("entry(title,gphoto:numphotos,gphoto:id,"+
        										"updated,published,media:group(media:thumbnail),media:group(media:description))"));
        if (maxResults > 0)
            params.put("max-results", maxResults);
        
        if(thumbSize.length() > 0)
            params.put("thumbsize", thumbSize);

        return HttpRequestFactory.getHttpGetZipRequest(url, params, getAuthHeaders());        
    }

    /**
     * Returns a HttpRequest to DL an album photos
     * 
     * @param userid ID of user that owns the album
     * @param albumId Picasa album ID
     * @param maxResults Max desired number of results
     * @param thumbSize Thumbnail size
     * @param imgSize Image size
     * 
     * @return url
     */
    private static HttpGet getAlbumPhotosRequest(String userid, String albumId, int maxResults, String thumbSize, String imgSize)
    {
        String url = BASEURL + userid + "/albumid/" + albumId;

        ParamsPairs params = new ParamsPairs();
        params.put("kind", "photo");
        params.put("access", "visible");
        params.put("fields", URLEncoder.encode("updated,entry(title,gphoto:id,updated,published,summary,media:group(media:thumbnail),media:group(media:content),exif:tags(exif:fstop,exif:exposure,exif:model,exif:iso,exif:focallength,exif:time))"));
        if(maxResults > 0)
            params.put("max-results", maxResults);
        
        if(imgSize.length() > 0)
            params.put("imgmax", imgSize);
        
        if(thumbSize.length() > 0)
            params.put("thumbsize", thumbSize);
        
        return HttpRequestFactory.getHttpGetZipRequest(url, params, getAuthHeaders());
    }
    
    /**
     * Convert a date from the feed's timestamp format
     * 
     * @param data String to convert
     * 
     * @return Date
     */
    public static Date convertDate(String data)
    {
        Date r = null;
        
        try 
        {
            synchronized(df)
            {
                String s = data.replaceAll("Z", "+0000");
                r = df.parse(s);
            }
        } 
        catch (Exception e) 
        {
        	r = null;
        }
        
        return r;
    }
    
    /**
     * Convert a GPS location from string "A B" to PointF(A,B)
     * 
     * @param data String to convert
     * 
     * @return PointF
     */
    public static PointF convertLocation(String data)
    {
        PointF r = null;

        try 
        {
            String[] s = data.split(" ");
            
            if(s.length != 2)
                r = null;
            else
                r = new PointF(Float.parseFloat(s[0]), Float.parseFloat(s[1]));
        } 
        catch (Exception e) 
        {
        	r = null;
        }

        return r;
    }

	/**
     * Not used for Picasa; always returns null
     * 
     * @param username Username
     * 
     * @return null
	 * @throws FeedLoader.FeedLoaderException 
     */
	@Override
	public String getUserIdFromUsername(String username) throws FeedLoader.FeedLoaderException
	{
		return null;
	}

	/**
     * Not used for Picasa; always returns null
     * 
     * @param username Username
     * @param handlerProgress Handler for loading progress messages.
     * @param handlerDone Handler for loading completion message.
     * @param forceReload if true, no caching.. will redl
     * 
     * @return null
     * 
     * @throws FeedLoader.FeedLoaderException 
     */
	@Override
	public FileTask getUserIdTask(String username, Handler handlerProgress, Handler handlerDone, boolean forceReload) 
	                                    throws FeedLoader.FeedLoaderException
	{
		return null;
	}
}
