package com.galdetix.Widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdetix.R;
import com.galdetix.Utils.TextHelper;

/**
 * Loading panel (layout progresslayout): a title, a message and a horizontal bar, stacked.
 * Declared in layouts by class name.
 */
public class ProgressView extends LinearLayout
{
	private final TextView mTitleView;
	private final TextView mBodyView;
	private final ProgressBar mProgressBar;

	public ProgressView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.progresslayout, this, true);

		mTitleView = (TextView) findViewById(R.id.Progress_TitleView);
		mBodyView = (TextView) findViewById(R.id.Progress_BodyView);
		mProgressBar = (ProgressBar) findViewById(R.id.Progress_BarView);
	}

	public void setTitle(int resId)
	{
		mTitleView.setText(TextHelper.T(resId));
	}

	public void setBody(int resId, String... args)
	{
		mBodyView.setText(TextHelper.T(resId, (Object[]) args));
	}

	/**
	 * progress is a percentage, or below 0 while there is none yet. sizeKb (total size in KB, or
	 * -1 when unknown) comes with it from the loaders; the bar shows only the percentage.
	 */
	public void setProgress(int progress, int sizeKb)
	{
		mProgressBar.setProgress(Math.max(progress, 0));
	}

	public void setIndeterminate(boolean indeterminate)
	{
		mProgressBar.setIndeterminate(indeterminate);
	}
}
