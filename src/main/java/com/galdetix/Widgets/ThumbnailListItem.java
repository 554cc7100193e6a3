package com.galdetix.Widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.R;

/**
 * List row with a thumbnail, a title, a body, a footer and a badge (layout thumbnailitem). The
 * thumbnail sits in a RelativeLayout, whose layout params the adapter sets on it.
 */
public class ThumbnailListItem extends FrameLayout
{
	private final ThumbnailView mPhotoView;
	private final TextView mTitleView;
	private final TextView mBodyView;
	private final TextView mFooterView;
	private final ImageView mBadgeView;

	public ThumbnailListItem(Context context)
	{
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.thumbnailitem, this, true);

		mPhotoView = (ThumbnailView) findViewById(R.id.ItemPhotoView);
		mTitleView = (TextView) findViewById(R.id.ItemTitleView);
		mBodyView = (TextView) findViewById(R.id.ItemBodyView);
		mFooterView = (TextView) findViewById(R.id.ItemFooterView);
		mBadgeView = (ImageView) findViewById(R.id.ItemBadgeView);
		setBadgeDrawable(null);
	}

	public ThumbnailView getPhotoView()
	{
		return mPhotoView;
	}

	public void setTitle(String title)
	{
		mTitleView.setText(title);
	}

	public void setBody(String body)
	{
		mBodyView.setText(body);
	}

	public void setFooter(String footer)
	{
		mFooterView.setText(footer);
	}

	/**
	 * A null drawable hides the badge.
	 */
	public void setBadgeDrawable(Drawable badge)
	{
		mBadgeView.setImageDrawable(badge);
		mBadgeView.setVisibility(badge != null ? View.VISIBLE : View.GONE);
	}
}
