/*
 * Models one user account on a photo provider, built either by a per-provider factory from an XML
 * pull parser or JSON object, or by the constructor and setters. Its display text depends on
 * whether the album count is known and on the provider credentials held in Preferences. The album
 * list and tag are transient, so they are lost on serialization; the album list is then reloaded
 * lazily from a cache file whose name comes from getFileName.
 */
package com.galdetix.Data;

import com.galdetix.Loaders.AlbumSetLoader;
import com.galdetix.R;
import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.Preferences;
import com.galdetix.Utils.TextHelper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Account extends ThumbnailItem implements Serializable
{
	private static final long serialVersionUID = -1388728801937694799L;
	private String username;
	private String displayname;
	private Date updated;
	private String userid;
	
	/**
	 * -1 means the album count is not known yet. getSummary and getAdditionalInfos test numalbums
	 * >= 0 before they show a count or a date.
	 */
	private int numalbums = -1;
	private boolean track = true;
	
	private Image thumbnail;					// Thumbnail provided by account
	private Image preferedthumbnail;			// Prefered cover
	/**
	 * Because this is transient, it is null again after deserialization, and getAlbumsFromCache
	 * reloads it from disk.
	 */
	private transient List<Album> albums = null;// albums cache
		
	private Provider provider;
	/**
	 * Being transient, the tag does not survive serialization.
	 */
	private transient Object tag = null;		// Content provider spec. data

	//==================================================
	// Constructors
	//==================================================
	public Account()
	{
		albums = null;
	}
	
	public Account(String username, String displayname, Provider provider, boolean track)
	{
		this.username = username;
		this.displayname = displayname;
		this.provider = provider;
		this.track = track;
	}
	
	//==================================================
	// Properties
	//==================================================
	public String getUserName() { return username; }
	public String getDisplayName() { return displayname; }
	public Date getUpdated() { return updated; }
	public boolean isTracked() { return track; }
	public int getNumAlbums() { return numalbums; }
	/**
	 * A preferred cover, when set, wins over the provider thumbnail. Setting it back to null
	 * brings the provider thumbnail back.
	 */
	@Override
	public Image getThumbnail() { return preferedthumbnail!=null?preferedthumbnail:thumbnail; }
	@Override
	public boolean getThumbnailVisible() { return true; }
	public Provider getProvider() { return provider; }
	@Override
	public boolean isHighlight() { return false; }
	@Override
	public String getTitle() { return displayname; }
	/**
	 * Only the Flickr and Facebook factories set userid; for the other accounts this falls back to
	 * username.
	 */
	public String getUserId() { return (userid == null)?username:userid; }
	public Image getPreferedThumbnail() { return preferedthumbnail; }	
	public Object getTag() { return tag; }

	//==================================================
	// Setters
	//==================================================
	public void setTag(Object tag)
	{
		this.tag = tag;
	}
	
	public void setUpdated(Date date)
	{
		updated = date;
	}
	
	public void setUserName(String username)
	{
		this.username = username;
	}
	
	public void setUserId(String userid)
	{
		this.userid = userid;
	}
	
	public void setDisplayName(String name)
	{
		displayname = name;
	}
	
	public void setNumAlbums(int numalbums)
	{
		this.numalbums = numalbums;
	}
	
	public void setTrack(boolean track)
	{
		this.track = track;
	}
	
	/**
	 * A null image is ignored so any earlier thumbnail is kept, unlike setPreferedThumbnail, which
	 * accepts null to clear.
	 */
	public void setThumbnail(Image image)
	{
		if(image!=null) 
			thumbnail = image;
	}
	
	public void setPreferedThumbnail(Image image)
	{
		preferedthumbnail = image;
	}
	
	public void setProvider(Provider provider)
	{
		this.provider = provider;
	}
		
	//==================================================
	// Methods
	//==================================================
	@Override
	public String getSummary() 
	{ 
		// With numalbums -1 this gives the "album not loaded" text. With numalbums 3 and updated
		// null it gives an empty string. With numalbums 3 and a date set it gives the last-updated
		// line.
		return (numalbums >= 0)?(updated != null)?TextHelper.T(R.string.ui_last_updated_on, mDateFormat.format(updated)):"":TextHelper.T(R.string.ui_album_not_loaded);
	}	

	@Override
	public String getAdditionalInfos()
	{
		String infos = "";
		// Full access needs stored credentials that are not anonymous, and
		// Credentials.getAnonymous reports anonymous whenever it has no token. Otherwise a LOCAL
		// account shows the folder held in username, and every other provider shows anonymous
		// access.
		if(Preferences.getCredentials(provider) != null && Preferences.getCredentials(provider).getAnonymous() == false)
			infos += TextHelper.T(R.string.ui_full_access);
		else 
		{
			if(provider != Provider.LOCAL) infos += TextHelper.T(R.string.ui_anonymous_access);
			else infos += TextHelper.T(R.string.ui_all_photos_under, username);
		}
		// A count of 0 still adds a line here; only the unknown value -1 is skipped.
		if(numalbums >= 0) infos += "\n" + TextHelper.T(R.string.ui_x_albums, ""+numalbums);
		return infos;
	}
	
	/**
	 * Reads from the parser's current element up to its matching end tag. level starts at 1 for
	 * the enclosing element, rises on each start tag and falls on each end tag. Text goes to the
	 * latest start tag name, upper-cased: USER sets username, NICKNAME sets displayname, and other
	 * tags are ignored.
	 */
	public static Account fromPicasaFeed(XmlPullParser xpp) throws XmlPullParserException, IOException
	{
		Account account = new Account();
		account.provider = Provider.PICASA;
		account.track = true;
		
		int eventtype = xpp.next();
		int level=1;
		String prop = "";
		while(level > 0)
		{
			if(eventtype == XmlPullParser.START_TAG)
			{
				prop = xpp.getName().toUpperCase();
				level++;
			}
			else if(eventtype == XmlPullParser.END_TAG)
			{
				level--;
				// Clearing prop keeps text that follows a closing tag from being assigned to the
				// element that was just closed.
				prop = "";
			}
			else if(eventtype == XmlPullParser.TEXT)
			{
				String text = xpp.getText();
				if(text != null && text.length()>0)
				{
					if(prop.equals("USER"))
						account.username = text;
					else if(prop.equals("NICKNAME"))
						account.displayname = text;
				}
			}
			// The parser is not advanced once level reaches 0, so it is left on the enclosing end
			// tag.
			if(level>0) eventtype = xpp.next();
		}
		return account;
	}
	
	public static Account fromSmugmugFeed(JSONObject json_account) throws JSONException
	{
		Account account = new Account();
		
		account.username = json_account.getString("NickName");
		account.displayname = json_account.getString("DisplayName");
		account.provider = Provider.SMUGMUG;
		account.track = true;
		
		return account;
	}
	
	public static Account fromPhotobucketFeed(JSONObject json_account) throws JSONException
	{
		Account account = new Account();
		
		account.username = json_account.optString("name");
		account.displayname = account.username;
		account.provider = Provider.PHOTOBUCKET;
		// Photobucket accounts start untracked, unlike the other factories.
		account.track = false;
		
		return account;
	}

	public static Account fromFlickrFeed(JSONObject json_account) throws JSONException
	{
		Account account = new Account();
		
		account.userid = json_account.getString("nsid");
		
		account.username = json_account.getString("username");
		// optString yields an empty string when realname is absent, so the check below falls back
		// to username.
		account.displayname = json_account.optString("realname");
		if(account.displayname == null || account.displayname.length() == 0)
			account.displayname = account.username;
		
		account.provider = Provider.FLICKR;
		account.track = true;
		
		return account;
	}
	
	public static Account fromFacebookFeed(JSONObject json_account) throws JSONException
	{
		Account account = new Account();
		
		// The Facebook id serves as both userid and username, so getFileName and equals key on it.
		account.userid = json_account.getString("id");
		account.username = account.userid;
		account.displayname = json_account.getString("name");
		
		account.provider = Provider.FACEBOOK;
		account.track = true;
		
		return account;
	}
	
	/**
	 * Returns the in-memory list if there is one. Otherwise it asks a loader for this provider to
	 * read the feed file "<provider>_<username>.bin". The list is stored only after a successful
	 * load; on failure a fresh empty list is returned and not kept, so the next call tries the
	 * disk again.
	 */
	public List<Album> getAlbumsFromCache()
	{
		if(albums != null) return albums;
		else
		{
			AlbumSetLoader loader = AlbumSetLoader.getAlbumSetLoader(provider, null, FileHelper.getFeedPath(getFileName("bin")), false);
			if(loader == null || loader.loadFromCache() == false) return new ArrayList<Album>();
			else albums = loader.getAlbumList();
			return albums;
		}
	}
	
	public String getFileName(String extension)
	{
		// If provider.toInt() returns 2 and username is "bob", "bin" gives "2_bob.bin" and a null
		// extension gives "2_bob".
		return provider.toInt() + "_" + username + (extension!=null?("." + extension):"");
	}

	@Override
	public String toString()
	{
		return getTitle();
	}	
	
	@Override
	public boolean equals(Object o)
	{
		if(o instanceof Account == false) return false;
		Account other = ((Account)o);
		// Identity is the provider plus username; display name, userid and counts are ignored. The
		// == test lets two null usernames compare equal.
		return other.provider == this.provider && (other.username == this.username || other.username.equals(this.username));
	}
}
