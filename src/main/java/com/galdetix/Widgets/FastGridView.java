/*
 * Draws a scrolling grid of photo thumbnails on a single custom View, handling layout, touch and
 * key input, selection, and a slide-in scrollbar. Cell sizes, column counts and margins come from
 * a GridLayout built for the current width, indexed by the chosen thumbnail size. The scroll
 * position is kept in a ScrollAnimator as zero at the top and negative as the content moves up.
 * Each onDraw works out which cells are on screen, asks the ThumbnailLoader for missing bitmaps
 * while scrolling is slow, and fades them in. Loader callbacks and a handler with messages 0, 1
 * and 2 feed back into redraws, fling tracking, scrollbar hiding and key clicks.
 */
package com.galdetix.Widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AdapterView;

import com.galdetix.R;
import com.galdetix.Utils.PlatformUtils;
import com.galdetix.Utils.ThumbnailListener;
import com.galdetix.Utils.ThumbnailLoader;
import com.galdetix.Styleable;
import com.galdetix.b.ViewUtils;
import com.galdetix.c.MediaItem;
import com.galdetix.c.Photo2;
import com.galdetix.e.DisplayUtils;
import com.galdetix.e.GridLayout;
import com.galdetix.e.GridLayoutFactory;

import java.util.ArrayList;
import java.util.List;

public class FastGridView extends View implements GestureDetector.OnGestureListener, ThumbnailListener {
	/**
	 * Enter or center key presses released before this many milliseconds count as a click in
	 * onKeyUp.
	 */
	private static final int CLICK_TIMEOUT = ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout();

	/**
	 * Static, so every grid instance shares it, and the text size set in recalculateLayout applies
	 * to all of them.
	 */
	private static Paint labelPaint = new Paint();

	static {
		labelPaint.setColor(Color.argb(0xFF, 0x33, 0x33, 0x33));
		// Right alignment lets onDraw pass the cell width as x, so the position number sits
		// against the cell's right edge.
		labelPaint.setTextAlign(Paint.Align.RIGHT);
		labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
		labelPaint.setTextSize(48f);
		labelPaint.setAntiAlias(true);
	}

	// Configuration
	private final int spacing = 2;
	/**
	 * Cell size bounds passed to GridLayoutFactory along with the spacing.
	 */
	private final int minCellSize = 50;
	private final int maxCellSize = 180;
	/**
	 * Cell height is the cell width times this ratio, rounded up by scaleSize.
	 */
	private final float heightRatio = 0.9f;

	// Current state
	private List items = null;
	private List thumbnailViews = null;
	private Context context = null;
	private int thumbsizeIndex = 2;
	private boolean drawBorders = false;
	private boolean tiltThumbnails = false;
	/**
	 * Pixels reserved above the first row; zero when the platform hides the header, otherwise 46
	 * dip.
	 */
	private int headerHeight = (PlatformUtils.isHeaderHidden() ? 0 : DisplayUtils.dipToPixels(46));

	// Layout
	private GridLayout layout = null;
	/**
	 * Row index of the first drawn cell in the previous frame, used to notice row changes while
	 * scrolling.
	 */
	private int lastRow = 0;
	private int rowCount = 0;
	private int rowHeight = 0;
	/**
	 * Never smaller than the view height, so the scroll range contentHeight - getHeight() is zero
	 * or positive.
	 */
	private int contentHeight = 0;
	private ScrollAnimator scroller = null;
	private Interpolator interpolator = null;
	private GestureDetector gestureDetector = null;

	// Drawing
	private boolean batchMode = false;
	/**
	 * Set by onFling from the sign of the velocity; onDraw then draws two extra rows on the side
	 * the content is heading toward.
	 */
	boolean flingingDown = false;
	boolean flingingUp = false;
	/**
	 * Integer.MIN_VALUE means no item is selected.
	 */
	int selectedIndex = Integer.MIN_VALUE;
	private int lastSelected = 0;
	/**
	 * Frame time and scroll position of the previous onDraw, used to estimate scroll speed.
	 */
	private long lastFrameTime = 0;
	private int lastScrollY = 0;
	/**
	 * Horizontal shift of the scrollbar handle from the right edge: -width shows it fully, values
	 * from zero up place it off screen, and it is only drawn while negative.
	 */
	private int scrollbarOffset = 0;
	private long scrollbarShowTime = 0;
	private boolean draggingScrollbar = false;
	private Drawable scrollbarHandle = null;

