package com.galdetix.Loaders;

import java.net.URLDecoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * Request parameters or headers, kept sorted by name: Flickr's api_sig and the OAuth base strings
 * need that order. toString() joins them as "name=value&..." without encoding anything, so callers
 * encode values themselves.
 */
public class ParamsPairs extends TreeMap<String, String> {

	private static final long serialVersionUID = 1L;

	public ParamsPairs() {
		super();
	}

	/** Parses a form-encoded answer such as "oauth_token=a&oauth_token_secret=b\n". */
	public ParamsPairs(String formEncoded) {
		super();
		for (String pair : formEncoded.trim().split("&")) {
			int index = pair.indexOf('=');
			if (index > 0)
				put(pair.substring(0, index), URLDecoder.decode(pair.substring(index + 1)));
		}
	}

	public String put(String name, long value) {
		return put(name, String.valueOf(value));
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, String> entry : entrySet()) {
			if (result.length() > 0) result.append('&');
			result.append(entry.getKey()).append('=').append(entry.getValue() != null ? entry.getValue() : "");
		}
		return result.toString();
	}

}
