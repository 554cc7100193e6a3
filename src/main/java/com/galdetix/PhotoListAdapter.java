/*
 * Feeds a list or grid of photo thumbnails from a list of Photo objects, creating or reusing a
 * ThumbnailView for each position and passing the photo's thumbnail image to the inherited
 * loadThumbnail. Each view is tagged with its position. getView remembers the parent so
 * getThumbnailViewFromTag can later scan its children for the view showing a given position. Cell
 * size is fixed at construction.
 */
package com.galdetix;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.galdetix.Data.Image;
import com.galdetix.Data.Photo;
import com.galdetix.Utils.GraphicsHelper;
import com.galdetix.Utils.Preferences;
import com.galdetix.Widgets.ThumbnailAdapter;
import com.galdetix.Widgets.ThumbnailView;

import java.util.List;

public class PhotoListAdapter extends ThumbnailAdapter
{
	protected final List<Photo>	mPhotos;
	protected ViewGroup			mParent			= null;
	protected boolean			mDownloadThumbnails	= true;
	protected int				mThumbSize		= 0;

	public PhotoListAdapter(final List<Photo> photos, final int dpthumbsize)
	{
		this.mPhotos = photos;
		// Six pixels are added to the size from getDISize, so a result of 100 gives 106-pixel
		// square cells.
		this.mThumbSize = GraphicsHelper.getDISize(dpthumbsize) + 6;
	}

	@Override
	public int getThumbSize()
	{
		return this.mThumbSize;
	}

	@Override
	public int getCount()
	{
		return this.mPhotos.size();
	}

	@Override
	public Photo getItem(final int position)
	{
		return this.mPhotos.get(position);
	}

	@Override
	public long getItemId(final int position)
	{
		// Ids stay tied to a photo only while the list order is unchanged.
		return position;
	}

	@Override
	protected ThumbnailView getThumbnailViewFromTag(final int tag)
	{
		if (this.mParent != null)
		{
			for (int i = 0; i < this.mParent.getChildCount(); i++)
			{
				final ThumbnailView view = (ThumbnailView) this.mParent.getChildAt(i);
				// The Integer tag set in getView is matched by value against the boxed position,
				// so only views still attached to the parent are found.
				if ((view != null) && view.getTag().equals(tag)) { return view; }
			}
		}
		return null;
	}

	@Override
	protected Image getImageFromPosition(final int position)
	{
		// Positions past the end and null photos yield null instead of throwing.
		if (position < this.getCount())
		{
			final Photo photo = this.mPhotos.get(position);
			if (photo != null) { return photo.getThumbnail(); }
		}
		return null;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		final Context ctx = parent.getContext();
		final Photo photo = this.mPhotos.get(position);
		ThumbnailView thumbnail;

		this.mParent = parent;
		if (convertView == null)
		{
			thumbnail = new ThumbnailView(ctx);
			thumbnail.setLayoutParams(new AbsListView.LayoutParams(this.mThumbSize, this.mThumbSize));
			// Border and tilt are applied only when a view is created, so a recycled view keeps
			// the settings it was built with.
			thumbnail.setDrawBorder(Preferences.getWhiteFrameSetting());
			if (Preferences.getTiltedSetting())
			{
				thumbnail.setAngleRandom(6.0F);
			}
		}
		else
		{
			thumbnail = (ThumbnailView) convertView;
		}

		// A recycled view may still show the previous photo's progress, so it is reset here.
		thumbnail.setProgress(0);
		thumbnail.setTag(Integer.valueOf(position));
		this.loadThumbnail(photo.getThumbnail(), thumbnail, position);

		return thumbnail;
	}
}
