/*
 * Models one photo album, either from a remote provider feed or from a local folder. Per-provider
 * factories map feed fields to id, title, summary, dates, photo count and a small thumbnail whose
 * local path is derived from the album id. DateComparator, which compareTo also uses, orders
 * albums newest first, and NumPhotosComparator orders them by photo count. getAdditionalInfos
 * builds its display text only from the fields that are present.
 */
package com.galdetix.Data;

import com.galdetix.R;
import com.galdetix.UniversalAPI.FacebookAPI;
import com.galdetix.UniversalAPI.FlickrAPI;
import com.galdetix.UniversalAPI.PicasaAPI;
import com.galdetix.UniversalAPI.SmugmugAPI;
import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.Preferences;
import com.galdetix.Utils.TextHelper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Album extends ThumbnailItem implements Serializable, Comparable<Album>
{
	private static final long serialVersionUID = -3440593067199771809L;

	/**
	 * Newest first: the arguments are swapped. Creation dates are used when both albums have one,
	 * otherwise update dates when both have one, otherwise the albums count as equal. An album
	 * with only a created date against one with only an updated date returns 0.
	 */
	public static Comparator<Album> DateComparator = new Comparator<Album>()
	{
		public int compare(Album object1, Album object2) 
		{
			if(object1.created != null && object2.created != null)
				return object2.created.compareTo(object1.created);
			else if(object1.updated != null && object2.updated != null)
				return object2.updated.compareTo(object1.updated);
			else 
				return 0;
		};
	};
	
	/**
	 * Descending count: for albums with 10 and 3 photos, 3 - 10 = -7, so the 10-photo album comes
	 * first. An unknown count of -1 sorts after any real count.
	 */
	public static Comparator<Album> NumPhotosComparator = new Comparator<Album>() 
	{
		public int compare(Album object1, Album object2) 
		{
			return object2.numphotos - object1.numphotos;
		};
	};
	
	private String id;
	private String title;
	private String summary;
	private String subtitle;
	private Date updated;
	private Date created;

	/**
	 * -1 means unknown; getAdditionalInfos shows the count only when it is above 0.
	 */
	private int numphotos = -1;
	private boolean highlight = false;
	private boolean ispublic = true;
	
	private Image thumbnail = null;
	private transient Object tag = null;
	
	public Object getTag() { return tag; }
	public void setTag(Object tag) { this.tag = tag; }
	public String getId() { return id; }
	@Override
	public String getTitle() { return title; }
	public String getSubtitle() { return subtitle; }
	@Override
	public String getSummary() { return summary; }
	@Override
	public boolean getThumbnailVisible() { return true; }
	public Date getUpdated() { return updated; }
	public Date getCreated() { return created; }
	/**
	 * Falls back to updated; it is null when neither date is set, as with Flickr albums.
	 */
	public Date getCreatedOrUpdated() { return (created==null)?updated:created; }
	public boolean isPublic() { return ispublic; }
	public int getNumPhotos() { return numphotos; }
	@Override
	public boolean isHighlight() { return highlight; }
	@Override
	public Image getThumbnail() { return thumbnail; }
	
	public void setHighlight(boolean value)
	{
		highlight = value;
	}
	
	/**
	 * A null image is ignored, so an existing thumbnail is never cleared through this setter.
	 */
	public void setThumbnail(Image image)
	{
		if(image!=null) 
			this.thumbnail = image;
	}
	
	@Override
	public String getAdditionalInfos() 
	{ 
		String infos = "";
		// Each present field adds a line ending in a newline. The protected-album text comes last,
		// with no newline after it.
		infos += (updated != null)?TextHelper.T(R.string.ui_last_updated_on, mDateFormat.format(updated)) + "\n":"";
		infos += (created != null)?TextHelper.T(R.string.ui_created_on, mDateFormat.format(created)) + "\n":"";
		infos += (numphotos > 0)?TextHelper.T(R.string.ui_x_photos, ""+numphotos) + "\n":"";
		infos += (!ispublic)?TextHelper.T(R.string.ui_protected_album):""; 
		
		return infos;
	}
		
	/**
	 * Builds a bare album: no dates, count left at -1, no thumbnail.
	 */
	public static Album makeAlbum(String id, String title, String summary)
	{
		Album newalbum = new Album();
		newalbum.id = id;
		newalbum.title = title;
		newalbum.summary = summary;
		newalbum.thumbnail = null;
		return newalbum;
	}
	
	/**
	 * Uses the same depth counting as Account.fromPicasaFeed. A THUMBNAIL start tag, however, is
	 * handed to Image.fromPicasaFeed and does not raise level.
	 */
	public static Album fromPicasaFeed(XmlPullParser xpp) throws XmlPullParserException, IOException
	{
		Album album = new Album();
		
		int eventtype = xpp.next();
		int level=1;
		String prop = "";
		while(level > 0)
		{
			if(eventtype == XmlPullParser.START_TAG)
			{
				prop = xpp.getName().toUpperCase();
				// makeLocalPath gets album.id as parsed so far, which depends on whether the ID
				// element came earlier in the feed.
				if(prop.equals("THUMBNAIL"))
					album.thumbnail = Image.fromPicasaFeed(xpp, "small").makeLocalPath(album.id);
				else
					level++;
			}
			else if(eventtype == XmlPullParser.END_TAG)
			{
				level--;
				prop = "";
			}
			else if(eventtype == XmlPullParser.TEXT)
			{
				String text = xpp.getText();
				if(text != null && text.length()>0)
				{
					if(prop.equals("TITLE")) album.title = text;
					else if(prop.equals("SUBTITLE")) album.subtitle = text;
					else if(prop.equals("DESCRIPTION")) album.summary = text;
					else if(prop.equals("ID")) album.id = text;
					else if(prop.equals("UPDATED")) album.updated = PicasaAPI.convertDate(text);
					else if(prop.equals("PUBLISHED")) album.created = PicasaAPI.convertDate(text);
					else if(prop.equals("NUMPHOTOS")) album.numphotos = Integer.parseInt(text);
				}
			}
			if(level>0) eventtype = xpp.next();
		}
		return album;
	}
	
	public static Album fromSmugmugFeed(JSONObject json_album, String host) throws JSONException
	{
		Album album = new Album();

		// A composite id: id "123" with Key "abc" gives "123_abc". The same value keys the stored
		// password and the thumbnail's local path.
		album.id = json_album.getString("id") + "_" + json_album.getString("Key");
		album.title = json_album.getString("Title");
		album.summary = json_album.getString("Description");
		album.numphotos = json_album.getInt("ImageCount");
		album.updated = SmugmugAPI.convertDate(json_album.getString("LastUpdated"));
		// Passworded albums are marked non-public. A password, if the feed returns one, is saved
		// under the composite id; optString with a null fallback yields null when the field is
		// absent.
		album.ispublic = !json_album.optBoolean("Passworded", false);
		String password = json_album.optString("Password",null);
		if(password != null) Preferences.setPassword(album.id, password);
		
		// Uses the highlight photo's "Thumb" URL when there is one, otherwise the album's own
		// thumbnail URL. Both are built for the given host.
		JSONObject json_highlight = json_album.optJSONObject("Highlight");
		if(json_highlight != null)
			album.thumbnail = new Image("small",SmugmugAPI.getDirectPhotoUrl(json_highlight.getString("Key"),json_highlight.getString("id"),"Thumb",host)).makeLocalPath(album.id);
		else
			album.thumbnail = new Image("small",SmugmugAPI.getDirectAlbumThumbUrl(json_album.getString("Key"),json_album.getString("id"),"Thumb",host)).makeLocalPath(album.id);

		return album;
	}

	public static Album fromPhotobucketFeed(JSONObject json_album) throws JSONException
	{
		Album album = new Album();

		album.id = json_album.getString("name");
		// For name "user/vacation" the title becomes "vacation", while the full "user/vacation"
		// stays the id.
		album.title = json_album.getString("name").split("/")[1];
		album.numphotos = json_album.getInt("photo_count");
		
		album.thumbnail = new Image("small",json_album.getString("thumb")).makeLocalPath(album.id);

		return album;
	}

	public static Album fromFlickrFeed(JSONObject json_album) throws JSONException
	{
		Album album = new Album();

		album.id = json_album.getString("id");
		album.title = json_album.getJSONObject("title").getString("_content");
		album.summary = json_album.getJSONObject("description").getString("_content");
		album.numphotos = json_album.getInt("photos");
		// Flickr albums get no dates, so DateComparator treats any two of them as equal.
		album.updated = null;

		// The farm, server, primary photo id and secret are combined into the "m"-size URL of the
		// album's primary photo.
		int farm = json_album.getInt("farm");
		int server = json_album.getInt("server");
		String id = json_album.getString("primary");
		String secret = json_album.getString("secret");
		album.thumbnail = new Image("small",FlickrAPI.getDirectPhotoUrl(farm,server,id,secret,"m")).makeLocalPath(album.id);
		return album;
	}

	public static Album fromFacebookFeed(JSONObject json_album) throws JSONException
	{
		Album album = new Album();

		// The owner's id lets an album whose id equals it be handled apart: it gets thumbnail type
		// "normal" instead of "album", and its count is forced to 0 below.
		String userid = json_album.getJSONObject("from").getString("id");
		album.id = json_album.getString("id");
		// A missing name becomes "No Title", and a missing count stays at -1.
		album.title = json_album.optString("name","No Title");
		album.summary = json_album.optString("description");
		album.numphotos = json_album.optInt("count",-1);

		album.updated = FacebookAPI.convertDate(json_album.optString("updated_time", null));
		album.created = FacebookAPI.convertDate(json_album.optString("created_time", null));

		String type = "normal";
		if(album.id.equals(userid) == false) type = "album";
		
		album.thumbnail = new Image("small",FacebookAPI.getDirectAlbumThumbUrl(album.id,type)).makeLocalPath(album.id);
		
		if(album.id.equals(userid))
			album.numphotos = 0;
		
		return album;
	}
	
	/**
	 * Returns null when the folder cannot be listed or holds no file accepted by ImgFileFilter.
	 * Only direct children are counted. The absolute path serves as both id and summary, and the
	 * folder's modification time becomes updated.
	 */
	public static Album fromLocalFolder(File folder)
	{
		Album album = null;
		File[] images = folder.listFiles(FileHelper.ImgFileFilter);
		if(images != null && images.length > 0)
		{
			album = new Album();
			album.id = folder.getAbsolutePath();
			album.title = folder.getName();
			album.summary = folder.getAbsolutePath();
			album.numphotos = images.length;
			album.updated = new Date(folder.lastModified());
			// The thumbnail is the first listed image. listFiles gives no guaranteed order, and
			// the Exif orientation is applied only when the rotation preference is on.
			Exifs exifs = Exifs.fromLocalFile(images[0]);
			Image image = new Image("small", null).setLocalPath(images[0].getAbsolutePath());
			if(exifs != null && Preferences.getHonorRotationSetting()) image.setOrientation(exifs.getOrientation());
			album.thumbnail  = image;
		}
		return album;
	}
	
	@Override
	public int compareTo(Album another)
	{
		// The natural order matches DateComparator, newest first.
		return Album.DateComparator.compare(this, another);
	}
}
