/*
 * Loads one album's photo list through a PhotoSetLoader, or takes the saved favorites when the
 * account has no provider, and shows it in a grid ordered by the photo sort setting, with one
 * photo at a time full screen in the other child of a ViewSwitcher. Loader and download results
 * come back through Handlers whose message what carries a photo position or a menu item id,
 * compared with mCurrent or mExifsPosition so that late answers for another photo are dropped.
 * mPhotos is the sorted copy that the adapter, full view, slideshow and menus all index into.
 */
package com.galdetix;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ViewSwitcher;
import android.widget.ZoomControls;

import com.galdetix.Data.Account;
import com.galdetix.Data.Image;
import com.galdetix.Data.Photo;
import com.galdetix.Data.Provider;
import com.galdetix.Loaders.ExifsLoader;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Loaders.PhotoSetLoader;
import com.galdetix.UniversalAPI.UniversalAPI;
import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.GraphicsHelper;
import com.galdetix.Utils.Helper;
import com.galdetix.Utils.Preferences;
import com.galdetix.Utils.Status;
import com.galdetix.Utils.TextHelper;
import com.galdetix.Widgets.DetailsTable;
import com.galdetix.Widgets.PhotoNavigatorView;
import com.galdetix.Widgets.ProgressView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows the photos of one album (ALBUM_ID of the account at ACCOUNT_INDEX) in a grid, and one of
 * them full screen. "jp_favorites" with Integer.MAX_VALUE shows the favorite photos. A search
 * suggestion sends no extras, only the data "<albumId> <accountIndex>".
 */
public class PhotoListActivity extends GaldeTixActivity implements PhotoNavigatorView.NavigatorListener
{
	private Account mAccount;
	private String mAlbumId;
	private PhotoSetLoader mPhotoSetLoader;
	private ExifsLoader mExifsLoader;
	/**
	 * Position the latest EXIF request was made for; -1 before any request, and exifsLoadedHandler
	 * ignores every answer whose position differs.
	 */
	private int mExifsPosition = -1;
	/** The photos in the loader's order, and as shown in the current sort mode. */
	private List<Photo> mLoadedPhotos;
	private List<Photo> mPhotos;
	/**
	 * Index into mPhotos of the photo shown full screen; it is also where a slideshow starts and
	 * the photo the photo view's context menu acts on.
	 */
	private int mCurrent = 0;
	/**
	 * True only while mSlideshowStep is posted; onPrepareOptionsMenu shows the start or the stop
	 * item from it.
	 */
	private boolean mSlideshow = false;

