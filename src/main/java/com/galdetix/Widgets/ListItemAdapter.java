package com.galdetix.Widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdetix.Data.HeaderItem;
import com.galdetix.Data.Image;
import com.galdetix.Data.ListItem;
import com.galdetix.Data.ThumbnailItem;
import com.galdetix.Utils.GraphicsHelper;
import com.galdetix.Utils.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * @summary
 * Adapter to display items in a list<br/> 
 * Have to get a thumbnail, I18N if headers<br/> 
 * 
 */
public class ListItemAdapter extends ThumbnailAdapter implements Filterable
{
	private ViewGroup mParent;
	protected int mThumbSize = 100;
	protected boolean mCheckable = false;
	/**
	 * mAllElements keeps the unfiltered list. mElements is replaced by filter results and is what
	 * positions refer to.
	 */
	protected List<? extends ListItem> mElements, mAllElements; // All elements only used in filter
	protected final Drawable mDefaultBadge;
	
	public ListItemAdapter(Context ctx, List<? extends ListItem> elements)
	{
		mElements=elements;
		mAllElements = elements;
		
		mThumbSize = GraphicsHelper.getDISize(mThumbSize);
		
		mDefaultBadge = Resources.getSystem().getDrawable(android.R.drawable.btn_star_big_on);
	}
	
	@Override
	protected int getThumbSize()
	{
		return mThumbSize;
	}
	
	
	public int getCount()
	{
		return mElements!=null?mElements.size():0;
	}

	
	public ListItem getItem(int position)
	{
		return mElements!=null?mElements.get(position):null;
	}

	
	public long getItemId(int position)
	{
		return position;
	}
	
	
	public void setCheckable(boolean checkable)
	{
		mCheckable = checkable;

	}
	
	
	@Override
	protected ThumbnailView getThumbnailViewFromTag(int tag)
	{
		// tag is a position in mElements. Rows are tagged with the item's original position, which
		// stays valid after filtering. mParent is the last parent passed to getView.
		ThumbnailItem element = (ThumbnailItem) mElements.get(tag);
		if(element != null)
		{
			int originalPosition = element.getOriginalPosition();
			for(int i=0;i<mParent.getChildCount(); i++)
			{
				View view = mParent.getChildAt(i);
				// The tag holds a boxed Integer, so equals compares against the boxed
				// originalPosition.
				if(view instanceof ThumbnailListItem && view!=null && view.getTag().equals(originalPosition))
					return (((ThumbnailListItem)view).getPhotoView());
			}
		}
		
		return null;
	}
	
	/**
	 * Thumbnail image of the item at a position<br/>
	 * 
	 * @param position
	 * @return the thumbnail, or null if none
	 */
	@Override
	protected Image getImageFromPosition(int position)
	{
		// Positions at or beyond the count return null instead of throwing.
		if( position < getCount() )
		{
			ListItem li = mElements.get(position);
			
			if(li instanceof ThumbnailItem)
				return ((ThumbnailItem)li).getThumbnail();
		}
		
		return null;
	}
	

	
	@Override
	public boolean areAllItemsEnabled()
	{
		// Returns false as soon as any header is present, so the list checks isEnabled per row.
		for(ListItem li:mElements)
			if(li instanceof HeaderItem)
				return false;
		
		return true;
	}
	

	@Override
	public boolean isEnabled(int position)
	{
		return !(mElements.get(position) instanceof HeaderItem);
	}
	
	
	
	@Override
	public int getItemViewType(int position)
	{
		// Type 0 is a header, type 1 a thumbnail row and type 2 a checkable row. This must stay
		// within getViewTypeCount, and convertView is cast on the assumption that it matches the type.
		return mElements.get(position) instanceof HeaderItem ? 0 : (mCheckable ? 2 : 1);
	}
	
	
	
	@Override
	public int getViewTypeCount()
	{
		return 3;
	}

	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;
		// An empty or null list yields no view.
		if (mElements == null || mElements.size() == 0) return null;

		ListItem element = mElements.get(position);
		Context ctx = parent.getContext();
		// Stored for getThumbnailViewFromTag, which searches this parent's children.
		mParent = parent;

