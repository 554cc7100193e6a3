/*
 * A list row that inflates a checkbox and title layout into itself and hands every Checkable call
 * to that checkbox, so the row's checked state is the checkbox's state.
 */
package com.galdetix.Widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galdetix.R;

public class CheckableListItem extends FrameLayout implements Checkable
{
	private final CheckBox mCheckBox;
	private final TextView mTitleView;
	
	public CheckableListItem(Context context)
	{
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this frame puts the layout's views among its children, so the findViewById
		// calls below must come after it.
		inflater.inflate(R.layout.checkableitem, this, true);
		
		setPadding(4, 4, 4, 4);
		
		mCheckBox = (CheckBox) findViewById(R.id.ContactCheckBox);
		mTitleView = (TextView) findViewById(R.id.ContactNameTextView);
		// Keeps a long title on one line instead of wrapping.
		mTitleView.setHorizontallyScrolling(true);
		mTitleView.setText("");
	}
	
	/**
	 * Set title
	 * 
	 * @param title
	 */
	public void setTitle(String title)
	{
		mTitleView.setText(title);
	}

	@Override
	public boolean isChecked()
	{
		return mCheckBox.isChecked();
	}

	@Override
	public void setChecked(boolean checked)
	{
		mCheckBox.setChecked(checked);
	}

	@Override
	public void toggle()
	{
		mCheckBox.toggle();
	}
}
