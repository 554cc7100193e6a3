/*
 * Holds one photo's metadata and its standard, large and thumbnail images, built by one static
 * factory per source: a pull-parser walk for Picasa XML, JSON objects for Smugmug, Photobucket,
 * Flickr and Facebook, or a file on disk. Each factory fills the private fields directly and, for
 * remote sources, gives every Image a local path keyed by the photo id. Equality, hashing and the
 * default ordering rest on the id and on a best-available date, and two static comparators sort
 * newest first or by title.
 */
package com.galdetix.Data;

import android.graphics.PointF;

import com.galdetix.UniversalAPI.FacebookAPI;
import com.galdetix.UniversalAPI.PicasaAPI;
import com.galdetix.UniversalAPI.SmugmugAPI;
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

/** Represents a photo */
public final class Photo implements Serializable, Comparable<Photo> {
	private static final long serialVersionUID = -7081680744199120748L;
	private String title;
	private String summary;
	private String id;
	private Date updated;
	private Date created;
	private Image imageStandard;
	private Image imageLarge;
	private Image thumbnail;
	/**
	 * Transient, so location and tag are not serialized and come back null after deserialization.
	 */
	private transient PointF location = null;
	private transient Object tag = null;

	/** Get tag */
	public Object getTag() {
		return tag;
	}

	/** Set tag */
	public void setTag(Object tag) {
		this.tag = tag;
	}

	/** Get title */
	public String getTitle() {
		return title;
	}

	/** Get summary */
	public String getSummary() {
		return TextHelper.stripHTML(summary);
	}

	/** Get id */
	public String getId() {
		return id;
	}

	/** Get updated date */
	public Date getUpdated() {
		return updated;
	}

	/** Get created date */
	public Date getCreated() {
		return created;
	}

	/** Get exifs */
	public Exifs getExifs() {
		return exifs;
	}

	/** Get image (standard size) */
	public Image getImageStandard() {
		return imageStandard;
	}

	/** Get image (large size) */
	public Image getImageLarge() {
		// Falls back to the standard image when no large one was set, as for Photobucket and local
		// photos, whose factories never set imageLarge.
		return imageLarge == null ? imageStandard : imageLarge;
	}

	/** Get thumbnail */
	public Image getThumbnail() {
		return thumbnail;
	}

	/** Get location */
	public PointF getLocation() {
		return location;
	}

	/** Get location as string */
	public String getLocationString() {
		// Formats as "x,y", e.g. a point (48.5, 2.3) gives "48.5,2.3"; null when there is no
		// location.
		return location != null ? (new StringBuilder()).append(location.x).append(",").append(location.y).toString() : null;
	}

	private Exifs exifs;

	/** Set exifs */
	public void setExifs(Exifs exifs) {
		this.exifs = exifs;
	}

	/** Get photo from picasa feed */
	public static Photo fromPicasaFeed(XmlPullParser xpp) throws XmlPullParserException, IOException {
		Photo instance = new Photo();
		// level counts open elements; it starts at 1 because the enclosing element's start tag is
		// taken as already open, and the loop ends when that element's end tag brings it back to
		// 0.
		int level = 1;
		int eventType = xpp.next();
		String curTag = "";
		while (level > 0) {
			if (eventType == XmlPullParser.START_TAG) {
				curTag = xpp.getName().toUpperCase();
				// CONTENT, THUMBNAIL and TAGS are handed to other parsers and do not raise level;
				// any other start tag does.
				if (curTag.equals("CONTENT"))
					instance.imageStandard = Image.fromPicasaFeed(xpp, "medium").makeLocalPath(instance.id);
				else if (curTag.equals("THUMBNAIL"))
					if (instance.thumbnail == null) {
						// The first THUMBNAIL becomes the small thumbnail; each later one
						// overwrites imageLarge, so the last thumbnail seen is the large image.
						instance.thumbnail = Image.fromPicasaFeed(xpp, "small").makeLocalPath(instance.id);
					}
					else
						instance.imageLarge = Image.fromPicasaFeed(xpp, "large").makeLocalPath(instance.id);
				else if (curTag.equals("TAGS"))
					instance.exifs = Exifs.fromPicasaFeed(xpp);
				else
					level = level + 1;
			}
			else if (eventType == XmlPullParser.END_TAG) {
				level = level - 1;
				curTag = "";
			}
			else if (eventType == XmlPullParser.TEXT) {
				// curTag is cleared when its element closes, so text between elements (the
				// whitespace of a pretty-printed feed) is filed under no tag.
				String tempText = xpp.getText();
				if (tempText != null && tempText.length() > 0) {
					if (curTag.equals("TITLE")) instance.title = tempText;
					else if (curTag.equals("SUMMARY")) instance.summary = tempText;
					else if (curTag.equals("ID")) instance.id = tempText;
					else if (curTag.equals("UPDATED")) instance.updated = PicasaAPI.convertDate(tempText);
					else if (curTag.equals("PUBLISHED")) instance.created = PicasaAPI.convertDate(tempText);
				}
			}
			// Reads the next event only while still inside the element, so the parser is left on
			// its closing tag for the caller.
			if (level > 0) eventType = xpp.next();
		}
		return instance;
	}

