/*
 * Shows a set of tag strings as bold white labels that flow left to right and wrap into rows.
 * addTag builds one TextView per tag and stores the raw tag as the view's tag, which getTags later
 * reads back in child order. onMeasure either takes an exact height or computes one by running the
 * same row-wrapping walk that onLayout repeats to place the children, with a 6-pixel gap between
 * labels and between rows. A width spec of UNSPECIFIED is rejected.
 */
package com.galdetix.Widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdetix.R;
import com.galdetix.util.Strings;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class TagCloud extends ViewGroup {

    public TagCloud(Context context){
        super(context);

    }
    public TagCloud(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagCloud(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Add a tag view to the ViewGroup for each entry of the set.
     *
     * @param tags Set of tags to add
     */
    public void addTags(Set tags) {
        // A null set is treated as empty, so nothing is added.
        if (tags == null) {
            tags = new HashSet<String>();
        }

        // Each element is cast to String, so a set holding another type fails with
        // ClassCastException partway through, leaving the earlier tags already added.
        for (Object tag : tags) {
            addTag((String) tag);
        }
    }
    public void addTag(String tag){
        TextView tagView = new TextView(this.getContext());
        tagView.setText(Strings.formatTag(tag));
        tagView.setTextColor(Color.WHITE);
        // The raw tag, not the formatted text, is kept as the view tag; getTags reads it back from
        // here.
        tagView.setTag(tag);
        tagView.setTypeface(Typeface.DEFAULT_BOLD);
        tagView.setBackgroundResource(R.drawable.tag_background);
        // Padding is in pixels, not density-scaled, with the right side wider than the left.
        tagView.setPadding(10, 3, 35, 3);
        // Each label gets its own listener bound to this cloud.
        tagView.setOnClickListener(new TagClickListener(this));

        this.addView(tagView,  new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public Set getTags() {
        // A LinkedHashSet keeps child order and collapses tags added more than once into a single
        // entry.
        Set<String> tags = new LinkedHashSet<String>(this.getChildCount());
        for (int i = 0; i < this.getChildCount(); i++) {
            tags.add(this.getChildAt(i).getTag().toString());
        }

        return tags;
    }

    // Places children left to right, wrapping to a new row when the width is exceeded.
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l - getPaddingLeft() - getPaddingRight();
        int xpos = getPaddingLeft();
        int ypos = getPaddingTop();
        int yInc = 0;

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            // Wraps when the child would run past the content width; the row just ended advances y
            // by its tallest child, yInc, plus the 6-pixel gap.
            if (child.getMeasuredWidth() + xpos > width) {
                xpos = getPaddingLeft();
                ypos += 6 + yInc;
                yInc = 0;
            }
            child.layout(xpos, ypos, xpos + child.getMeasuredWidth(), ypos + child.getMeasuredHeight());
            xpos += child.getMeasuredWidth() + 6;
            yInc = Math.max(yInc, child.getMeasuredHeight());

        }
    }

    // Without a given height, computes it from the rows the children wrap into.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (specWidthMode == MeasureSpec.UNSPECIFIED) {
            throw new IllegalStateException("HorizontalFlowLayout needs to have a specified width or maximum width.");
        }
        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        // -1 means no height was given; it is replaced by the spec size only if the height mode is
        // EXACTLY, and the children are measured for onLayout either way.
        int height = -1;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
            measureChildren(widthMeasureSpec, heightMeasureSpec);
        }
        if (height < 0) {
            int w = specWidth - getPaddingLeft() - getPaddingRight();
            int xpos = getPaddingLeft();
            int ypos = 0;
            int yInc = 0;

            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                // Each child may be as wide as the whole spec width and as tall as it likes.
                child.measure(MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                if (child.getMeasuredWidth() + xpos > w) {
                    xpos = getPaddingLeft();
                    ypos += 6 + yInc;
                    yInc = 0;
                }

                child.layout(xpos, ypos, xpos + child.getMeasuredWidth(), ypos + child.getMeasuredHeight());
                xpos += child.getMeasuredWidth() + 6;
                yInc = Math.max(yInc, child.getMeasuredHeight());

            }

            // Example: content width 200, no padding, children 120x30 and 90x30: the first sits at
            // x 0 and moves xpos to 126; 126+90 exceeds 200, so the second wraps to y 36, giving
            // height 36+30 = 66.
            height = ypos + yInc + getPaddingTop() + getPaddingBottom();
        }

        // Width always reports the spec size, even in AT_MOST mode.
        setMeasuredDimension(specWidth, height);
    }
}
