/*
 * Lists one account's albums and opens PhotoListActivity for the album the user taps. The account
 * comes from the ACCOUNT_INDEX extra. LoadFeed either reuses an AlbumSetLoader kept across a
 * configuration change or queues a new album-feed task, whose progress and completion arrive
 * through feedProgressHandler and feedLoadedHandler. onFeedReady then updates the account's
 * thumbnail, album count and update time, saves the accounts, and fills the list with sorted items
 * under headers. Private albums ask for a password first, and when the activity was opened to pick
 * a photo, the child's result is passed back to the caller.
 */
package com.galdetix;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.galdetix.Data.Account;
import com.galdetix.Data.Album;
import com.galdetix.Loaders.AlbumSetLoader;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Loaders.FileTaskLoader;
import com.galdetix.UniversalAPI.UniversalAPI;
import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.HeaderHelper;
import com.galdetix.Utils.Helper;
import com.galdetix.Utils.Preferences;
import com.galdetix.Utils.Status;
import com.galdetix.Utils.TextHelper;
import com.galdetix.Widgets.ListItemAdapter;
import com.galdetix.Widgets.ProgressView;

import java.io.File;
import java.util.List;

public class AlbumListActivity extends GaldeTixActivity 
{
	private ListView	mListView;
	private Account mAccount;
	/**
	 * Albums of the last loaded feed; onFeedReady refills this from mAlbumSetLoader each time it
	 * runs.
	 */
	private List<Album> mAlbums;
	private ProgressView  mProgressView;
	/**
	 * Loader for the current feed; it is also handed to the next instance through
	 * onRetainNonConfigurationInstance.
	 */
	private AlbumSetLoader mAlbumSetLoader;
	private int mAccountPosition;

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.albumlist);

		Bundle extras = getIntent().getExtras();
		mAccountPosition = extras.getInt("ACCOUNT_INDEX");
		mAccount = Preferences.getAccount(mAccountPosition);
		// The activity stops before any view setup when no account exists at that position.
		if (mAccount == null) {finish(); return;}
		this.setTitle(TextHelper.T(R.string.ui_albums_list,mAccount.getDisplayName()));
		
		mListView = (ListView) findViewById(R.id.ListViewAlbum);
		mListView.setDividerHeight(1);
		mListView.setTextFilterEnabled(true);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				Album album = getAlbumFromPosition(position);
				
				// Public albums, and private ones with a saved password, open directly; any other
				// album asks for a password first.
				if (album.isPublic() || Preferences.getPassword(album.getId()) != null)
				    startPhotoListActivity(album.getId(),false,false,false);
				else
					askPasswordForAlbum(album.getId(),"");
			}
		});

		mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
		    {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				Album album = getAlbumFromPosition(info.position);
		        MenuInflater inflater = getMenuInflater();
		        inflater.inflate(R.menu.albumlist_context_menu, menu);         
		        menu.setHeaderTitle("Album Management");
		        // The password item appears only for non-public albums, and the ignore-folder item
		        // only when the account's provider can ignore albums.
		        menu.findItem(R.id.item_menu_set_password).setVisible(!album.isPublic());
		        menu.findItem(R.id.item_menu_ignorefolder).setVisible(mAccount.getProvider().canIgnoreAlbums());
		    }
		});

		 //Set animation controller (only if animations enabled in Settings)
	       if (Preferences.getAnimSetting())
	       {
	    	   // The slide animation applies to the list's layout only when animations are enabled
	    	   // in settings.
	    	   LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, R.anim.laslide);
	    	   mListView.setLayoutAnimation(controller); 
	       }
		

		mProgressView = (ProgressView) findViewById(R.id.ProgressViewAlbum);
		mProgressView.setTitle(R.string.ui_loading_albums);
		// The REFRESH extra is passed on as forceReload to the albums task.
		LoadFeed(extras.getBoolean("REFRESH"));
	}

	
	/**
	 * Prompts for the album's password with pwd prefilled; on confirm the password is stored and
	 * the album is opened with refresh set.
	 */
	private void askPasswordForAlbum(final String albumkey,String pwd) 
	{
		 showEditTextDialog(new View.OnClickListener()  {
			public void onClick(View v) {
		    	String password = ((EditText)v).getText().toString();
		    	Preferences.setPassword(albumkey, password);
		    	startPhotoListActivity(albumkey,true,false,false); //Restart
		    }
		 },R.string.app_name, R.string.msg_protected_album,pwd);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance ()
	{
		// Gives the current loader to the instance recreated after a configuration change, where
		// LoadFeed picks it up.
		return mAlbumSetLoader;
	}
	
	private void LoadFeed(boolean forceReload) 
	{
		//Check if we are resuming from an incomplete feed loading
		AlbumSetLoader loader = (AlbumSetLoader)getLastNonConfigurationInstance();
		
		// A kept loader is reused only if it already finished with RESULT_OK; any other status
		// starts a new load.
		if (loader !=null && loader.getStatus()==Status.RESULT_OK)
		{
			//No progress to display
			mProgressView.setVisibility(View.GONE);
			mAlbumSetLoader = loader;
			mAlbums = loader.getAlbumList();
			onFeedReady(Status.RESULT_OK);
		}
		else
		{
			mProgressView.setIndeterminate(false);
			mProgressView.setProgress(0,-1);
			mProgressView.setBody(R.string.msg_loading_album_list,mAccount.getDisplayName());
			mProgressView.setVisibility(View.VISIBLE);
			FileTaskLoader.Initialize(this);          
			// Pending tasks are dropped before the album task is queued.
			FileTaskLoader.clearQueue();
			FileTask task=UniversalAPI.get(mAccount.getProvider()).getUserAlbumsTask(mAccount.getUserId(),-1,feedProgressHandler,feedLoadedHandler,forceReload);
			// The loader is tied to this account's feed file path, built from its "bin" file name.
			mAlbumSetLoader = AlbumSetLoader.getAlbumSetLoader(mAccount.getProvider(),task,FileHelper.getFeedPath(mAccount.getFileName("bin")),true);
			mAlbumSetLoader.setTag(mAccount.getUserId());
			mAlbumSetLoader.Start();
		}
	}

	/**
	 * Also called directly by the sort menu items to rebuild the list with the newly saved sort
	 * mode from the already loaded feed.
	 */
	private void onFeedReady(Status result) 
	{
		if (result == Status.RESULT_OK) 
		{
		    if (mAlbumSetLoader != null)
		    {
		    	mAlbums = mAlbumSetLoader.getAlbumList();
		    	
		    	// A missing or empty album list shows a toast and closes the activity.
		    	if (mAlbums!= null && mAlbums.size()!=0)
		    	{
		    	
		    	mProgressView.setVisibility(View.GONE);
		
		        //set main photo to a random thumbnail unless custom photo has been selected
		    	if (mAccount.getPreferedThumbnail()== null) 
		    	{

		    		// Picks an index from 0 to size-1: with 5 albums, Math.random()*4 is rounded,
		    		// so 0 and 4 each come up half as often as 1, 2 or 3; with one album the
		    		// result is always 0.
		    		int randomAlbumIndex = (int) Math.round(Math.random() * (mAlbums.size() - 1)) ;

		    		if (randomAlbumIndex >= 0 && randomAlbumIndex < mAlbums.size())
		        	mAccount.setThumbnail(mAlbums.get(randomAlbumIndex).getThumbnail());
		    	}
		    	
		    	mAccount.setNumAlbums(mAlbums.size());
		    	mAccount.setUpdated(mAlbumSetLoader.getUpdated());
		    	// Persists the new thumbnail, album count and update time.
		    	Preferences.saveAccountsToFile();
		
		        // The stored album sort mode decides the order and the headers placed between
		        // groups.
		        mListView.setAdapter(new ListItemAdapter(this,HeaderHelper.addHeadersToAlbumList(mAlbums,Helper.SortModes.valueOf(Preferences.getAlbumSortModeSetting())))); 
		     	 }
		    	else
		    	{
		    		TextHelper.showToast(this,R.string.msg_no_albums,mAccount.getUserName());
		    		finish();
		    	}

		    }
		    else
		    {
		    	TextHelper.showToast(this,R.string.msg_could_not_load_feed);  
		    	finish();
		    }
		    
		}
		else if (result == Status.RESULT_CANCEL) // Canceled
		{
			finish();
		}
		else
		{
			TextHelper.showErrorToast(this,result);
			finish();	    
		}
		
	}

	/**
	 * Reads from the list adapter rather than mAlbums, because the adapter holds the sorted list
	 * built by HeaderHelper and its positions differ.
	 */
	private Album getAlbumFromPosition(int position) 
	{
		return (Album)((ListItemAdapter)mListView.getAdapter()).getItem(position);
	}
	
	//when FeedLoader load progression is notified back here
	private final Handler feedProgressHandler = new Handler() 
	{
		public void handleMessage(Message msg)
		{     	   
	    	// A non-negative arg1 is passed to setProgress together with arg2; the two negative
	    	// loading codes switch to an indeterminate bar with their message.
	    	if (msg.arg1 >=0)
	     	{
	     	    mProgressView.setProgress(msg.arg1, msg.arg2);
	     	}
	     	else if (msg.arg1 ==Status.PROGRESS_LOADING_TXT.getCode())
	     	{
	     		mProgressView.setBody(Status.PROGRESS_LOADING_TXT.getMessage());
	     		mProgressView.setIndeterminate(true);
	     	}
	     	else if (msg.arg1 ==Status.PROGRESS_LOADING_BIN.getCode())
	     	{
	     		mProgressView.setBody(Status.PROGRESS_LOADING_BIN.getMessage());
	     		mProgressView.setIndeterminate(true);
	     	}
	   }
    };
    
    //when FeedLoader download is completed, notified back here
    private final Handler feedLoadedHandler = new Handler() 
    {
        public void handleMessage(Message msg) 
        {
        			// msg.arg1 holds the Status code of the finished feed task.
        			onFeedReady(Status.fromCode(msg.arg1));
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	int position = info.position;
    	final Album album = getAlbumFromPosition(position);
 
    	// Refresh, slideshow and preload each open the album with exactly one of the three flags
    	// set.
    	switch (item.getItemId()) 
    	{
    	    case R.id.item_menu_refresh: 
    	        startPhotoListActivity(album.getId(),true,false,false);
    	        break;
    	        
    	    case R.id.item_menu_slideshow_start: 
        		startPhotoListActivity(album.getId(),false,true,false);
        		break;
    	        
    	    case R.id.item_menu_preload:
        		startPhotoListActivity(album.getId(),false,false,true);
        		break;	        
        		
    	    case R.id.item_menu_set_password: 
        		askPasswordForAlbum(album.getId(),Preferences.getPassword(album.getId()));
        		break;
        		
    	    case R.id.item_menu_ignorefolder: 
        		showEditTextDialog(new View.OnClickListener()
        				{
        					public void onClick(View v) 
        					{

        				    	String path = ((EditText)v).getText().toString();

        				    	File  folder = new File(path);

        						// The dialog is prefilled with the album id; only a path naming an
        						// existing directory is excluded, and the list then reloads,
        						// otherwise a toast shows the rejected path.
        						if (path != null && path.length()>0 && folder.exists() && folder.isDirectory())
        						{
        						    Preferences.excludeFolder(folder.getAbsolutePath());
        						    restartActivityAndRefresh();
        						}
        						else
        						{
        							TextHelper.showToast(AlbumListActivity.this, R.string.msg_save_path_failed,path);
        										
        						}
        				    	
        					}
        				 },R.string.app_name, R.string.msg_confirm_ignore_folder,album.getId());
        		break;		        
        		
    	    default:
    	        break;
    	}
    
    	return super.onContextItemSelected(item);
    }

	public void startPhotoListActivity(String albumid,boolean refresh,boolean slideshow,boolean prefetch) 
	{
		Intent intent = new Intent(this, PhotoListActivity.class);
	    intent.putExtra("ALBUM_ID",albumid);
	    intent.putExtra("ACCOUNT_INDEX", mAccountPosition);
	    intent.putExtra("REFRESH",refresh);
	    intent.putExtra("SLIDESHOW",slideshow);
	    intent.putExtra("PREFETCH",prefetch);

	    // When picking a photo for another app, the received action is forwarded and the child is
	    // started for a result so the pick can return through onActivityResult.
	    if (isPickingPhoto()) //Called from an external activity
	    {
	    	intent.setAction(getIntent().getAction()); //Just pass the action we received to the called activity
			startActivityForResult(intent, RC_PICK);
		} 
	    else //Called internally
	    	startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.albumlist_menu, menu);         
	    return true;
	}

	//Handles results sent back from child Activities (namely photo selection)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{		
	    switch(requestCode) 
	    {
	    	case RC_PICK:
	    			// The picked photo goes back to the caller, and the activity finishes whether
	    			// or not a photo was picked.
	    			if (resultCode == RESULT_OK)
	    			{
	    				setResult(RESULT_OK, data); //Pass back the result sent by the child activity
	    			}
	    			finish();
	    			break;
	    	// The settings menu item id doubles as the request code, so returning from settings
	    	// restarts this screen with REFRESH.
	    	case R.id.item_menu_settings:  restartActivity("REFRESH");
	    			break;
	    }
	    
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{	   
	   switch (item.getItemId()) 
	   {
		    case R.id.item_menu_refresh: restartActivityAndRefresh();
		        return true;
		        
		    case R.id.item_menu_sortdate:  
		    	// Each sort item saves its mode and rebuilds the list from the loaded albums
		    	// without downloading again.
		    	Preferences.setStringValue("albumsortmode", Helper.SortModes.DATE.toString());
		    	AlbumListActivity.this.onFeedReady(Status.RESULT_OK);
		        return true;
	
		    case R.id.item_menu_sortalpha: 
		    	Preferences.setStringValue("albumsortmode", Helper.SortModes.ALPHA.toString());
		    	AlbumListActivity.this.onFeedReady(Status.RESULT_OK);
		        return true;
		        
		    case R.id.item_menu_sortsmart: 
		    	Preferences.setStringValue("albumsortmode", Helper.SortModes.SMART.toString());
		    	AlbumListActivity.this.onFeedReady(Status.RESULT_OK);
		        return true;
		        
		    case R.id.item_menu_sortsize: 
		    	Preferences.setStringValue("albumsortmode", Helper.SortModes.SIZE.toString());
		    	AlbumListActivity.this.onFeedReady(Status.RESULT_OK);
		        return true;
		       
		    case R.id.item_menu_settings: 	    	
	 	       Intent iSettings = new Intent(this, EditPreferencesActivity.class);
	 	       // Started for a result with the item id as the request code, which onActivityResult
	 	       // matches.
	 	       startActivityForResult(iSettings, item.getItemId());
	 	       return true;
			        
	        default:
	            return super.onOptionsItemSelected(item);
		        
	   }
	}
}