	private ViewSwitcher mSwitcher;
	private GridView mGridView;
	private PhotoNavigatorView mPhotoView;
	private ZoomControls mZoomControls;
	private ProgressView mProgressView;
	private DetailsTable mDetailsTable;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photolist);

		Intent intent = getIntent();
		mAlbumId = intent.getStringExtra("ALBUM_ID");
		int accountIndex = intent.getIntExtra("ACCOUNT_INDEX", 0);
		if (mAlbumId == null)
		{
			// Local album ids are folder paths and may hold spaces, so the index follows the last one.
			String data = intent.getDataString();
			// Example: data "/sdcard/DCIM/My Trip 2" gives album "/sdcard/DCIM/My Trip" and
			// account index 2; the data must hold at least one space.
			mAlbumId = data.substring(0, data.lastIndexOf(' '));
			accountIndex = Integer.parseInt(data.substring(data.lastIndexOf(' ') + 1));
		}
		mAccount = Preferences.getAccount(accountIndex);
		// The return matters: finish() alone would let onCreate go on to wire views and start a
		// load for a missing account.
		if (mAccount == null) {finish(); return;}
		setTitle(TextHelper.T(R.string.ui_photos_list, mAccount.getDisplayName()));

		mSwitcher = (ViewSwitcher) findViewById(R.id.MainViewSwitcher);
		mDetailsTable = (DetailsTable) findViewById(R.id.DetailsTable);
		mProgressView = (ProgressView) findViewById(R.id.ProgressViewPhoto);
		mProgressView.setTitle(R.string.ui_loading_photos);

		mGridView = (GridView) findViewById(R.id.thumbGallery);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				showPhoto(position);
			}
		});
		// Both the grid and the photo view open the same context menu; the grid supplies an
		// AdapterContextMenuInfo with a position, the photo view none, which the menu handlers
		// read as mCurrent.
		registerForContextMenu(mGridView);
		if (Preferences.getAnimSetting())
			mGridView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this, R.anim.lapop));

		mPhotoView = (PhotoNavigatorView) findViewById(R.id.FirstPhotoView);
		mPhotoView.setNavigatorListener(this);
		registerForContextMenu(mPhotoView);
		mZoomControls = (ZoomControls) findViewById(R.id.ZoomControls);
		// A tap on the photo shows or hides the zoom buttons.
		mPhotoView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mZoomControls.setVisibility(mZoomControls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		mZoomControls.setOnZoomInClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// 1.25 and 0.8 are reciprocal, so one zoom in followed by one zoom out gives 1.25
				// × 0.8 = 1.0, the scale it started at.
				mPhotoView.zoom(1.25f);
			}
		});
		mZoomControls.setOnZoomOutClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mPhotoView.zoom(0.8f);
			}
		});

		loadPhotos(intent.getBooleanExtra("REFRESH", false));
	}

	@Override
	protected void displayPickingToast()
	{
		TextHelper.showToastLong(this, R.string.msg_select_photo);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Keeps the loader across a configuration change so loadPhotos can reuse finished results.
		return mPhotoSetLoader;
	}

	private void loadPhotos(boolean forceReload)
	{
		// The favorites pseudo-account has no provider: its photos come from the preferences.
		if (mAccount.getProvider() == null)
		{
			onPhotosReady(Status.RESULT_OK);
			return;
		}
		// Returns what onRetainNonConfigurationInstance gave before a rotation; only a loader that
		// finished with RESULT_OK is reused, otherwise a new task and loader are built.
		PhotoSetLoader loader = (PhotoSetLoader) getLastNonConfigurationInstance();
		if (loader != null && loader.getStatus() == Status.RESULT_OK)
		{
			mPhotoSetLoader = loader;
			onPhotosReady(Status.RESULT_OK);
		}
		else
		{
			mProgressView.setIndeterminate(false);
			mProgressView.setProgress(0, -1);
			mProgressView.setBody(R.string.msg_loading_photo_list, mAccount.getDisplayName());
			mProgressView.setVisibility(View.VISIBLE);
			FileTask task = UniversalAPI.get(mAccount.getProvider()).getAlbumPhotosTask(mAccount.getUserId(), mAlbumId, feedProgressHandler, feedLoadedHandler, forceReload);
			// The cache file joins the account's file name and the album id: if getFileName(null)
			// gave "acct" and the album is "42", the path ends in "acct-42.bin".
			mPhotoSetLoader = PhotoSetLoader.getPhotoSetLoader(mAccount.getProvider(), task, FileHelper.getFeedPath(mAccount.getFileName(null) + "-" + mAlbumId + ".bin"), forceReload);
			// The task was built with feedLoadedHandler, so the result reaches onPhotosReady
			// through it, and progress through feedProgressHandler.
			mPhotoSetLoader.Start();
		}
	}

	private void onPhotosReady(Status result)
	{
		if (result == Status.RESULT_OK)
		{
			mProgressView.setVisibility(View.GONE);
			// mPhotoSetLoader is null only on the favorites path, which returns from loadPhotos
			// before setting it.
			mLoadedPhotos = (mPhotoSetLoader != null) ? mPhotoSetLoader.getPhotoList() : Preferences.getFavoritePhotos();
			// An empty or missing list closes the screen; the return keeps showSorted and the
			// slideshow from running on no photos.
			if (mLoadedPhotos == null || mLoadedPhotos.size() == 0)
			{
				TextHelper.showToast(this, R.string.msg_no_photos, mAccount.getDisplayName());
				finish();
				return;
			}
			showSorted();
			// A slideshow started here goes straight to the full view at position 0, the initial
			// mCurrent.
			if (getIntent().getBooleanExtra("SLIDESHOW", false))
				startSlideshow();
			if (getIntent().getBooleanExtra("PREFETCH", false))
			{
				mProgressView.setTitle(R.string.ui_prefetching_photos);
				mProgressView.setBody(R.string.msg_fetching_photos);
				mProgressView.setIndeterminate(false);
				mProgressView.setProgress(0, -1);
				mProgressView.setVisibility(View.VISIBLE);
				// Prefetch progress reuses feedProgressHandler; prefetchLoadedHandler hides the
				// progress view and redraws the grid when it ends. It walks mPhotos, so the sorted
				// order.
				Helper.PrefetchPhotoSet(mPhotos, feedProgressHandler, prefetchLoadedHandler, FileTask.Priority.LOW);
			}
		}
		else
		{
			// A cancel closes the screen silently; any other failure shows its error first.
			if (result != Status.RESULT_CANCEL)
				TextHelper.showErrorToast(this, result);
			finish();
		}
	}

	/**
	 * Orders the loaded photos by the photosortmode setting into a new grid.
	 */
	private void showSorted()
	{
		// Sorting a copy leaves mLoadedPhotos in loader order, so DEFAULT, which matches neither
		// branch below, restores that order on the next call.
		mPhotos = new ArrayList<Photo>(mLoadedPhotos);
		// The setting must hold a SortModes constant name, since valueOf throws
		// IllegalArgumentException for any other string.
		Helper.SortModes mode = Helper.SortModes.valueOf(Preferences.getPhotoSortModeSetting());
		if (mode == Helper.SortModes.DATE)
			Collections.sort(mPhotos, Photo.DateComparator);
		else if (mode == Helper.SortModes.ALPHA)
			Collections.sort(mPhotos, Photo.TitleComparator);
		PhotoListAdapter adapter = new PhotoListAdapter(mPhotos, Preferences.getThumbSizeSetting());
		// A new adapter replaces the old, so grid positions and mCurrent now refer to the new
		// order.
		mGridView.setColumnWidth(adapter.getThumbSize());
		mGridView.setAdapter(adapter);
	}

	// Feed and prefetch progress both go to the progress view.
	private final Handler feedProgressHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// A non-negative arg1 is a progress count out of arg2; a negative one is a Status
			// code, and only the two loading codes switch the view to indeterminate with their
			// message, other codes are ignored.
			if (msg.arg1 >= 0)
				mProgressView.setProgress(msg.arg1, msg.arg2);
			else if (msg.arg1 == Status.PROGRESS_LOADING_TXT.getCode() || msg.arg1 == Status.PROGRESS_LOADING_BIN.getCode())
			{
				mProgressView.setBody(Status.fromCode(msg.arg1).getMessage());
				mProgressView.setIndeterminate(true);
			}
		}
	};

	private final Handler feedLoadedHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			onPhotosReady(Status.fromCode(msg.arg1));
		}
	};

	private final Handler prefetchLoadedHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// The progress view is hidden whatever the status, and a failure only adds an error
			// toast.
			mProgressView.setVisibility(View.GONE);
			Status status = Status.fromCode(msg.arg1);
			if (status != Status.RESULT_OK)
				TextHelper.showErrorToast(PhotoListActivity.this, status);
			// The thumbnails are now on disk.
			((PhotoListAdapter) mGridView.getAdapter()).notifyDataSetChanged();
		}
	};

	// The message what is the position of the photo being downloaded.
	private final Handler photoProgressHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Progress for a download of a photo the user has already left is not drawn.
			if (msg.what == mCurrent && msg.arg1 >= 0)
				mPhotoView.setProgress(msg.arg1);
		}
	};

	private final Handler photoLoadedHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Also dropped once the grid is back, so a late download cannot put a bitmap into the
			// hidden view that showGrid cleared.
			if (msg.what != mCurrent || !isFullPhoto())
				return;
			if (Status.fromCode(msg.arg1) == Status.RESULT_OK)
				mPhotoView.setPhoto(mPhotos.get(mCurrent).getImageLarge().getBitmap(Image.ORIGINAL_SIZE, false));
			else
			{
				mPhotoView.setProgress(-2);
				TextHelper.showToast(PhotoListActivity.this, R.string.msg_could_not_load_photo);
			}
		}
	};

	private final Handler exifsLoadedHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// A result of an earlier request, for another photo, is dropped.
			if (msg.what == mExifsPosition && Status.fromCode(msg.arg1) == Status.RESULT_OK && mExifsLoader != null)
			{
				// The exifs are stored on the photo, so a later loadDetails for it sees them as
				// loaded and sends no new request.
				mPhotos.get(msg.what).setExifs(mExifsLoader.getExifs());
				if (msg.what == mCurrent)
					mDetailsTable.loadData(Helper.buildDetails(mPhotos.get(msg.what)));
			}
		}
	};

	private final Runnable mSlideshowStep = new Runnable()
	{
		public void run()
		{
			// Wraps round: with 5 photos the step after index 4 is 0. It reposts itself each time,
			// so it runs until removeCallbacks in stopSlideshow or onDestroy, and reads the delay
			// setting anew on every step.
			showPhoto((mCurrent + 1) % mPhotos.size());
			mPhotoView.postDelayed(this, Preferences.getSlideShowDelaySetting());
		}
	};

	private boolean isFullPhoto()
	{
		// The photo view may sit inside other layouts, so the switcher's current child is compared
		// with its ancestor that is a direct child of the switcher.
		return mSwitcher.getCurrentView() == switcherChildOf(mPhotoView);
	}

	private View switcherChildOf(View view)
	{
		// Precondition: view lies inside mSwitcher, or the climb reaches a parent that is not a
		// View.
		while (view.getParent() != mSwitcher)
			view = (View) view.getParent();
		return view;
	}

	/**
	 * Shows the photo at position full screen: from its file, or downloaded first.
	 */
	private void showPhoto(int position)
	{
		// Set first, so handlers comparing what with mCurrent already drop answers for the
		// previous photo.
		mCurrent = position;
		Photo photo = mPhotos.get(position);
		if (!isFullPhoto())
		{
			mSwitcher.setDisplayedChild(mSwitcher.indexOfChild(switcherChildOf(mPhotoView)));
			setFullScreen(true);
		}
		// Clears the previous photo so it does not stay on screen while this one downloads.
		mPhotoView.setPhoto(null);
		Image image = photo.getImageLarge();
		// The position goes as the download's what, which photoProgressHandler and
		// photoLoadedHandler compare with mCurrent.
		if (image.canLoadFromFile())
			mPhotoView.setPhoto(image.getBitmap(Image.ORIGINAL_SIZE, false));
		else
			Helper.downloadImage(image.getUrl(), image.getFile().getAbsolutePath(), position, photoProgressHandler, photoLoadedHandler, FileTask.Priority.HIGH);

		// Set from the setting for each photo, so a table toggled through the menu returns to the
		// setting's state on the next photo.
		mDetailsTable.setVisibility(Preferences.getShowInfoSetting() ? View.VISIBLE : View.GONE);
		if (Preferences.getShowInfoSetting())
			loadDetails(position, Preferences.getShowInfoFullSetting());
	}

	private void showGrid()
	{
		stopSlideshow();
		mPhotoView.setPhoto(null);
		mSwitcher.setDisplayedChild(mSwitcher.indexOfChild(switcherChildOf(mGridView)));
		mDetailsTable.setVisibility(View.GONE);
		setFullScreen(false);
	}

	/**
	 * Fills the details table from the feed; with exifs, asks the provider for those the feed
	 * lacks (SmugMug, Flickr and Photobucket have an EXIF request).
	 */
	private void loadDetails(int position, boolean exifs)
	{
		Photo photo = mPhotos.get(position);
		mDetailsTable.loadData(Helper.buildDetails(photo));
		// The table first shows what the feed holds; a request goes out only when exifs are asked
		// for and are missing or not loaded yet.
		if (exifs && (photo.getExifs() == null || !photo.getExifs().getLoaded()))
		{
			Provider provider = getProvider(photo);
			// Set before the request, so an answer still pending for an earlier photo no longer
			// matches and is ignored.
			mExifsPosition = position;
			mExifsLoader = ExifsLoader.getExifsLoader(provider, UniversalAPI.get(provider).getPhotoExifsTask(photo.getId(), position, null, exifsLoadedHandler, false), null, false);
			// A null loader, as for a provider without an EXIF request, leaves only the feed
			// details shown.
			if (mExifsLoader != null)
				mExifsLoader.Start();
		}
	}

	/** The favorites mix providers, so there the photo's URL tells its provider. */
	private Provider getProvider(Photo photo)
	{
		return mAccount.getProvider() != null ? mAccount.getProvider() : Provider.fromUrl(photo.getImageLarge().getUrl());
	}

	/**
	 * The navigator's index is added to mCurrent and clamped to the list: with 10 photos, index +1
	 * at position 9 stays at 9, index -1 at 0 stays at 0.
	 */
	public void onScrollCompleted(int index)
	{
		// A swipe past the first or last photo shows the same photo again.
		showPhoto(Math.max(0, Math.min(mCurrent + index, mPhotos.size() - 1)));
	}

	private void startSlideshow()
	{
		// The first photo shows now and the first step runs only after one delay.
		mSlideshow = true;
		TextHelper.showToast(this, R.string.msg_starting_slideshow);
		showPhoto(mCurrent);
		mPhotoView.postDelayed(mSlideshowStep, Preferences.getSlideShowDelaySetting());
	}

	private void stopSlideshow()
	{
		if (mSlideshow)
		{
			mSlideshow = false;
			// Removing the posted step stops the next advance; the toast appears only if a
			// slideshow was running.
			mPhotoView.removeCallbacks(mSlideshowStep);
			TextHelper.showToast(this, R.string.msg_stopped_slideshow);
		}
	}

	@Override
	public void onBackPressed()
	{
		// mSwitcher is null when onCreate ended early for a missing account; then back behaves
		// normally.
		if (mSwitcher != null && isFullPhoto())
			showGrid();
		else
			super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		// Removes the posted step directly rather than through stopSlideshow, so no toast appears
		// while closing.
		if (mPhotoView != null)
			mPhotoView.removeCallbacks(mSlideshowStep);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.photolist_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Full-photo and grid items are exclusive groups, and exactly one of the slideshow start
		// and stop items is shown.
		boolean full = isFullPhoto();
		menu.setGroupVisible(R.id.group_menu_photo_full, full);
		menu.setGroupVisible(R.id.group_menu_gridview, !full);
		menu.findItem(R.id.item_menu_slideshow_start).setVisible(!mSlideshow);
		menu.findItem(R.id.item_menu_slideshow_stop).setVisible(mSlideshow);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.item_menu_slideshow_start:
				startSlideshow();
				return true;

			case R.id.item_menu_slideshow_stop:
				stopSlideshow();
				return true;

			case R.id.item_menu_gridview:
				showGrid();
				return true;

			case R.id.item_menu_exifview:
				// Hiding leaves a pending EXIF request running; showing always asks for full
				// exifs, whatever the showinfofull setting says.
				if (mDetailsTable.getVisibility() == View.VISIBLE)
					mDetailsTable.setVisibility(View.GONE);
				else
				{
					loadDetails(mCurrent, true);
					mDetailsTable.setVisibility(View.VISIBLE);
				}
				return true;

			case R.id.item_menu_save_photo:
				withPhotoFile(mCurrent, item.getItemId());
				return true;

			case R.id.item_menu_sortdate:
				sortPhotos(Helper.SortModes.DATE);
				return true;

			case R.id.item_menu_sortalpha:
				sortPhotos(Helper.SortModes.ALPHA);
				return true;

			case R.id.item_menu_defaultsort:
				sortPhotos(Helper.SortModes.DEFAULT);
				return true;

			case R.id.item_menu_refresh:
				restartActivityAndRefresh();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void sortPhotos(Helper.SortModes mode)
	{
		// The mode is saved, so it stays for later visits, and showSorted reads it back from the
		// preferences.
		Preferences.setStringValue("photosortmode", mode.toString());
		showSorted();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// The photo view's menu has no menuInfo, so its header and items refer to mCurrent.
		Photo photo = mPhotos.get(menuInfo != null ? ((AdapterView.AdapterContextMenuInfo) menuInfo).position : mCurrent);
		getMenuInflater().inflate(R.menu.photolist_context_menu, menu);
		menu.setHeaderTitle(photo.getTitle());
		// A positive favorite value marks a favorite; the add and remove items below set it to 1
		// and 0.
		boolean favorite = Preferences.getFavoritePhoto(photo) > 0;
		menu.findItem(R.id.item_menu_select_photo).setVisible(isPickingPhoto());
		menu.findItem(R.id.item_menu_add_fav).setVisible(Preferences.getFavoritesSetting() && !favorite);
		menu.findItem(R.id.item_menu_del_fav).setVisible(Preferences.getFavoritesSetting() && favorite);
		// The favorites pseudo-account has no provider, so it cannot take a thumbnail.
		menu.findItem(R.id.item_menu_set_account_thumbnail).setVisible(mAccount.getProvider() != null);
		menu.findItem(R.id.item_menu_delete_photo).setVisible(getProvider(photo).canDeletePictures());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Items of the photo view's menu carry no position: they act on the photo shown.
		final int position = item.getMenuInfo() != null ? ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position : mCurrent;
		// The photo is captured by the dialog listener, so a confirmation after the grid was
		// resorted still deletes this photo.
		final Photo photo = mPhotos.get(position);

		switch (item.getItemId())
		{
			case R.id.item_menu_add_fav:
				Preferences.setFavoritePhoto(photo, 1);
				return true;

			case R.id.item_menu_del_fav:
				Preferences.setFavoritePhoto(photo, 0);
				return true;

			case R.id.item_menu_set_account_thumbnail:
				mAccount.setPreferedThumbnail(photo.getThumbnail());
				Preferences.saveAccountsToFile();
				return true;

			case R.id.item_menu_delete_photo:
				showConfirmDialog(new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						deletePhoto(photo);
					}
				}, R.string.msg_confirm_delete_photo, photo.getTitle());
				return true;

			case R.id.item_menu_wallpaper:
			case R.id.item_menu_share:
			case R.id.item_menu_select_photo:
				withPhotoFile(position, item.getItemId());
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	private void deletePhoto(Photo photo)
	{
		// Deletes the local large-image file; if that fails, both lists stay as they were.
		if (!photo.getImageLarge().getFile().delete())
		{
			TextHelper.showToast(this, R.string.msg_open_file_failed);
			return;
		}
		// Removed from both lists, so the next showSorted, which copies mLoadedPhotos, does not
		// bring it back.
		mLoadedPhotos.remove(photo);
		mPhotos.remove(photo);
		((PhotoListAdapter) mGridView.getAdapter()).notifyDataSetChanged();
		// In the full view the same index now holds the following photo, or the new last one: with
		// 5 photos, deleting index 4 shows min(4, 3) = 3.
		if (mPhotos.size() == 0)
			finish();
		else if (isFullPhoto())
			showPhoto(Math.min(mCurrent, mPhotos.size() - 1));
	}

	/**
	 * Runs the menu action once the photo's large image file is there, downloading it first if
	 * needed. The download's what carries the menu item id.
	 */
	private void withPhotoFile(int position, int itemId)
	{
		final Photo photo = mPhotos.get(position);
		Image image = photo.getImageLarge();
		// When a download is needed, the item id travels as the download's what, and the handler
		// passes msg.what back to onPhotoFile to pick the action.
		if (image.canLoadFromFile())
			onPhotoFile(photo, itemId);
		else
			Helper.downloadImage(image.getUrl(), image.getFile().getAbsolutePath(), itemId, null, new Handler()
			{
				public void handleMessage(Message msg)
				{
					if (Status.fromCode(msg.arg1) == Status.RESULT_OK)
						onPhotoFile(photo, msg.what);
					else
						TextHelper.showToast(PhotoListActivity.this, R.string.msg_failed_photo);
				}
			}, FileTask.Priority.HIGH);
	}

	private void onPhotoFile(Photo photo, int itemId)
	{
		final Image image = photo.getImageLarge();
		final File file = image.getFile();
		switch (itemId)
		{
			case R.id.item_menu_wallpaper:
				TextHelper.showToast(this, R.string.msg_loading_wallpaper);
				// Setting the wallpaper runs on its own thread, and the result toast is posted
				// back with runOnUiThread because toasts belong to the UI thread.
				new Thread(new Runnable()
				{
					public void run()
					{
						boolean changed;
						try
						{
							changed = GraphicsHelper.setWallpaper(image, PhotoListActivity.this);
						}
						catch (RuntimeException e)
						{
							// setWallpaper answers false only for an IOException.
							changed = false;
						}
						// A final copy, because the inner Runnable can only capture final locals.
						final boolean done = changed;
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								TextHelper.showToast(PhotoListActivity.this, done ? R.string.msg_changed_wallpaper : R.string.msg_failed_wallpaper);
							}
						});
					}
				}).start();
				break;

			case R.id.item_menu_share:
				Intent share = new Intent(Intent.ACTION_SEND);
				// The file is always sent as image/jpeg, whatever its extension.
				share.setType("image/jpeg");
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				startActivity(share);
				break;

			case R.id.item_menu_select_photo:
				// A picking caller gets the file's Uri as the result, and finish() returns to it.
				setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
				finish();
				break;

			case R.id.item_menu_save_photo:
				savePhoto(photo, file);
				break;
		}
	}

	/**
	 * Copies the photo's file into the savepath folder, or without one into "saved" under the app's
	 * root, named after the photo's title.
	 */
	private void savePhoto(Photo photo, File file)
	{
		String path = Preferences.getSavingPathSetting();
		// "saved" is appended directly to the root path string, with no separator added here.
		if (path.length() == 0)
			path = FileHelper.getRootPath() + "saved";
		String name = FileHelper.sanitizeFilename(photo.getTitle());
		// Example: title "Beach" becomes "Beach.jpg", while "Sunset.PNG" is lowercased for the
		// test only, matches, and keeps its name.
		if (!name.toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp)"))
			name = name + ".jpg";
		File target = new File(path, name);
		TextHelper.showToast(this, R.string.msg_saving_photo);
		try
		{
			FileInputStream in = new FileInputStream(file);
			FileOutputStream out = FileHelper.getOutputStream(target.getPath());
			FileHelper.copy(in, out);
			in.close();
			out.close();
			TextHelper.showToast(this, R.string.msg_saved_photo, target.getAbsolutePath());
		}
		catch (Exception e)
		{
			// Any failure, including an unreadable source file, is reported as a failure of the
			// save path.
			TextHelper.showToast(this, R.string.msg_save_path_failed, path);
		}
	}
}
