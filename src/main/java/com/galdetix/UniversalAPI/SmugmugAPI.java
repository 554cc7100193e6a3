package com.galdetix.UniversalAPI;

import android.net.Uri;
import android.os.Handler;

import com.galdetix.Data.Credentials;
import com.galdetix.Loaders.FeedLoader;
import com.galdetix.Loaders.FileJob;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Loaders.HttpRequestFactory;
import com.galdetix.Loaders.ParamsPairs;
import com.galdetix.Utils.Crypto;
import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.Preferences;
import com.galdetix.Utils.Status;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the UniversalAPI interface using the Smugmug API
 */
public class SmugmugAPI extends UniversalAPI
{
    private static final String BASEURL = "https://api.smugmug.com/services/api/json/1.2.2/";
    private static final String AUTHURL = "https://api.smugmug.com/services/oauth/authorize.mg";
    private static final String APIKEY = "YOUR_SMUGMUG_API_KEY";
    private static final String APISECRET = "YOUR_SMUGMUG_API_SECRET";
    
    private static final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.US);
    static
    {
      df.setTimeZone(TimeZone.getDefault());
    }

    private static final Random nonceGenerator;
    static
    {
        nonceGenerator = new Random(new Date().getTime());
    }

    private static final long MAX_SESSION_AGE_IN_MS = 180000L; // 3 mins
    
    /**
     * After web authorization is complete, call this function to get tokens
     * 
     * @param creds Credentials
     *          Initial credentials with login token set. Function will fill in other info.
     * @param handlerProgress Handler to send update messages to the caller
     * 
     * @return null if error, filled in Credentials otherwise
     */
    @Override
    public Credentials getAuthorizationTokens(Credentials creds, Handler handlerProgress)
    {
        Credentials r = null;
        
        try 
        {
            String filename = FileHelper.getFeedPath("smugmug.token");             
            
            ParamsPairs params = new ParamsPairs();
            params.put("method", "smugmug.auth.getAccessToken");
            params.put("oauth_token", creds.getToken());
            
            //signature uses token secret as part of the key.
            params = oAuthParamsPairs(params, creds.getSecret());
            
            HttpGet url = HttpRequestFactory.getHttpGetZipRequest(BASEURL, params, null);
            
            FileJob job = new FileJob(url, filename, "json", true);

            FileTask task = new FileTask(job, handlerProgress, null, 0, FileTask.Priority.HIGH);
            
            if(!task.process())
            {
                r = null;
                lastError = task.getStatus();
            }
            else
            {
                String jsonString = FileHelper.inputFileAsString(FileHelper.getFile(filename));
                JSONObject json = new JSONObject(jsonString);
                
                //fill in other credentials info 
                String token = json.getJSONObject("Auth").getJSONObject("Token").getString("id");
                String secret = json.getJSONObject("Auth").getJSONObject("Token").getString("Secret");
                String nickname = json.getJSONObject("Auth").getJSONObject("User").getString("DisplayName");
                String id = json.getJSONObject("Auth").getJSONObject("User").getString("NickName");
                
                creds.setToken(token);
                creds.setSecret(secret);
                creds.setUserId(id);
                creds.setNickname(nickname);
                
                r = creds;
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
     * Get a web authorization url
     * 
     * @param handlerProgress Handler to send update messages to the caller
     * 
     * @return web auth url
     */
    @Override
    public String getAuthorizationUrl(Handler handlerProgress)
    {
        //first we get a unauthorized token
        String filename = FileHelper.getFeedPath("smugmug.token");   
        
        ParamsPairs params = new ParamsPairs();
        params.put("method", "smugmug.auth.getRequestToken");
        
        //signature uses request token secret as part of the key. In this case it's "", not null.
        params = oAuthParamsPairs(params, "");
        
        HttpGet url = HttpRequestFactory.getHttpGetZipRequest(BASEURL, params, null);
        
        FileJob job = new FileJob(url, filename, "json", true);

        FileTask task = new FileTask(job, handlerProgress, null, 0, FileTask.Priority.HIGH);
        
        String r = null;
        
        if(!task.process())
        {
            r = null;
            lastError = task.getStatus();
        }
        else
        {
            try
            {
                String jsonString = FileHelper.inputFileAsString(FileHelper.getFile(filename));
                JSONObject json = new JSONObject(jsonString);
                
                String token = json.getJSONObject("Auth").getJSONObject("Token").getString("id");
                String secret = json.getJSONObject("Auth").getJSONObject("Token").getString("Secret");
                
                if(token != null && secret != null && !token.equals("null") && !secret.equals("null"))
                {  
                    params = new ParamsPairs();
                    params.put("oauth_token", token);
                    params.put("oauth_secret", secret);
                    params.put("Access", "Full");
                    params.put("Permissions", "Read");
                    
                    r = HttpRequestFactory.getHttpGetZipRequest(AUTHURL, params, null)
                                                                        .getURI()
                                                                        .toASCIIString();
                }
            }
            catch(Exception e)
            {
                r = null;
                lastError = Status.RESULT_ERROR_PARSING_FAILED;
            }
        }
        
        return r;
    }
    
    /**
     * Return a task to fetch the user contact list
     * 
     * @param userid Caller's UserId
     * @param handlerProgress Handler to report task progress
     * @param handlerDone Handler to report task completion
     * 
     * @return FileTask
     */
    @Override
    public FileTask getUserContactsTask(String userid, Handler handlerProgress, Handler handlerDone)
    {
        HttpGet url = SmugmugAPI.getUserContactsRequest(userid);       
        String filename  = FileHelper.getFeedPath("1_" + userid + "_contacts.json");
        
        FileJob job = new FileJob(url, filename, "json", true);
        FileTask newTask = new FileTask(job, handlerProgress, handlerDone, 0, FileTask.Priority.HIGH);
        return newTask;
    }

    /**
     * Return a task to get a contact's album list
     * 
     * @param userid Username to get the albums to
     * @param handlerProgress Handler to report task progress
     * @param handlerDone Handler to report task completion
     * 
     * @return FileTask
     */
    @Override
    public FileTask getUserAlbumsTask(String userid, int what, Handler handlerProgress, Handler handlerDone, boolean isReload)
    {
        HttpGet url = getUserAlbumsRequest(userid);
        String filename  = FileHelper.getFeedPath("1_" + userid + ".json");
        
        FileJob job = new FileJob(url, filename, "json", isReload);
        job.CheckNewer = false;
        FileTask newTask = new FileTask(job, handlerProgress, handlerDone, what, FileTask.Priority.HIGH);
        return newTask;
    }
    
    /**
     * Return an album FileTask to retrieve pertinent info
     * 
     * @param userid Caller's UserId
     * @param albumId Album Id to get info from
     * @param handlerProgress Handler to report task progress
     * @param handlerDone Handler to report task completion
     * 
     * @return FileTask
     */
    @Override
    public FileTask getAlbumPhotosTask(String userid, String albumId,  Handler handlerProgress, Handler handlerDone, boolean isReload)
    {
        String albumkey = albumId.substring(albumId.indexOf('_') + 1);
        String albumid = albumId.substring(0, albumId.indexOf('_'));
        String passwd = Preferences.getPassword(albumId);
        
        HttpGet url = SmugmugAPI.getAlbumPhotosRequest(albumid, albumkey, passwd);
        String filename = FileHelper.getFeedPath(albumid + "_" + albumkey + ".json");
        
        FileJob job = new FileJob(url, filename, "json", isReload);

        job.CheckNewer = false;
        
        FileTask newTask = new FileTask(job, handlerProgress, handlerDone, 0, FileTask.Priority.HIGH);
        
        return newTask;
    }
    
    /**
     * Return a PhotoInfo FileTask to retrieve pertinent info
     * 
     * @param photoid Photo Id to get info from
     * @param position Position to returnin message to
     * @param handlerProgress Handler to send update messages to the caller
     * @param handlerDone Handler to send update completion messages to the caller
     * 
     * @return FileTask
     */
    @Override
    public FileTask getPhotoExifsTask(String photoid, int position, Handler handlerProgress, Handler handlerDone, boolean isReload)
    {
        String imagekey = photoid.substring(photoid.indexOf('_') + 1);
        String imageid = photoid.substring(0, photoid.indexOf('_'));
        
        HttpGet url = SmugmugAPI.getPhotoExifsRequest(imageid, imagekey);
        String filename = FileHelper.getFeedPath(imageid + "_" + imagekey + "-exifs.json");
        
        FileJob job = new FileJob(url, filename, "json", isReload);

        job.CheckNewer = false;
        
        FileTask newTask = new FileTask(job, handlerProgress, handlerDone, position, FileTask.Priority.MEDIUM);
        
        return newTask;	
    }

    /**
     * Create OAuth parameters
     * 
     * @param params ParamsPairs to use in the OAuth signature
     * @param tokenSecret Secret key
     * 
     * @return ParamsPairs
     */
    private static ParamsPairs oAuthParamsPairs(ParamsPairs params, String tokenSecret)
    {
        Long currentTime = new Date().getTime();        

        params.put("oauth_consumer_key", APIKEY);
        params.put("oauth_nonce", nonceGenerator.nextLong());
        params.put("oauth_signature_method", "HMAC-SHA1");
        params.put("oauth_timestamp", currentTime / 1000);
        
        String signatureBase = "GET&" +
                              URLEncoder.encode(BASEURL) + "&" + 
                              URLEncoder.encode(params.toString());
        
        String signatureKey = APISECRET + "&" + (tokenSecret != null ? tokenSecret : "");
        
        params.put("oauth_signature", URLEncoder.encode(Crypto.sha1(signatureBase, signatureKey)));
        
        return params;        
    }
    
    /**
     * Sign parameters with appropriate OAuth or SessionId
     * 
     * @param params ParamsPairs to sign 
     * 
     * @return ParamsPairs
     */
    private static ParamsPairs signParamsPairs(ParamsPairs params)
    {
        try
        {
            Credentials creds = Preferences.getSmugmugCredentials();
            
            if(creds.getAnonymous())
            {
                if(creds.getSessionIdAge() > MAX_SESSION_AGE_IN_MS)
                {
                    creds.setSessionId(SmugmugAPI.getSessionId(null, null)[0]);
                }
                
                params.put("SessionID", creds.getSessionId());
            }
            else
            {
                if(creds.getToken() != null && creds.getSecret() != null)
                {
                    params.put("oauth_token", creds.getToken());
                    params = SmugmugAPI.oAuthParamsPairs(params, creds.getSecret());
                }
            }
        }
        catch(Exception e)
        {
            //just leave params as is
        }
        
        return params;        
    }
    
    /**
     * Returns a HttpRequest to DL an user contact list
     * 
     * @param userId userID of caller
     * 
     * @return url
     */
    private static HttpGet getUserContactsRequest(String userId)
    {
        /*
         * calls the generic BASEURL with a method included in the arguments
         */
        
        ParamsPairs params = new ParamsPairs();
        params.put("method", "smugmug.friends.get");

        params = signParamsPairs(params);            
        
        return HttpRequestFactory.getHttpGetZipRequest(BASEURL, params, null);
    }
    
    /**
     * Returns a HttpRequest to DL an album list
     * 
     * @param userId userID to get the album to
     * 
     * @return url
     */
    private static HttpGet getUserAlbumsRequest(String userId)
    {
        /*
         * calls the generic BASEURL with a method included in the arguments
         */

        ParamsPairs params = new ParamsPairs();
        params.put("method", "smugmug.albums.get");
        params.put("Extras", URLEncoder.encode("Description,ImageCount,LastUpdated,Passworded,Password,Highlight"));
        params.put("NickName", Uri.encode(userId));
        
        params = signParamsPairs(params);
        
        return HttpRequestFactory.getHttpGetZipRequest(BASEURL, params, null);
    }
    
    /**
     * Returns a HttpRequest to DL an album photos
     * 
     * @param albumid Album ID
     * @param albumkey Album Key
     * @param password Album password
     * 
     * @return url
     */
    private static HttpGet getAlbumPhotosRequest(String albumid, String albumkey, String password)
    {
        /*
         * calls the generic BASEURL with a method included in the arguments
         */

        ParamsPairs params = new ParamsPairs();
        params.put("method", "smugmug.images.get");
        params.put("Extras", URLEncoder.encode("FileName,Caption,LastUpdated,Latitude," +
                                                   "Longitude,SmallURL,MediumURL,LargeURL," +
                                                   "XLargeURL,X2LargeURL,X3LargeURL"));      
        params.put("AlbumKey", albumkey);
        params.put("AlbumID", albumid);
        if(password != null)
            params.put("Password", Uri.encode(password));
       
        
        params = signParamsPairs(params);
        
        return HttpRequestFactory.getHttpGetZipRequest(BASEURL, params, null);
    }
    
    /**
     * Returns a HttpRequest to DL the exif information of a specific photo
     * 
     * @param imageid Image ID
     * @param imagekey Image Key
     * 
     * @return url
     */
    private static HttpGet getPhotoExifsRequest(String imageid, String imagekey)
    {
        /*
         * calls the generic BASEURL with a method included in the arguments
         */

        ParamsPairs params = new ParamsPairs();
        params.put("method", "smugmug.images.getEXIF");
        params.put("ImageKey", imagekey);
        params.put("ImageID", imageid);        
        
        params = signParamsPairs(params);
        
        return HttpRequestFactory.getHttpGetZipRequest(BASEURL, params, null);
    }
    
    /**
     * Generate a URL to download a photo directly
     * 
     * @param photokey Photo Key
     * @param photoid Photo ID
     * @param photosize Photo Size
     * @param host Photo's host name
     * 
     * @return url
     */
    public static String getDirectPhotoUrl(String photokey, String photoid, String photosize, String host)
    {
        /*
         * construct the uri from photoid, photokey and size
         */
        
        return "http://" + (host == null ? "www.smugmug.com" : host) + "/photos/" + photoid + "_" + photokey + "-" + photosize + ".jpg"; 
    }
    
    /**
     * Generate a URL to download a albumthumb directly
     * 
     * @param albumkey Album Key
     * @param albumid Album ID
     * @param albumthumbsize Album Thumb Size
     * @param host Album's host name
     * 
     * @return url
     */
    public static String getDirectAlbumThumbUrl(String albumkey, String albumid, String albumthumbsize, String host)
    {
        /*
         * construct the uri from albumid, albumkey and size
         */
        
        return "http://" + (host == null ? "www.smugmug.com" : host) + "/photos/random.mg?AlbumID="+albumid+"&Size="+albumthumbsize+"&AlbumKey="+albumkey;
    }
 
    /**
     * Get a session id.
     * 
     * @param username Username credential
     * @param password Password credential
     * 
     * @return sessionid
     * 
     * @throws Exception
     * @throws FileNotFoundException
     * @throws IOException
     * @throws NullPointerException
     * @throws JSONException
     */
    private static String[] getSessionId(String username, String password) 
    throws Exception, FileNotFoundException, IOException, NullPointerException, JSONException
    {
        String SESSIONIDFILENAME = FileHelper.getFeedPath("smugmug.sessionid");  
       
        ParamsPairs params = new ParamsPairs();
        params.put("APIKey", APIKEY);
        
        if(   username != null && password != null
           && username.length() > 0 && password.length() > 0 )
        {
            params.put("method", "smugmug.login.withPassword");
            params.put("EmailAddress", Uri.encode(username));
            params.put("Password", Uri.encode(password));
        }
        else
        {   
            params.put("method", "smugmug.login.anonymously");
        }

        HttpGet url = HttpRequestFactory.getHttpGetZipRequest(BASEURL,
                                                              params,
                                                              null);
        
        FileJob job = new FileJob(url, SESSIONIDFILENAME, "json", true);

        FileTask task = new FileTask(job, null, null, 0, FileTask.Priority.HIGH);
            
        if(!task.process())
            throw new Exception("Login Failed - could not download authentication token");

        String jsonString = FileHelper.inputFileAsString(FileHelper.getFile(SESSIONIDFILENAME));
        JSONObject json = new JSONObject(jsonString);
        
        String sessionId = json.getJSONObject("Login").getJSONObject("Session").getString("id");
        String nickName;
        
        if(json.getJSONObject("Login").optJSONObject("User") != null)
        {
            nickName = json.getJSONObject("Login").getJSONObject("User").getString("NickName");
        }
        else
        {
            nickName = null;
        }
        
        return new String[] { sessionId, nickName };
    }

    /**
     * Not used for Smugmug; always returns null
     * 
     * @param username Username
     * 
     * @return null
     */
    @Override
    public FileTask getUserIdTask(String username, Handler handlerProgress, Handler handlerDone, boolean forceReload) 
    throws FeedLoader.FeedLoaderException
    {
        return null;
    }

    /**
     * Not used for Smugmug; always returns null
     * 
     * @param username Username
     * 
     * @return null
     */
    @Override
    public String getUserIdFromUsername(String username) throws FeedLoader.FeedLoaderException
    {
        return null;
    }
    
    public static Date convertDate(String data)
    {
        Date r = null;
        
        if (data==null)
        	return null;
        
        try 
        {
            synchronized(df)
            {
                r = df.parse(data);
            }
        } 
        catch (Exception e) 
        {
        	r = null;
        }
        
        return r;
    }

}