	/** Get photo from smugmug feed */
	public static Photo fromSmugmugFeed(JSONObject json, String host) throws JSONException {
		Photo instance = new Photo();

		String id = json.getString("id");
		String key = json.getString("Key");

		// Combines numeric id and key, e.g. id "123" and key "abc" give "123_abc"; the title falls
		// back to this value.
		instance.id = id + "_" + key;
		instance.title = json.optString("FileName", instance.id);
		instance.summary = json.optString("Caption");
		instance.updated = SmugmugAPI.convertDate(json.getString("LastUpdated"));

		// Each size falls back through smaller named sizes, ending in a URL built from key and id:
		// medium prefers LargeURL then MediumURL, and large prefers X3LargeURL, X2LargeURL,
		// XLargeURL, then the medium URL.
		String urlSmall = json.optString("SmallURL", SmugmugAPI.getDirectPhotoUrl(key, id, "S", host));

		String urlMedium = json.optString("LargeURL", json.optString("MediumURL", SmugmugAPI.getDirectPhotoUrl(key, id, "M", host)));

		String urlLarge = json.optString("X3LargeURL", json.optString("X2LargeURL", json.optString("XLargeURL", urlMedium)));

		instance.thumbnail = (new Image("small", urlSmall)).makeLocalPath(instance.id);
		instance.imageStandard = (new Image("medium", urlMedium)).makeLocalPath(instance.id);
		instance.imageLarge = (new Image("large", urlLarge)).makeLocalPath(instance.id);

		return instance;
	}

	/** Get photo from Photobucket feed */
	public static Photo fromPhotobucketFeed(JSONObject json) throws JSONException {
		Photo instance = new Photo();

		JSONObject attrs = json.getJSONObject("_attribs");
		// The url serves both as id and as the standard image URL; when title is absent the name
		// attribute is used instead.
		instance.id = json.getString("url");
		instance.title = json.optString("title", null);
		if (instance.title == null) instance.title = attrs.getString("name");
		instance.summary = json.optString("description");
		// uploaddate is used as milliseconds as given, unlike Flickr's lastupdate, which is in
		// seconds.
		instance.created = new Date(attrs.getLong("uploaddate"));

		instance.thumbnail = (new Image("small", json.getString("thumb"))).makeLocalPath(instance.id);
		instance.imageStandard = (new Image("medium", json.getString("url"))).makeLocalPath(instance.id);

		return instance;
	}

