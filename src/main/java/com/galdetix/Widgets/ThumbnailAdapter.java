package com.galdetix.Widgets;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;

import com.galdetix.Data.Image;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Utils.Helper;
import com.galdetix.Utils.Status;

/**
 * Base adapter of the lists and grids that show thumbnails. A thumbnail already on disk or in the
 * cache is shown at once; otherwise its download is queued with the position as the message code,
 * and progress and result go to whichever view shows that position when they arrive.
 */
public abstract class ThumbnailAdapter extends BaseAdapter
{
	protected abstract int getThumbSize();

	protected abstract ThumbnailView getThumbnailViewFromTag(int tag);

	protected abstract Image getImageFromPosition(int position);

	// Built with the adapter, on the UI thread, so downloads report back on that thread.
	private final Handler mProgressHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			ThumbnailView view = getThumbnailViewFromTag(msg.what);
			if (view != null && msg.arg1 >= 0)
				view.setProgress(msg.arg1);
		}
	};

	private final Handler mDoneHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			ThumbnailView view = getThumbnailViewFromTag(msg.what);
			Image image = getImageFromPosition(msg.what);
			if (view == null)
				return;
			if (Status.fromCode(msg.arg1) == Status.RESULT_OK && image != null)
				showBitmap(view, image.getBitmap(getThumbSize(), true));
			else
				view.setProgress(-2);
		}
	};

	protected void loadThumbnail(Image image, ThumbnailView view, int position)
	{
		Bitmap bitmap = image.getBitmapFast(getThumbSize(), true);
		if (bitmap == null && image.canLoadFromFile())
			bitmap = image.getBitmap(getThumbSize(), true);

		if (bitmap != null)
			view.setPhoto(bitmap);
		else if (image.getUrl() != null)
			Helper.downloadImage(image.getUrl(), image.getFile().getAbsolutePath(), position, mProgressHandler, mDoneHandler, FileTask.Priority.HIGH);
		else
			view.setProgress(-2);
	}

	private static void showBitmap(ThumbnailView view, Bitmap bitmap)
	{
		if (bitmap != null)
			view.setPhoto(bitmap);
		else
			view.setProgress(-2);
	}
}
