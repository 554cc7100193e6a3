package com.galdetix.Utils;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TextHelper
{
	
	/**
	 * Context to resolve resources (string) from R.*.* classes
	 */
	public static Context mContext;

	/**
	 * get Html from a raw text resource
	 * @param rawResourceId
	 * @return
	 */
	public static Spanned getHtmlFromRaw(int rawResourceId)
	{
		BufferedReader rdr = new BufferedReader(new InputStreamReader(mContext.getResources().openRawResource(rawResourceId)));
		String line = "";
		StringBuilder html = new StringBuilder();
		// Lines are joined with no separator. A read error stops the loop, and the text read so
		// far is still converted.
		while(line != null)
		{
			try { line = rdr.readLine(); }catch (IOException e) { e.printStackTrace(); break; }
			if(line != null) html.append(line);
		}
		try { rdr.close(); }catch (IOException e) { e.printStackTrace(); }
		
		return Html.fromHtml(html.toString());
	}


	/**
	 * Remove html tags from a string 
	 * @param htmlString
	 * @return cleaned String
	 */
	public static String stripHTML(String htmlString)
	{
		if( htmlString==null || htmlString.length()==0 )
		{
			return htmlString;
		}
		
		// Newlines left by the HTML conversion become spaces, so the result is a single line.
		return Html.fromHtml(htmlString).toString().replace("\n", " ");
	}
	
	
	/**
	 * Get text from Strings.xml
	 * @param resId
	 * @param valueToReplace
	 * @return
	 */
	public static String T(int resId, Object... valueToReplace)
	{
		// Needs TextHelper.mContext to be set before any call that resolves a resource id.
		return T(mContext.getString(resId), valueToReplace);
	}
	
	
	/**
	 * Replace %1%, %2%... placeholders in a text
	 * @param text
	 * @param valueToReplace
	 * @return
	 */
	public static String T(String text, Object... valueToReplace)
	{
		// A null template or null value array returns the template untouched.
		if(text==null || valueToReplace==null) return text;
		
		String msg = text;
		for(int i=0; i<valueToReplace.length; i++)
		{
			// Placeholders are 1-based: T("%1% of %2%", 3, 10) gives "3 of 10". A null value
			// becomes "". A placeholder with no value stays in the text. Values are copied as
			// they are, '$' and '\' included.
			msg = msg.replace("%"+(i+1)+"%",(valueToReplace[i]==null)?"":valueToReplace[i].toString()); 
		}
		
		return msg;
	}
	
	
	/**
	 * Display a toast at short time
	 * @param ctxt
	 * @param msg
	 */
	public static void showToast(Context ctxt, String msg)
	{
		showToast(ctxt, msg, Toast.LENGTH_SHORT);
	}
	
	
	/**
	 * Display a toast with a given duration
	 * @param ctxt
	 * @param msg
	 * @param length
	 */
	public static void showToast(Context ctxt, String msg, int length)
	{
	    Toast toast = Toast.makeText(ctxt.getApplicationContext(), msg, length);
	    toast.show();
	}
	
	public static void showToastLong(Context ctxt, int resId, String... valueToReplace)
	{
		showToast(ctxt, T(resId, valueToReplace),Toast.LENGTH_LONG);
	}
	
	public static void showToast(Context ctxt, int resId, String... valueToReplace)
	{
		showToast(ctxt, T(resId, valueToReplace));
	}
	
	public static void showErrorToast(Context ctxt, int errorCode, String... valueToReplace)
	{
		// Codes not found in Status fall back to RESULT_OK through fromCode.
		showErrorToast(ctxt, Status.fromCode(errorCode), valueToReplace);
	}
	
	/**
	 * Display text equivalent to a http result
	 * @param ctxt
	 * @param status
	 */
	public static void showErrorToast(Context ctxt, Status status, String... valueToReplace)
	{
		String msg = T(status.getMessage(), valueToReplace);
		
		showToast(ctxt, msg, Toast.LENGTH_LONG);
		// The log gets the bare resource text, without the substituted values.
		status.LogError();
	}
	

	
	 /**
	  * Here, we will try to clean http, json results from JSON functions 
	  * around the data...
	  * 
	  * So, this only removes the start and the end of json to only keep the
	  * structure.<br/>
	  * 
	  * Look after the first ({ and ends to the last })
	  * 
	  * @param jsonString
	  * @return
	  */
	 public static String cleanJSON(String jsonString)
	 {
		 int start = jsonString.indexOf("({");
		 int end = jsonString.lastIndexOf("})");
		
		 // Keeps the text from the first "{" of "({" to the last "}" of "})". For example,
		 // cb({"a":1}); becomes {"a":1}. If a marker is missing, that side is kept up to the
		 // string's start or end.
		 return jsonString.substring(start>=0?start+1:0, end>=0?end+1:jsonString.length());
	 }
	 

}