	private ItemListener itemListener;
	private Handler handler;
	FlingListener flingListener;
	private ThumbnailLoader thumbnailLoader;

	public FastGridView(Context context) {
		this(context, null);
	}

	public FastGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The handler is created first because the scroll and key paths all post messages 0, 1 and
		// 2 to it.
		handler = new UiHandler(this);
		this.context = context;
		scroller = new ScrollAnimator(context);
		gestureDetector = new GestureDetector(context, this);
		thumbnailLoader = new ThumbnailLoader(160, this);
		interpolator = new AccelerateInterpolator();

		scrollbarHandle = context.getResources().getDrawable(R.drawable.scrollbar_handle);

		ViewUtils.setLayerType(this, View.LAYER_TYPE_HARDWARE);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setDrawingCacheEnabled(false);
		setDrawingCacheBackgroundColor(Color.BLACK);

		// The fading edge has to be initialised from the View styleable attributes, or the fading
		// strength overrides have no visible effect.
		TypedArray a = context.obtainStyledAttributes(Styleable.View);
		initializeFadingEdge(a);
		a.recycle();
	}

	/**
	 * Creates a new ThumbnailView for every item, so checked and highlighted state from before is
	 * dropped. Layout is recalculated before the views are made, and refreshThumbnailViews then
	 * gives them the current frame and flags.
	 */
	protected void rebuildItems() {
		if (thumbnailLoader != null && layout != null) {
			thumbnailLoader.setThumbnailSize(layout.cellSizes[thumbsizeIndex]);
		}

		recalculateLayout();

		thumbnailViews = new ArrayList(getSize());
		for (int j = 0; j < getSize(); j++) {
			ThumbnailView view = new ThumbnailView(context);
			thumbnailViews.add(j, view);
		}

		refreshThumbnailViews();
	}

	@Override
	protected float getTopFadingEdgeStrength() {
		// top is the number of pixels scrolled past the top; the edge fades in over the first
		// fading-edge length, e.g. 20 px into a 40 px edge gives 0.5.
		int length = getVerticalFadingEdgeLength();
		int top = -scroller.getPosition();
		return (top < length ? ((float) top / length) : 1.0f);
	}

	@Override
	protected float getBottomFadingEdgeStrength() {
		int length = getVerticalFadingEdgeLength();
		// Pixels of content still below the bottom of the view, because the position is negative
		// while scrolled.
		int bottom = (contentHeight - getHeight() + scroller.getPosition());
		return (bottom < length ? ((float) bottom / length) : 1.0f);
	}

	public void setOnFlingListener(FlingListener listener) {
		flingListener = listener;
	}

	public void setOnItemInteractionListener(ItemListener listener) {
		itemListener = listener;
	}

	public boolean isEmpty() {
		return (getSize() == 0);
	}

	/**
	 * The enum ordinal indexes the columns, cellSizes and margins arrays of the layout, so
	 * ThumbSize must have no more constants than those arrays have entries.
	 */
	public void setThumbsize(ThumbSize size) {
		thumbsizeIndex = size.ordinal();

		if (thumbnailLoader != null && layout != null) {
			thumbnailLoader.setThumbnailSize(layout.cellSizes[thumbsizeIndex]);
		}

		recalculateLayout();
		invalidate();
	}

	/**
	 * E.g. 100 px gives ceil(90.0) = 90.
	 */
	protected int scaleSize(int size) {
		return (int) FloatMath.ceil(size * heightRatio);
	}

	/**
	 * Without items or a layout, contentHeight equals the view height, which makes the scroll
	 * range zero so onFling and onScroll do nothing. Example: 25 items, 4 columns, cell 100,
	 * margin 4, header 46 give 7 rows of 92 px and content height max(view height, 4 + 644 + 46 =
	 * 694).
	 */
	public void recalculateLayout() {
		if (isEmpty() || layout == null) {
			rowCount = 0;
			rowHeight = 0;
			contentHeight = getHeight();
		} else {
			rowCount = (int) FloatMath.ceil((float) (getSize()) / (float) (layout.columns[thumbsizeIndex]));
			rowHeight = (int) FloatMath.ceil(scaleSize(layout.cellSizes[thumbsizeIndex]) + spacing);
			contentHeight = Math.max(getHeight(), (layout.margins[thumbsizeIndex]) + (rowCount * rowHeight) + headerHeight);

			// The label text is a third of the row height, e.g. about 30.7 px for 92 px rows.
			labelPaint.setTextSize(rowHeight / 3.0f);

			thumbnailLoader.setThumbnailSize(layout.cellSizes[thumbsizeIndex]);
		}
	}

	public int getSize() {
		return (items == null ? 0 : items.size());
	}

	public long getItemId(int position) {
		return (isValidPosition(position) ? ((MediaItem) items.get(position)).getId() : -1);
	}

	public Photo2 getItem(int position) {
		return (isValidPosition(position) ? ((MediaItem) items.get(position)).getPhoto() : null);
	}

	public boolean setItems(List newitems) {
		// True only when the grid goes from empty to holding at least one item.
		boolean gotNews = isEmpty() && (newitems != null && newitems.size() > 0);
		items = newitems;
		rebuildItems();
		return gotNews;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		if (!isEmpty()) {
			if (rowHeight == 0) {
				recalculateLayout();
			}

			final long now = AnimationUtils.currentAnimationTimeMillis();
			long elapsedTime = (now - lastFrameTime);
			// Gaps over 200 ms or a clock going backwards are marked -1, so the speed for this
			// frame counts as zero.
			if (elapsedTime < 0 || elapsedTime > 200) {
				elapsedTime = -1;
			}
			lastFrameTime = now;

			// Keeps redrawing frame after frame while the scroll animation is still moving.
			if (scroller.computeScrollOffset()) {
				invalidate();
			}

			final int scrollY = scroller.getPosition();
			// Example: 100 px scrolled in 20 ms gives 5 px/ms and 50 on the scale below, which is
			// over the limit of 40, so no thumbnails are loaded during that frame.
			final float pixelsPerMillisecond = Math.abs(elapsedTime < 0 ? 0 : (float) (scrollY - lastScrollY) / elapsedTime);
			final float rowsPerSecond = (pixelsPerMillisecond * 10);
			lastScrollY = scrollY;

			canvas.drawColor(Color.BLACK);

			final int columns = layout.columns[thumbsizeIndex];
			// First item of the first row under the header. Example: 4 columns, scrollY -500,
			// header 46, rows of 100 px give (500-46)/100 = 4 rows, so start is 16; with an 800 px
			// view, end is 16 + 4*(8+2) = 56 before clamping.
			int start = columns * ((-scrollY - headerHeight) / rowHeight);
			int end = start + (columns * ((getHeight() / rowHeight) + 1 + 1));

			if (flingingDown) {
				start -= (columns * 2);
				if (start < 0) {
					start = 0;
				}
			} else if (flingingUp) {
				end += (columns * 2);
			}

			end = Math.min(end, getSize());

			// Only a change of the first visible row is reported, and only to the fling listener
			// while a fling runs or the scrollbar is dragged.
			if (start != (lastRow * columns)) {
				lastRow = start / columns;

				// message 0 is pending while a fling is running
				if (flingListener != null && (handler.hasMessages(0) || draggingScrollbar)) {
					flingListener.onScrollPositionChanged(start);
				}
			}

			Rect rect = null;

			for (int i = start; i < getSize() && i < end; i++) {
				Photo2 item = getItem(i);
				ThumbnailView view = (ThumbnailView) thumbnailViews.get(i);

				boolean justLoaded = false;

				// Thumbnails are only loaded while scrolling slowly
				if ((view.getBitmap() == null || view.getBitmap().isRecycled()) && !item.isThumbnailMissing() && rowsPerSecond < 40.0f) {
					Log.d("GridView", "Loading Bitmap " + i);
					Bitmap bitmap = thumbnailLoader.loadThumbnail(item, i);
					// Counts as newly loaded only when the view had no bitmap at all, so a
					// recycled bitmap being replaced does not fade in again.
					justLoaded = (bitmap != null && view.getBitmap() == null);
					view.setBitmap(bitmap);
				}

				// The rect is reused across the loop and moved by the scroll position into view
				// coordinates.
				rect = computeItemRect(i, rect);
				rect.offset(0, scrollY);

				// A new bitmap starts its fade at alpha 0; while alpha stays under 255 the cell is
				// invalidated each frame so the 200 ms fade keeps going.
				if (justLoaded) {
					view.setFadeAlpha(0);
					view.startFade();

					invalidate(rect);
				} else if (view.getFadeAlpha() < 255) {
					view.updateFade(interpolator, 200);
					invalidate(rect);
				}

				// The canvas is moved to the cell's corner so the thumbnail draws at 0,0 and is
				// moved back afterwards.
				canvas.translate(rect.left, rect.top);

				if (!view.drawThumbnail(canvas)) {
					// Without a drawn thumbnail, the 1-based position number is painted at the
					// bottom right of the cell.
					canvas.drawText("" + (i + 1), rect.width(), rect.height() - 3, labelPaint);
				}

				canvas.translate(-rect.left, -rect.top);
			}

			updateScrollbar();

			if (scrollbarOffset < 0) {
				scrollbarHandle.draw(canvas);
			}
		}
	}

	private Rect getItemRect(int position) {
		return computeItemRect(position, null);
	}

	/**
	 * Positions the given rect (or a new one if null) over the cell of the item, without the scroll offset.
	 */
	private Rect computeItemRect(int position, Rect rect) {
		// Returns null when there is no layout yet or the layout has zero columns; callers check
		// for null.
		if (layout == null) {
			rect = null;
		} else if (layout.columns[thumbsizeIndex] == 0) {
			rect = null;
		} else {
			if (rect == null) {
				rect = new Rect(0, 0, layout.cellSizes[thumbsizeIndex], scaleSize(layout.cellSizes[thumbsizeIndex]));
			}

			int row = position / layout.columns[thumbsizeIndex];
			int col = position - (layout.columns[thumbsizeIndex] * row);

			// Example: 4 columns, cell 100 (height 90), margin 4, header 46: position 6 is row 1,
			// col 2, placed at x 2*102+4 = 208 and y 92+4+46 = 142.
			rect.offsetTo((col * (rect.width() + spacing) + layout.margins[thumbsizeIndex]),
					(row * (rect.height() + spacing)) + layout.margins[thumbsizeIndex] + headerHeight);
		}

		return rect;
	}

	private boolean isItemVisible(int position) {
		boolean result = false;
		Rect rect = getItemRect(position);

		if (rect != null) {
			int scrollY = -scroller.getPosition();
			int maxY = scrollY + getHeight();

			// If the view is shorter than a row no cell can fit whole, so it is enough for one
			// edge to be inside the window; otherwise the cell must fit completely.
			if (getHeight() < rowHeight) {
				result = (rect.top >= scrollY || rect.bottom <= maxY);
			} else {
				result = (rect.top >= scrollY && rect.bottom <= maxY);
			}
		}

		return result;
	}

	/**
	 * Returns the position of the item under the given view coordinates, or -1.
	 */
	private int itemAt(float x, float y) {
		// The animator is stepped first so the hit test uses the current scroll position.
		scroller.computeScrollOffset();
		final int scrollY = scroller.getPosition();
		float yt = y - (scrollY + headerHeight) - layout.margins[thumbsizeIndex];
		float xt = x - layout.margins[thumbsizeIndex];
		// Row comes from the offset divided by the row height, and column from the x offset
		// divided by the cell size; anything outside the item range becomes -1.
		int result = (((int) (yt / rowHeight)) * layout.columns[thumbsizeIndex]) + ((int) xt / layout.cellSizes[thumbsizeIndex]);
		if (!isValidPosition(result)) {
			result = -1;
		}
		return result;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width must be given by the parent because the layout is computed from it.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			throw new IllegalArgumentException("Width of PhotoGridView needs to be set.");
		}

		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = 0;

		GridLayout lay = createLayout(w);

		// With no height limit, the height is just enough for all rows plus the margin, without
		// the header.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			if (!isEmpty()) {
				int size = thumbsizeIndex;
				int rows = (int) Math.ceil((float) getSize() / lay.columns[size]);
				int offset = (lay.margins[size]);
				h = offset + (int) FloatMath.ceil((scaleSize(lay.cellSizes[size]) + spacing) * rows);
			} else {
				h = 0;
			}
		} else {
			h = MeasureSpec.getSize(heightMeasureSpec);
		}

		setMeasuredDimension(w, h);
	}

	/**
	 * Returns the new checked state, or false for an invalid position.
	 */
	public boolean toggleChecked(int position) {
		boolean result = false;

		if (isValidPosition(position)) {
			ThumbnailView view = (ThumbnailView) thumbnailViews.get(position);
			view.setChecked(!view.isChecked());
			invalidateItem(position);
			result = view.isChecked();
		}

		return result;
	}

	public void setAllChecked(boolean value) {
		for (ThumbnailView view : (List<ThumbnailView>) thumbnailViews) {
			view.setChecked(value);
		}

		invalidate();
	}

	/**
	 * A valid position moves the highlight, notifies the listener only when the selection changes,
	 * and with show set scrolls the cell into view over 100 ms. An invalid position clears the
	 * selection and saves the old index in lastSelected for focus regain. Returns true only when a
	 * valid position was selected and any needed scroll could be computed.
	 */
	public boolean setSelectedItem(int position, boolean show) {
		boolean result = false;

		if (isValidPosition(position)) {
			if (isValidPosition(selectedIndex) && selectedIndex != position) {
				((ThumbnailView) thumbnailViews.get(selectedIndex)).setHighlighted(false);
			}

			if (selectedIndex != position) {
				invalidateItem(selectedIndex);
				selectedIndex = position;
				((ThumbnailView) thumbnailViews.get(selectedIndex)).setHighlighted(true);
				invalidateItem(position);

				if (itemListener != null) {
					itemListener.onItemSelected(this, position);
				}
			}

			if (show && !isItemVisible(position)) {
				final Rect rect = getItemRect(position);

				if (rect != null) {
					final int minY = -scroller.getPosition();
					final int maxY = minY + getHeight();
					// Starts at the current scroll offset, so if neither edge is outside the
					// window the target stays put.
					int pixelsToFling = (-scroller.getPosition());
					if (rect.top < minY) {
						pixelsToFling = rect.top;
					} else if (rect.bottom > maxY) {
						pixelsToFling = rect.bottom - getHeight();
					}

					// Clamped between the top and the bottom scroll limit. Example: view 800,
					// content 2000, cell bottom at 1300 gives 500, within 0..1200.
					final int newScroll = Math.min(Math.max(0, pixelsToFling), contentHeight - getHeight());

					if (newScroll != -scroller.getPosition()) {
						// The offsets are negated because the animator position runs negative as
						// the content scrolls down.
						scroller.startScroll(scroller.getPosition(), -newScroll - scroller.getPosition(), 100);
					}
				} else {
					return false;
				}
			}

			result = true;
		} else {
			if (selectedIndex >= 0) {
				lastSelected = selectedIndex;
				((ThumbnailView) thumbnailViews.get(selectedIndex)).setHighlighted(false);
				invalidateItem(selectedIndex);
			}

			selectedIndex = Integer.MIN_VALUE;
		}

		return result;
	}

	public void setLoadLimit(int value) {
		thumbnailLoader.setLoadLimit(value);
	}

	public void removeItem(int position) {
		thumbnailViews.remove(position);
		recalculateLayout();
		postInvalidate();
	}

	public void setHeaderHeight(int value) {
		headerHeight = value;
		recalculateLayout();
		postInvalidate();
	}

	public void setDownloadThumbnails(boolean value) {
		Log.w("GaldeTix", "mDownloadThumbnails:" + value);
		thumbnailLoader.setDownloadThumbnails(value);
	}

	public void setFastScrolling(boolean value) {
		thumbnailLoader.setFastScrolling(value);
	}

	public void setBatchMode(boolean value) {
		batchMode = value;
		refreshThumbnailViews();
		postInvalidate();
	}

	public void setDrawBorders(boolean value) {
		drawBorders = value;
		refreshThumbnailViews();
		postInvalidate();
	}

	public void setTiltThumbnails(boolean value) {
		tiltThumbnails = value;
		// A software layer is used while tilting, a hardware layer otherwise.
		ViewUtils.setLayerType(this, (value ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_HARDWARE));
		refreshThumbnailViews();
		postInvalidate();
	}

	/**
	 * Does nothing before the first size change creates the layout, or before any items are set.
	 * Each view receives the rect of item 0 as its frame because all cells share one size. Tilt is
	 * only applied when borders are drawn as well.
	 */
	private void refreshThumbnailViews() {
		if (layout == null || thumbnailViews == null) {
			return;
		}

		Rect frame = getItemRect(0);

		for (int j = 0; j < thumbnailViews.size(); j++) {
			ThumbnailView view = (ThumbnailView) thumbnailViews.get(j);
			view.setFrame(frame, null);
			view.setDrawBorder(drawBorders);
			view.setBatchMode(batchMode);

			if (drawBorders && tiltThumbnails) {
				view.setTiltAngle(4.0f);
			} else {
				view.setTiltAngle(0);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Layout depends on the width, so it is rebuilt here before the content height and frames
		// that derive from it.
		layout = createLayout(w);

		recalculateLayout();

		refreshThumbnailViews();

		final int currentScroll = scroller.getPosition();
		final int maxScroll = getHeight() - contentHeight;
		// If the view grew or content shrank so the current scroll is past the new bottom limit,
		// it jumps straight to that limit with zero duration.
		if (currentScroll < maxScroll) {
			scroller.startScroll(scroller.getPosition(), getHeight() - scroller.getPosition() - contentHeight, 0);
		}

		invalidate();
	}

	protected GridLayout createLayout(int width) {
		return GridLayoutFactory.create(width, 10, spacing, DisplayUtils.getDensity(), minCellSize, maxCellSize);
	}

	protected void invalidateItem(int index) {
		Rect rect = getItemRect(index);
		if (rect != null) {
			rect.offset(0, scroller.getPosition());
			// Grows the area one pixel on each side so the cell's edge pixels are redrawn too.
			rect.inset(-1, -1);
			invalidate(rect);
		}
	}

	@Override
	public void onThumbnailsChanged() {
		invalidate();
	}

	/**
	 * Called by the thumbnail loader; the bitmap is shown with a fade from alpha 0.
	 */
	@Override
	public void onThumbnailLoaded(int position, Bitmap bitmap) {
		((ThumbnailView) thumbnailViews.get(position)).setState(ThumbnailView.STATE_LOADED);
		((ThumbnailView) thumbnailViews.get(position)).setBitmap(bitmap);
		((ThumbnailView) thumbnailViews.get(position)).setFadeAlpha(0);
		((ThumbnailView) thumbnailViews.get(position)).startFade();
		invalidateItem(position);
	}

	@Override
	public void onThumbnailStateChanged(int position, int state) {
		((ThumbnailView) thumbnailViews.get(position)).setState(state);
		invalidateItem(position);
	}

	@Override
	public void onThumbnailFailed(int position) {
		((ThumbnailView) thumbnailViews.get(position)).setState(ThumbnailView.STATE_FAILED);
		invalidateItem(position);
	}

	/**
	 * Also used by the thumbnail loader, through the listener interface, to check positions before
	 * asking for photos.
	 */
	@Override
	public boolean isValidPosition(int position) {
		return (!isEmpty() && (position >= 0 && position < getSize()));
	}

	@Override
	public Photo2 getPhoto(int position) {
		return (isValidPosition(position) ? getItem(position) : null);
	}

	/**
	 * A tap during a fling stops the fling instead of clicking: the scroll is halted, message 0 is
	 * sent now instead of at the fling's end, and the scrollbar hide is rescheduled for 800 ms.
	 * Returns false when no fling was running.
	 */
	public boolean dispatchPendingTap() {
		boolean result = true;

		// message 0 marks a running fling, message 1 hides the scrollbar
		if (handler.hasMessages(0)) {
			scroller.forceFinished(true);
			handler.removeMessages(0);
			handler.obtainMessage(0).sendToTarget();
			handler.removeMessages(1);
			handler.sendMessageDelayed(handler.obtainMessage(1), 800);
		} else {
			result = false;
		}

		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;

		// A press that lands on the scrollbar handle starts dragging it and cancels hiding it.
		if (event.getAction() == MotionEvent.ACTION_DOWN && scrollbarHandle.getBounds().contains((int) event.getX(), (int) event.getY())) {
			draggingScrollbar = true;
			handler.removeMessages(1);
		} else if (event.getAction() == MotionEvent.ACTION_UP && draggingScrollbar) {
			draggingScrollbar = false;
			handler.removeMessages(1);
			handler.sendMessageDelayed(handler.obtainMessage(1), 800);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && draggingScrollbar && contentHeight > getHeight()) {
			int topLimit = headerHeight;
			int bottomLimit = getHeight() - scrollbarHandle.getBounds().height();
			// The finger's y between headerHeight and the lowest handle top maps to 0..1. Example:
			// view 800, handle 60, header 46: y 393 gives (393-46)/694 = 0.5, and content 2800
			// gives a position of 0.5 * -2000 = -1000.
			float scroll = Math.max(0.0f, Math.min(1.0f, (event.getY() - topLimit) / (bottomLimit - topLimit)));
			int newY = (int) (scroll * (getHeight() - contentHeight));

			resetScrollbar();
			handler.removeMessages(1);
			scroller.startScroll(scroller.getPosition(), newY - scroller.getPosition(), 0);
			invalidate();
		} else {
			result = gestureDetector.onTouchEvent(event);
		}

		return result;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true on down lets the gesture detector go on to report scrolls, flings and
		// taps.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		final int range = contentHeight - getHeight();
		if (range == 0) {
			return false;
		}

		flingingDown = (velocityY > 0);
		flingingUp = (velocityY < 0);

		// Flings are bounded between the bottom limit -range and the top at 0.
		scroller.fling(scroller.getPosition(), (int) velocityY, -range, 0);
		resetScrollbar();
		invalidate();
		handler.removeMessages(0);
		// Message 0 stays pending for the length of the fling, which is what onDraw and
		// dispatchPendingTap check; message 1 hides the scrollbar 800 ms after the fling ends.
		handler.sendMessageDelayed(handler.obtainMessage(0), scroller.getDuration());
		handler.removeMessages(1);
		handler.sendMessageDelayed(handler.obtainMessage(1), scroller.getDuration() + 800);

		if (flingListener != null) {
			flingListener.onFling();
		}

		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		final int range = contentHeight - getHeight();

		if (range == 0) {
			return false;
		}

		final int currentScroll = (scroller.getPosition());

		// distanceY is positive when the finger moves up, which lowers the position; going past
		// either end snaps to that end.
		if (currentScroll - distanceY > 0) {
			scrollToTop();
		} else if (currentScroll - distanceY < -range) {
			scrollToBottom();
		} else {
			scrollTo(currentScroll - (int) distanceY);
		}

		return true;
	}

	private void scrollToTop() {
		scrollTo(0);
	}

	private void scrollToBottom() {
		scrollTo(getHeight() - contentHeight);
	}

	/**
	 * Every manual scroll shows the scrollbar fully and pushes its hide back to 800 ms after the
	 * scroll.
	 */
	private void scrollTo(int y) {
		resetScrollbar();
		scroller.startScroll(scroller.getPosition(), y - scroller.getPosition(), -1);
		handler.removeMessages(1);
		handler.sendMessageDelayed(handler.obtainMessage(1), scroller.getDuration() + 800);
		invalidate();
	}

	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
		// With nothing selected the id is -1, since getItemId rejects Integer.MIN_VALUE.
		return new AdapterView.AdapterContextMenuInfo(this, selectedIndex, getItemId(selectedIndex));
	}

	@Override
	public void onLongPress(MotionEvent event) {
		int position = itemAt(event.getX(), event.getY());

		// The long press only selects, vibrates and opens the context menu when an item listener
		// is set.
		if (position > -1) {
			if (itemListener != null) {
				setSelectedItem(position, true);
				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

				showContextMenu();
			}
		}
	}

	@Override
	public void onShowPress(MotionEvent event) {
		int position = itemAt(event.getX(), event.getY());
		if (position > -1) {
			// A press held on a cell highlights it without scrolling.
			setSelectedItem(position, false);
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		boolean result = true;

		if (!dispatchPendingTap()) {
			int position = itemAt(event.getX(), event.getY());
			if (position > -1 && itemListener != null) {
				setSelectedItem(position, true);
				itemListener.onItemClick(this, position);
			} else {
				result = false;
			}
		}

		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
			if (selectedIndex != (getSize() - 1)) {
				result = setSelectedItem(selectedIndex + 1, true);
			}
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
			if (selectedIndex != 0) {
				result = setSelectedItem(selectedIndex - 1, true);
			}
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
			if (selectedIndex != 0) {
				// Moving up or down one row jumps by the column count; if that leaves the item
				// range, selection goes to the first or last item instead.
				if (!setSelectedItem(selectedIndex - layout.columns[thumbsizeIndex], true)) {
					setSelectedItem(0, true);
				}

				result = true;
			}
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (selectedIndex != (getSize() - 1)) {
				if (!setSelectedItem(selectedIndex + layout.columns[thumbsizeIndex], true)) {
					setSelectedItem(getSize() - 1, true);
				}

				result = true;
			}
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			if (isValidPosition(selectedIndex)) {
				// message 2 stays pending until the key is held long enough; a repeat keeps the
				// timeout of the first press
				if (event.getRepeatCount() == 0) {
					handler.removeMessages(2);
					handler.sendEmptyMessageAtTime(2, event.getEventTime() + CLICK_TIMEOUT);
				}
				result = true;
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;

		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			// A still-pending message 2 means the key came up before the click timeout, so it
			// counts as a click.
			if (handler.hasMessages(2)) {
				handler.removeMessages(2);
				itemListener.onItemClick(this, selectedIndex);
			}

			result = true;
		} else {
			result = super.onKeyUp(keyCode, event);
		}

		return result;
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect rect) {
		// Losing focus clears the selection, which saves it in lastSelected through
		// setSelectedItem, and gaining focus selects it again.
		if (!gainFocus) {
			setSelectedItem(Integer.MIN_VALUE, false);
		} else {
			setSelectedItem(lastSelected, false);
		}
	}

	private void updateScrollbar() {
		int height = (int) (scrollbarHandle.getIntrinsicHeight() * 1.5);
		int width = scrollbarHandle.getIntrinsicWidth();
		// The slide animation only runs once the offset is above -width, which advanceScrollbar
		// causes. Over 400 ms the accelerated offset goes from -(width-1) to 0, moving the handle
		// off the right edge.
		if ((scrollbarOffset + width) > 0) {
			long time = AnimationUtils.currentAnimationTimeMillis();
			float pos = (float) (time - scrollbarShowTime) / 400;
			scrollbarOffset = Math.round(((width - 1) * (interpolator.getInterpolation(pos) - 1.0f)));
		}

		final int left = getWidth() + scrollbarOffset;
		final int right = left + width;
		int top = headerHeight;
		if (contentHeight > getHeight()) {
			// Maps the scroll position linearly to the handle top: position 0 gives headerHeight,
			// and the bottom limit getHeight() - contentHeight gives getHeight() - height.
			top = top + (scroller.getPosition() * (getHeight() - height - headerHeight) / (getHeight() - contentHeight));
		}
		scrollbarHandle.setBounds(left, top, right, top + height);
		// Only the handle area is redrawn while it is partly slid out.
		if (scrollbarOffset > -width && scrollbarOffset < 0) {
			invalidate(scrollbarHandle.getBounds());
		}
	}

	/**
	 * Shows the handle fully and stops any slide, since the offset is back at -width.
	 */
	private void resetScrollbar() {
		int width = scrollbarHandle.getBounds().width();
		scrollbarOffset = -width;
		invalidate(scrollbarHandle.getBounds());
	}

	/**
	 * Stamps the start time and moves the offset just above -width, which starts the 400 ms
	 * slide-out in updateScrollbar.
	 */
	final void advanceScrollbar() {
		scrollbarShowTime = AnimationUtils.currentAnimationTimeMillis();
		scrollbarOffset += 1;
		invalidate(scrollbarHandle.getBounds());
	}
}
