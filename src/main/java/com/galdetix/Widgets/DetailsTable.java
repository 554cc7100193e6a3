package com.galdetix.Widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * TableLayout to display a color photo details
 * Automatically filled with properties and data
 * Ok, that should be a list, not a table, but...
 * 
 * Caution : LoadData is time-consuming
 * 
 */
public class DetailsTable extends TableLayout
{
	private ArrayList<String[]> mDataTable;
	
	
	public DetailsTable(Context context)
	{
		super(context);
		
		initialize();
	}
	
	
	public DetailsTable(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initialize();
	}
	
	
	/**
	 * Control initialising before displays 
	 */
	protected void initialize()
	{
		// A ViewGroup skips onDraw by default. Without this call, the background below would never
		// be drawn.
		this.setWillNotDraw(false);
	}
	
	@Override
	/**
	 * Draws background
	 */
	protected void onDraw(Canvas canvas)
	{
		// The background is drawn only once rows exist, so an empty table shows nothing.
		if(getChildCount() > 0 && mDataTable != null && mDataTable.size() > 0 )
		{ 
			// Draw the background according to state
			Drawable d = getBackground();
			if(d != null) d.draw(canvas);
		}
		
	}
	
	/**
	 * Manually fills the table with data
	 * @param data
	 */
	public void loadData(ArrayList<String[]> data)
	{
		mDataTable = data;
		removeAllViews();
		
		for(String[] pair: mDataTable)
		{
			// Each entry needs at least two elements: a name and a value.
			String name = pair[0];
			String value = pair[1];
			
			if(value!=null)
				value = value.replaceAll("null ", "").trim();
			
			if(value != null && value.length()>0)
			{
				TableRow row = new TableRow(getContext());
			
				TextView tvName = new TextView(getContext());
				tvName.setTypeface(Typeface.DEFAULT_BOLD);
				tvName.setText(name+":");
				tvName.setPadding(2, 0, 5, 0);
				tvName.setTextColor(Color.WHITE);
				tvName.setTextSize(12);
				row.addView(tvName);
				TextView tvValue = new TextView(getContext());
				tvValue.setText(value);
				tvValue.setTextColor(Color.WHITE);
				tvValue.setTextSize(12);
				tvValue.setMaxLines(3);
				tvValue.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						TextView tv = (TextView)v;
						// Tapping expands a value to 50 lines. Nothing collapses it again.
						tv.setMaxLines(50);
					}
				});
				
				row.addView(tvValue);
				addView(row);
			}
		}

		// No data? no table
		if(getChildCount()==0)
			setPadding(0, 0, 0, 0);
		else
			setPadding(3, 3, 3, 3);
	}
}
