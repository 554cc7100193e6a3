/*
 * Holds one photo's camera settings (aperture, exposure time, ISO, focal length, camera model,
 * capture time and orientation) and builds them from a Picasa XML feed, Smugmug, Photobucket or
 * Flickr JSON, or a local file's EXIF data. Each static factory starts from the private
 * constructor's defaults and fills in whichever fields its source supplies. The getters ending in
 * String format a value for display, or return null when it is unknown, so callers can leave out
 * missing entries. The loaded flag is true unless the public constructor or setLoaded says
 * otherwise.
 */
package com.galdetix.Data;

import android.util.Log;

import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifDirectory;
import com.drew.metadata.exif.ExifReader;
import com.galdetix.UniversalAPI.FlickrAPI;
import com.galdetix.UniversalAPI.LocalAPI;
import com.galdetix.UniversalAPI.SmugmugAPI;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class Exifs implements Serializable {

	private static final long serialVersionUID = -1013791684698468786L;
	/**
	 * Numeric fields use -1 and references use null for values not found; the String getters test
	 * for > 0 or non-null, so a zero value also shows as unknown there.
	 */
	private float aperture = -1;
	private float exposure = -1;
	private String model = null;
	private int iso = -1;
	private float focal = -1;
	private Date time = null;
    /**
     * Stays 1 unless fromLocalFile finds an orientation tag; no other factory sets it.
     */
    private int orientation = 1;
	private boolean loaded = true;
	
	private Exifs() {
		
	}
	
	public Exifs(boolean hasExifs) {
		loaded = hasExifs;
	}
	
	public float getAperture() {
		return aperture;
	}
	
	public float getExposure() {
		return exposure;
	}
	
	public String getModel() {
		return (model != null) ? model : null;
	}
	
	public int getIso() {
		return iso;
	}
	
	public float getFocal() {
		return focal;
	}
	
	public Date getTime() {
		return time;
	}

    public int getOrientation() {
        return orientation;
    }
	
	public boolean getLoaded() {
		return loaded;
	}
	
	public String getApertureString() {
		// Example: 2.8 gives "F/2.8"; the float is concatenated as is, so 4 gives "F/4.0".
		return (aperture > 0) ? "F/" + aperture : null;
	}
	
	public String getExposureString() {
		// Exposures of one second or more print the float itself, so 2 gives "2.0s"; shorter ones
		// print as a reciprocal, so 0.004 gives 1 / 0.004 = 250 and "1/250s".
		return (exposure > 0) ? ((exposure >= 1) ? exposure : "1/" + Math.round(1 / exposure)) + "s" : null;
	}
	
	public String getIsoString() {
		return (iso > 0) ? iso + "ISO" : null;
	}
	
	public String getFocalString() {
		// Rounds to whole millimetres, e.g. 35.6 gives "36mm".
		return (focal > 0) ? Math.round(focal) + "mm" : null;
	}
	
	public String getTimeString() {
		return (time != null) ? time.toLocaleString() : null;
	}
	
	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
	
	private static Date convertExifDate(String from) {
		Date dt = null;
		try {			
			// Reads the text as milliseconds since the epoch, so "1000" is one second after it;
			// any parse failure leaves dt null, and the caller gets null instead of an exception.
			dt = new Date(Long.parseLong(from));
		} catch (Exception e) {
			
		}
		
		return dt;
	}
	
	/**
	 * Starts inside the element the parser is on (depth 1) and reads until its closing tag. Text
	 * goes to the open tag's name, matched case-insensitively; text after a closing tag is skipped.
	 * Unparsable numeric text throws NumberFormatException to the caller.
	 */
	public static Exifs fromPicasaFeed(XmlPullParser xpp) throws XmlPullParserException, IOException {
		Exifs exifs = new Exifs();
		
		int eventType = xpp.next();
		int depth = 1;
		String tagName = "";
		
		while(depth > 0) {
			if (tagName != null) {
				tagName = tagName.toUpperCase();
			}
			
			if (eventType == XmlPullParser.START_TAG) {
				tagName = xpp.getName().toUpperCase();
				depth++;
			} else if (eventType == XmlPullParser.END_TAG) {
				depth--;
				tagName = "";
			} else if (eventType == XmlPullParser.TEXT) {
				String value = xpp.getText();
				if (value != null && value.length() > 0) {
					if (tagName.equals("FSTOP")) {
						exifs.aperture = Float.parseFloat(value);
					} else if (tagName.equals("EXPOSURE")) {
						exifs.exposure = Float.parseFloat(value);
					} else if (tagName.equals("MODEL")) {
						exifs.model = value;
					} else if (tagName.equals("ISO")) {
						exifs.iso = Integer.parseInt(value);
					} else if (tagName.equals("FOCALLENGTH")) {
						exifs.focal = Float.parseFloat(value); 
					} else if (tagName.equals("TIME")) {
						// Unlike the numeric fields, a bad time value yields null rather than an
						// exception, because convertExifDate swallows parse errors.
						exifs.time = convertExifDate(value);
					}
				}
			}
			
			// When the element's own closing tag brings depth to 0, the parser is not advanced, so
			// on return it still sits on that END_TAG.
			if (depth > 0) {
				eventType = xpp.next();
			}
		}
		
		return exifs;
	}

	public static Exifs fromSmugmugFeed(JSONObject exifs) throws JSONException {
		Exifs results = new Exifs();
		
		String tmp;
		// optString with a null default lets an absent key skip the block; the value is then read
		// again with getString.
		if (exifs.optString("Aperture",null) != null) {
			tmp = exifs.getString("Aperture");
			// Accepts "f/2.8" (the second part is the f-number), a ratio such as "28/10" (28 / 10
			// = 2.8) or a plain "2.8"; a value with no parts or three or more parts leaves
			// aperture at -1.
			String[] spl = tmp.split("/");
			if (spl.length == 2 && spl[0].equals("f")) {
				results.aperture = Float.parseFloat(spl[1]);
			} else if (spl.length == 2) {
				results.aperture = Float.parseFloat(spl[0]) / Float.parseFloat(spl[1]);
			} else if (spl.length == 1) {
				results.aperture = Float.parseFloat(spl[0]);
			}
		}
		
		if (exifs.optString("ExposureTime",null) != null) {
			tmp = exifs.getString("ExposureTime");
			// Expects a fraction: "1/250" gives 1 / 250 = 0.004 seconds.
			String[] spl = tmp.split("/");
			results.exposure = Float.parseFloat(spl[0]) / Float.parseFloat(spl[1]);
		}
		
		// optInt falls back to -1, the same marker the defaults use for an unknown ISO.
		results.model = exifs.optString("Model",null);
		results.iso = exifs.optInt("ISO",-1);
		
		if (exifs.optString("FocalLength",null) != null) {
			tmp = exifs.getString("FocalLength");
			String[] spl = tmp.split("/");
			results.focal = Float.parseFloat(spl[0]) / Float.parseFloat(spl[1]);
		}
		
		results.time = SmugmugAPI.convertDate(exifs.optString("DateTimeOriginal",null));
		
		results.loaded = true;
		return results;
	}
	
	public static Exifs fromPhotobucketFeed(JSONObject exifs) throws JSONException {
		Exifs results = new Exifs();
		
		String tmp;
		// Uses getString and getInt throughout, so a missing Aperture, ExposureTime, Model, ISO,
		// FocalLength or DateTimeOriginal key throws JSONException to the caller instead of
		// keeping a default.
		if (exifs.getString("Aperture") != null) {
			tmp = exifs.getString("Aperture");
			String[] spl = tmp.split("/");
			if (spl.length == 2) {
				results.aperture = Float.parseFloat(spl[0]) / Float.parseFloat(spl[1]);
			} else if (spl.length == 1) {
				results.aperture = Float.parseFloat(spl[0]);
			}
		}
		
		if (exifs.getString("ExposureTime") != null) {
			tmp = exifs.getString("ExposureTime");
			String[] spl = tmp.split("/");
			results.exposure = Float.parseFloat(spl[0]) / Float.parseFloat(spl[1]);
		}
		
		results.model = exifs.getString("Model");
		results.iso = exifs.getInt("ISO");
		
		if (exifs.getString("FocalLength") != null) {
			tmp = exifs.getString("FocalLength");
			String[] spl = tmp.split("/");
			results.focal = Float.parseFloat(spl[0]) / Float.parseFloat(spl[1]);
		}
		
		results.time = SmugmugAPI.convertDate(exifs.getString("DateTimeOriginal"));
		
		results.loaded = true;
		return results;
	}
	
	public static Exifs fromFlickrFeed(JSONArray exifs) {
		Exifs results = new Exifs();
		
		// Each entry is matched on both its tagspace and its tag. A later match for the same field
		// overwrites an earlier one, and unmatched entries are ignored.
		for(int i=0; i<exifs.length(); i++) {
			// A JSONException from one entry is only logged, so the loop goes on with the next
			// entry; NumberFormatException is not caught and ends the whole call.
			try {
				JSONObject entry = exifs.getJSONObject(i);
				String tagSpace = entry.getString("tagspace");
				String tag = entry.getString("tag");
				
				if (tagSpace.equals("ExifIFD") && tag.equals("FNumber")) {
					results.aperture = Float.parseFloat(entry.getJSONObject("raw").getString("_content"));
				} else if (tagSpace.equals("ExifIFD") && tag.equals("ExposureTime")) {
					String value = entry.getJSONObject("raw").getString("_content");
					// For example, "1/60" gives 1 / 60 ≈ 0.0167 seconds, and a value with more
					// than one slash is recorded as unknown (-1).
					String[] spl = value.split("/");
					if (spl.length == 1) {
						results.exposure = Float.parseFloat(spl[0]);
					} else if (spl.length == 2) {
						results.exposure = Float.parseFloat(spl[0]) / Float.parseFloat(spl[1]);
					} else {
						results.exposure = -1;
					}
				} else if (tagSpace.equals("IFD0") && tag.equals("Model")) {
					results.model = entry.getJSONObject("raw").getString("_content");
				} else if (tagSpace.equals("ExifIFD") && tag.equals("ISO")) {
					results.iso = Integer.parseInt(entry.getJSONObject("raw").getString("_content"));
				} else if (tagSpace.equals("ExifIFD") && tag.equals("FocalLength")) {
					// Strips the " mm" suffix, so "35 mm" becomes 35.
					results.focal = Float.parseFloat(entry.getJSONObject("raw").getString("_content").replace(" mm", ""));
				} else if (tagSpace.equals("ExifIFD") && tag.equals("DateTimeOriginal")) {
					results.time = FlickrAPI.convertDate(entry.getJSONObject("raw").getString("_content"));
				}
			} catch(JSONException je) {
				Log.i("Exifs", je.toString());
			}
		}
		
		return results;
	}
	
	public static Exifs fromLocalFile(File file) {
		Exifs exifs = new Exifs();
		
		try {
			// Only the EXIF directory is consulted, and each field is set only when its tag is
			// present, so absent tags keep the defaults.
			Metadata metadata = new ExifReader(file).extract();
			Directory directory = metadata.getDirectory(ExifDirectory.class);
			
			if (directory.containsTag(ExifDirectory.TAG_ORIENTATION)) {
			    exifs.orientation = directory.getInt(ExifDirectory.TAG_ORIENTATION);
			}
			
			if (directory.containsTag(ExifDirectory.TAG_APERTURE)) {
				
				// The stored value becomes an f-number as 2^(v/2): 3 gives 2^1.5 ≈ 2.83, and 4
				// gives 4.
				exifs.aperture = (float) Math.pow(2.0,directory.getDouble(ExifDirectory.TAG_APERTURE)/2.0f);
			}
			
			if (directory.containsTag(ExifDirectory.TAG_EXPOSURE_TIME)) {
				String expVal = directory.getString(ExifDirectory.TAG_EXPOSURE_TIME);
				String[] spl = expVal.split("/");
				
				if (spl.length == 1) {
					exifs.exposure = Float.parseFloat(spl[0]);
				} else if (spl.length == 2) {
					exifs.exposure = Float.parseFloat(spl[0]) / Float.parseFloat(spl[1]);
				} else {
					exifs.exposure = -1;
				}
			}
			
			if (directory.containsTag(ExifDirectory.TAG_FOCAL_LENGTH)) {
				exifs.focal = directory.getFloat(ExifDirectory.TAG_FOCAL_LENGTH);
			}
			
			// ISO speed rating tag
			if (directory.containsTag(ExifDirectory.TAG_ISO_EQUIVALENT)) {
				exifs.iso = directory.getInt(ExifDirectory.TAG_ISO_EQUIVALENT);
			}
			
			if (directory.containsTag(ExifDirectory.TAG_MODEL)) {
				exifs.model = directory.getString(ExifDirectory.TAG_MODEL);
			}
			
			if (directory.containsTag(ExifDirectory.TAG_DATETIME_ORIGINAL)) {
				exifs.time = LocalAPI.convertDate(directory.getString(ExifDirectory.TAG_DATETIME_ORIGINAL));
			}
			
		} catch (JpegProcessingException e) {
			Log.i("Exifs", e.toString());
		} catch (MetadataException e) {
			Log.i("Exifs", e.toString());
		}
		return exifs;
	}
}
