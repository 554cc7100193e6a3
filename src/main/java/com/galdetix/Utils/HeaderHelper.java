/*
 * Turns flat lists of accounts, contacts and albums into display lists where HeaderItem rows sit
 * before the items they group. Each method computes a Header key per item, collects items per key
 * and records each item's index in the list it walked. Keys sort by numeric order, then by label.
 * A TreeMap keyed by them merges equal keys into one group. For contacts and albums it also sets
 * group order; for accounts it is only a lookup, and groups keep the order in which they were
 * first seen.
 */
package com.galdetix.Utils;

import com.galdetix.Data.Account;
import com.galdetix.Data.Album;
import com.galdetix.Data.Credentials;
import com.galdetix.Data.HeaderItem;
import com.galdetix.Data.ListItem;
import com.galdetix.Data.Provider;
import com.galdetix.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class HeaderHelper {
	
	public static List<ListItem> addHeadersToAccountList(List<Account> list, boolean allowLocal, boolean splitOwnerAccounts){
		
		List<ListItem> tempList = new ArrayList<ListItem>(list.size() * 2);
		TreeMap<Header, HeaderItem> headersMap = new TreeMap<Header, HeaderItem>();
		
		int index = 0;
		Header key = null;
		Account account = null;
		HeaderItem header = null;
		Credentials credentials = null;
		Provider provider = null;
		
		while(index < list.size()){

			account = list.get(index);
			
			if(account.getProvider() == null || (!allowLocal && account.getProvider() == Provider.LOCAL)){
				
				// skip
				
			}
			else{

				provider = account.getProvider();
			
				if(splitOwnerAccounts){
					
					credentials = Preferences.getCredentials(provider);
					
					// Local accounts, and accounts whose user id matches the stored credentials
					// for their provider, count as the owner's. With no stored credentials, every
					// non-local account goes under the other accounts header, which sorts after
					// the owner's header by its order of 1.
					if(provider != Provider.LOCAL && (credentials == null || !account.getUserId().equals(credentials.getUserId()))){							
						
						// Other accounts
						key = new Header(1, TextHelper.T(R.string.ui_other_accounts));
						
					}
					else{
						
						// Own accounts
						key = new Header(0, TextHelper.T(R.string.ui_my_accounts));
						
					}
					
				}
				else{	
					
					key = new Header(provider.toInt(), provider.getSummary());				
					
				}
		
				// The position is the index in the input list, skipped accounts included, so it
				// matches the caller's list rather than the result.
				account.setOriginalPosition(index);
				
				if(headersMap.containsKey(key)){
					
					// Insert right after the existing header
					int headerIndex = tempList.indexOf(headersMap.get(key));
					// Inserting right after the header puts later accounts of a group above
					// earlier ones, so within a group the input order is reversed.
					tempList.add(headerIndex + 1, account);
					
				}
				else{
					
					header = new HeaderItem(key.Label);
					headersMap.put(key, header);
					
					// A new group is appended at the end, so groups appear in the order of their
					// first account, not in header order.
					tempList.add(header);
					tempList.add(account);
					
				}
						
			}	
			
			index++;
			
		}
		
		return tempList;
		
	}
	

	
	public static List<ListItem> addHeadersToContactList(List<Account> list){
		
		List<ListItem> tempList = new ArrayList<ListItem>(list.size() * 2);
		Map<Header, ArrayList<ListItem>> headersMap = new TreeMap<Header, ArrayList<ListItem>>();
		int index = 0;
		Header key = null;
		Account item = null;
		
		// Sort by title and group items under headers
			  Collections.sort(list, ListItem.TitleComparator);
			  
			  while(index < list.size()){
				
				item = list.get(index);
				
				if(item.getTitle() == null || item.getTitle().length() == 0){					
									
					// Does nothing to ignore items
					
				}
				else{

					// Each contact is grouped by the first letter of its title in upper case
					key = new Header(0, item.getTitle().substring(0, 1).toUpperCase() + "...");
					// The index is taken after the in-place sort, so it refers to the caller's
					// list in title order. Every contact key has order 0, so groups sort by letter
					// alone.
					item.setOriginalPosition(index);
					
					
					if(!headersMap.containsKey(key))
						headersMap.put(key, new ArrayList<ListItem>());
					
					headersMap.get(key).add(item);
					
				}
				
				index++;
				
			}
		 
		// Paste items into the result list
			  for(Header header : headersMap.keySet()){
				 
				 // Set header
				 if(headersMap.size() > 10)
					 tempList.add(new HeaderItem(header.Label));
				 
				 // Put each item into the list
				 for(ListItem listItem : headersMap.get(header))
					 tempList.add(listItem);
				 
			  }
					
		// Header rows are added only when there are more than 10 letter groups; otherwise the
		// result is the titled contacts in title order.
		return tempList;
		
	}

	
	public static List<ListItem> addHeadersToAlbumList(List<Album> list, Helper.SortModes sortMode){
		
		List<ListItem> tempList = new ArrayList<ListItem>(list.size() * 2);
		Map<Header, ArrayList<ListItem>> headersMap = new TreeMap<Header, ArrayList<ListItem>>();
		int index = 0;
		Header key = null;
		Album item = null;
		
		// Sort the list according to the mode
		if(sortMode == Helper.SortModes.ALPHA || sortMode == Helper.SortModes.SMART){
			
			// SMART groups by title words, so it also starts from a title sort; the TreeMap then
			// reorders groups by key while each group keeps this order.
			Collections.sort(list, ListItem.TitleComparator);
			
		}
		else if(sortMode == Helper.SortModes.DATE){
					
			Collections.sort(list, Album.DateComparator);
			 
		}
		else if(sortMode == Helper.SortModes.SIZE){
			
			Collections.sort(list, Album.NumPhotosComparator);
			
		}
		 
		while(index < list.size()){
				
			item = list.get(index);
			
			// DEFAULT and ANTIDATE keep the list as it is, in one group without a header
			key = new Header("");
			
			if(sortMode == Helper.SortModes.SMART){	
				
				key = getSmartHeader(item.getTitle());
				
			}
			else if(sortMode == Helper.SortModes.ALPHA){
				
				// Each album begins with 1 letters of its title in upper case; an untitled one
				// goes under the missing title header, as in the smart mode
				if(item.getTitle() == null || item.getTitle().trim().length() == 0)
					key = getSmartHeader(null);
				else
					key = new Header(item.getTitle().trim().toUpperCase().substring(0, 1));				
				
			}
			else if(sortMode == Helper.SortModes.DATE){

				key = getDateHeader(item.getCreatedOrUpdated());
				
			}
			else if(sortMode == Helper.SortModes.SIZE){
				
				key = getSizeHeader(item.getNumPhotos());
				
			}
			
			item.setOriginalPosition(index);
			
			if(!headersMap.containsKey(key))
				headersMap.put(key, new ArrayList<ListItem>());
			
			headersMap.get(key).add(item);
				
			index++;
			
		}	 
		 
		// Merge single-item headers sharing the same first letter
		if(sortMode == Helper.SortModes.ALPHA || sortMode == Helper.SortModes.SMART){
						
			cleanAlphaList(headersMap);
			
		}		
		
		// Paste items into the result list
		for(Header header : headersMap.keySet()){
			 
			// Set header
			 if(list.size() > 10 && header.Label.length() > 0)
				 tempList.add(new HeaderItem(header.Label));				 
			 
			 // Put each item into the list
			 for(ListItem listItem : headersMap.get(header))
				 tempList.add(listItem);
				 
		}
					
		// Header rows need more than 10 albums in total, counted over items rather than groups as
		// for contacts, and a non-empty label.
		return tempList;
		
	}
	
	
	/**
	 * Collects each group holding exactly one album under the upper-cased first character of its
	 * label. For each character shared by two or more such groups, it removes those groups and
	 * files their albums under one "X..." header with order 0. For example, the SMART groups
	 * TRIP... and TREE..., with one album each, merge into T...; a group with two albums keeps its
	 * own header.
	 */
	private static void cleanAlphaList(Map<Header, ArrayList<ListItem>> headersMap){
		
		Set<Header> headers = headersMap.keySet();
		
		/* Group single-item headers by their first character */
			String key;
			Header charKey;
			TreeMap<Header, ArrayList<Header>> singleHeadersByChar = new TreeMap<Header, ArrayList<Header>>();
			
			for(Header header : headers){
				
				key = header.Label;
				charKey = new Header(key.substring(0,1).toUpperCase());
				
				if(headersMap.get(header).size() == 1){
					
					if(!singleHeadersByChar.containsKey(charKey))
						singleHeadersByChar.put(charKey, new ArrayList<Header>());
					
					singleHeadersByChar.get(charKey).add(header);
					
				}
				
			}
	
		for(Map.Entry<Header, ArrayList<Header>> e : singleHeadersByChar.entrySet()){
			
			if(e.getValue().size() > 1){
				
				// Put them together
				Header newKey = new Header(e.getKey() + "...");
				ArrayList<ListItem> newList = new ArrayList<ListItem>();
				List<ListItem> items;
				
				// Merge all lists into a new one
				for(Header oldKey : e.getValue()){
					
					// Pick up items out of the map
					items = headersMap.remove(oldKey);
					
					// Add these items to the new array
					if(items != null && items.size() > 0)
						newList.addAll(items);
										
				}
				
				// Add the new list to the map, keeping the items of a group that has this key already
				if(headersMap.containsKey(newKey))
					newList.addAll(headersMap.get(newKey));
				headersMap.put(newKey, newList);
				
			}
			
		}
		
	}
	
	
	/**
	 * Orders fall as sizes grow, so fuller albums come first: 42 photos gives order 4, less than
	 * 50, and a count of zero or below gives order 6, listed last.
	 */
	private static Header getSizeHeader(int numPhotos){
		
		if(numPhotos <= 0)
			return new Header(6, TextHelper.T(R.string.ui_no_pictures));
		else if(numPhotos < 10)
			return new Header(5, TextHelper.T(R.string.ui_less_than, 10));
		else if(numPhotos < 50)
			return new Header(4, TextHelper.T(R.string.ui_less_than, 50));
		else if(numPhotos < 100)
			return new Header(3, TextHelper.T(R.string.ui_less_than, 100));
		else if(numPhotos < 1000)
			return new Header(2, TextHelper.T(R.string.ui_less_than, 1000));
		else
			return new Header(1, TextHelper.T(R.string.ui_lots_of_pictures));
		
	}
	
	
	/**
	 * A missing or empty title gets order Integer.MAX_VALUE, so its group sorts after every titled
	 * group. Otherwise the title is split on space, comma, slash, underscore, parentheses and dot:
	 * "My trip/Paris" splits into My, trip and Paris and yields TRIP...
	 */
	private static Header getSmartHeader(String title){
		
		Header key;
		String[] tokens;
		String listSep = "[ ,/_().]";
		
		if(title == null || title.length() <= 0){							
			
			key = new Header(Integer.MAX_VALUE, TextHelper.T(R.string.ui_missing_title));
			
		}
		else{			
			
			tokens = title.split(listSep);
			key = getFirstLongToken(tokens);			
			
		}
		
		return key;
		
	}
	
	
	/**
	 * Age is counted in whole hours and mapped to bands whose orders rise with age, with an
	 * unknown date first at order 0. An album 72 hours old is not below 24 but is below 168, so it
	 * lands in the last 7 days band at order 3. Future dates are tested first because their
	 * negative difference would otherwise fall in the 24 hours band.
	 */
	private static Header getDateHeader(Date date){
			
		Header result = null;
		
		if(date == null){
			
			result = new Header(0, TextHelper.T(R.string.ui_unknown_date));			
			
		}
		else{
			
			Date now = new Date();
			final long unit = 3600000;
			long diff = (now.getTime() - date.getTime()) / unit;

			if(date.after(now))
				result = new Header(1, TextHelper.T(R.string.ui_future));
			else if(diff < 24)
				result = new Header(2, TextHelper.T(R.string.ui_last_x_hours, 24));
			else if(diff < 168)
				result = new Header(3, TextHelper.T(R.string.ui_last_x_days, 7));
			else if(diff < 24*30)
				result = new Header(4, TextHelper.T(R.string.ui_last_x_days, 30));
			else if(diff < 24*90)			
				result = new Header(5, TextHelper.T(R.string.ui_last_x_days, 90));
			else if(diff < 24*365)
				result = new Header(6, TextHelper.T(R.string.ui_last_x_days, 365));
			else
				result = new Header(7, TextHelper.T(R.string.ui_long_time_ago));

		}
		
		return result;
		
	}
	

	/**
	 * Returns the first token longer than three characters. With none, it falls back to the first
	 * token, which may be empty: "A b" yields A..., and a title of separators only, which splits
	 * into no tokens, yields just "...".
	 */
	static Header getFirstLongToken(String[] tokens){
		
		for(String token : tokens)
			if(token.length() > 3)
				return new Header(token.toUpperCase() + "...");
		
		return new Header((tokens.length > 0 ? tokens[0].toUpperCase() : "") + "...");
		
	}

	
	/**
	 * A group key ordered by Order, then by Label; a header built with a label only gets order 0.
	 * TreeMap treats keys that compare as equal as the same key, so separately built headers with
	 * the same order and label fall into one group.
	 */
	static class Header implements Comparable<Header> {
		
		public String Label;	
		private int Order;
		
		public Header(String label){
			Label = label;
			Order = 0;
		}
		
		public Header(int order, String label){
			Label = label;
			Order = order;
		}
		
	    
		@Override
		public int compareTo(Header another) {			
			
			return Order == another.Order ? Label.compareTo(another.Label) : Order - another.Order;
		}
		 
		
		@Override
		public String toString(){
			
			return Label;
			
		}
	
	}
	
}