		if (element instanceof ThumbnailItem && !mCheckable)
		{
			ThumbnailItem ti = (ThumbnailItem) element;

			ThumbnailListItem tli = (ThumbnailListItem) convertView;
			ThumbnailView icon;
			if (tli != null)
				icon = tli.getPhotoView();
			else
			{
				tli = new ThumbnailListItem(ctx);
				icon = tli.getPhotoView();
				// Border and tilt preferences apply only when a row is first created. Recycled
				// rows keep their old settings.
				icon.setDrawBorder(Preferences.getWhiteFrameSetting());
				
				icon.setLayoutParams(new RelativeLayout.LayoutParams(mThumbSize, mThumbSize));
				
				if(Preferences.getTiltedSetting())
				{
					icon.setAngleRandom(8.0f);
					icon.setDrawStack(true);
				}
			}

			// Resets a recycled row so it does not show the previous item's progress.
			icon.setProgress(0); // Nothing draw, waiting...
			// The original position is the key the async thumbnail load uses to find this row
			// after recycling or filtering.
			tli.setTag(element.getOriginalPosition()); // Maintenir pdt multithreading

			// Manage to download thumbnail on separate thread when thumbnail are visible.
			if( ti.getThumbnailVisible())
			{
				//Normal behavior
				icon.setVisibility(View.VISIBLE);
				
				// No thumbnail to load
				if(ti.getThumbnail()==null)
				{
					icon.setPhoto(null);
					// Progress 100 clears the loading message for items without a thumbnail.
					icon.setProgress(100);
				}
				else
				{
					loadThumbnail(ti.getThumbnail(), icon, position);
				}
			}
			else
			{
				icon.setVisibility(View.GONE);
			}
			
			
			// Bind info to text views in our list item
			tli.setTitle(element.getTitle());
			tli.setBody(ti.getSummary());
			tli.setFooter(ti.getAdditionalInfos());
			
			tli.setBadgeDrawable(ti.isHighlight() ? mDefaultBadge : null);
			
			view = tli;
		}
		else if (element instanceof ThumbnailItem && mCheckable)
		{
			ThumbnailItem ti = (ThumbnailItem) element;
			CheckableListItem cli = (CheckableListItem) convertView;

			if (cli == null)
				cli = new CheckableListItem(ctx);
			
			// Bind info to text views in our list item
			cli.setTitle(ti.getTitle());
			
			view = cli;
		}
		else if(element instanceof HeaderItem)
		{
			HeaderItem hi = (HeaderItem) element;
			TextView tv = (TextView) convertView;
			if(tv == null)
			{
				tv = new TextView(ctx);
				tv.setTypeface(Typeface.DEFAULT_BOLD);
				tv.setPadding(15, 10, 1, 2);
			}
			
			tv.setText(hi.getTitle());
			
			view = tv;
		}
		else
		{
			view = null;
		}

		return view;
	}

	
	
	@Override
	public Filter getFilter()
	{
		return new ThumbnailableListFilter();
	}
	

    /**
     * Custom filter
     */
    public class ThumbnailableListFilter extends Filter
    {

    	@Override
        protected FilterResults performFiltering(CharSequence prefix)
    	{
        	// Initiate our results object
    		FilterResults results = new FilterResults();

    		ArrayList<ListItem> elements = new ArrayList<ListItem>();
        	if (prefix != null && prefix.length() > 0)
        	{
        		// Tokens come from splitting on single spaces. Every token must appear in the
        		// title, case-insensitively, so "sea dog" matches "Dog at sea". A double space
        		// yields an empty token, which matches any title.
        		String[] tokens = prefix.toString().toLowerCase().split(" ");
                for (int i = 0; i < mAllElements.size(); i++)
                {
                    ListItem element = mAllElements.get(i);
                    if(testElement(element, tokens))
                    	elements.add(element);
                }
                results.count = elements.size();
                results.values = elements;
            }
        	else
        	{
	            // No prefix is sent to filter by so we're going to send back the original array
	            results.count = mAllElements.size();
	            // An empty prefix restores the unfiltered list itself, not a copy.
	            results.values = mAllElements;
            }
        	
        	return results;
        }
        
        /**
         * Method to filter according to tokens
         * @param element to test
         * @param tokens to search
         * @return true if element pass filter
         */
        private boolean testElement(ListItem element, String[] tokens)
        {
        	// Headers are always dropped from filtered results.
        	if(!(element instanceof HeaderItem))
        	{
	            for(String token:tokens)
	            {
	            	if(!(element instanceof HeaderItem) && element.getTitle().toLowerCase().indexOf(token)<0)
	            	{
	            		return false;
	            	}
	            }
	            
	            return true;
        	}
        	
        	return false;
        }

    	
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Display filtered elements
        	mElements = (List<? extends ListItem>)results.values;
            notifyDataSetChanged();
        }
    }

}