	/** Get photo from flickr feed */
	public static Photo fromFlickrFeed(JSONObject json) throws JSONException {
		Photo instance = new Photo();

		instance.id = json.getString("id");
		instance.title = json.optString("title", instance.id);
		// Converts seconds to milliseconds, e.g. 1000000000 becomes 1000000000000L.
		instance.updated = new Date(json.getLong("lastupdate") * 1000L);

		instance.thumbnail = (new Image("small", json.getString("url_s"))).makeLocalPath(instance.id);
		String urlM = json.optString("url_m", null);
		// Medium and large are optional; without url_m imageStandard stays null, and getImageLarge
		// then returns null too when url_l is also absent.
		if (urlM != null) instance.imageStandard = (new Image("medium", urlM)).makeLocalPath(instance.id);
		String urlL = json.optString("url_l", null);
		if (urlL != null) instance.imageLarge = (new Image("large", urlL)).makeLocalPath(instance.id);

		return instance;
	}

	/** Get photo from facebook feed */
	public static Photo fromFacebookFeed(JSONObject json) throws JSONException {
		Photo instance = new Photo();

		instance.id = json.getString("id");
		// The id doubles as title; the caption goes to summary, and one source URL serves all
		// three images.
		instance.title = json.getString("id");
		instance.summary = json.optString("name");
		instance.updated = FacebookAPI.convertDate(json.optString("updated_time", null));
		instance.created = FacebookAPI.convertDate(json.optString("created_time", null));

		instance.thumbnail = (new Image("small", json.getString("source"))).makeLocalPath(instance.id);
		instance.imageStandard = (new Image("medium", json.getString("source"))).makeLocalPath(instance.id);
		instance.imageLarge = (new Image("medium", json.getString("source"))).makeLocalPath(instance.id);

		return instance;
	}

	/** Get photo from local file */
	public static Photo fromLocalFile(File file) {
		Photo instance = new Photo();

		instance.id = file.getAbsolutePath();
		instance.title = file.getName();
		instance.updated = new Date(file.lastModified());

		// The file itself serves as thumbnail and standard image, with no URL; the updated date is
		// 0L (the epoch) if the file does not exist.
		instance.thumbnail = (new Image("medium", null)).setLocalPath(file.getAbsolutePath());
		instance.imageStandard = (new Image("medium", null)).setLocalPath(file.getAbsolutePath());

		return instance;
	}

	/** Check if this instance equals another (based on id) */
	@Override public boolean equals(Object oth) {
		// Two photos are equal when their ids match, whatever their other fields; id must be
		// non-null here and in hashCode.
		if (oth instanceof Photo)
			return ((Photo) oth).id.equals(id);
		else
			return false;
	}

	/** Get hashcode based on id */
	@Override public int hashCode() {
		return id.hashCode();
	}

	public Photo() {}

	/** Use a local date (priority to exifs, then updated date, then created date) */
	public Date getComparableDate() {
		// For example, a photo with no EXIF time but with both updated and created dates reports
		// its updated date.
		if (exifs != null && exifs.getTime() != null)
			return exifs.getTime();
		else if (updated != null)
			return updated;
		else if (created != null)
			return created;
		else
			return null;
	}

	/** Comparator based on date (newest first) */
	public static Comparator<Photo> DateComparator = new Comparator<Photo>() {
		@Override
		public int compare(Photo object1, Photo object2) {
			// Swapping the arguments gives newest first; if either date is null, it falls back to
			// ids in reverse case-insensitive order.
			return object1.getComparableDate() != null && object2.getComparableDate() != null ?
					object2.getComparableDate().compareTo(object1.getComparableDate()) :
					object2.id.compareToIgnoreCase(object1.id);
		}
	};

	/** Comparator based on title name (A-Z) */
	public static Comparator<Photo> TitleComparator = new Comparator<Photo>() {
		@Override
		public int compare(Photo object1, Photo object2) {
			// If either title is null, it falls back to ids in reverse case-insensitive order,
			// like DateComparator.
			return object1.title != null && object2.title != null ? object1.title.compareToIgnoreCase(object2.title) :
				object2.id.compareToIgnoreCase(object1.id);
		}
	};

	/** Compare to another instance (date comparison) */
	@Override
	public int compareTo(Photo another) {
		// Natural ordering is the date ordering, so Collections.sort puts the newest photos first.
		return DateComparator.compare(this, another);
	}

}
