/*
 * Static helpers shared across the app. initialize() brings up the text lookup, the preferences,
 * the file download queue, the notification service and the screen metrics. buildDetails() turns a
 * photo into label/value rows. downloadImage() and PrefetchPhotoSet() wrap URLs in FileJobs and
 * queue them on FileTaskLoader. Other helpers clear the cache folders, dump a file with error
 * details, and show confirm and text-entry dialogs.
 */
package com.galdetix.Utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Xml;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.galdetix.Data.Exifs;
import com.galdetix.Data.Photo;
import com.galdetix.Loaders.FileJob;
import com.galdetix.Loaders.FileTask;
import com.galdetix.Loaders.FileTaskLoader;
import com.galdetix.Loaders.HttpRequestFactory;
import com.galdetix.R;
import com.galdetix.Services.NotificationService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Helper {

	// static constantes
	public static final int THUMBSIZE_GRID_BIG = 144;
	public static final int THUMBSIZE_GRID_SMALL = 94;
	public static final int THUMBSIZE_GALLERY = 144;
	
	public enum SortModes{
		DATE,
		ALPHA,
		SMART,
		SIZE,
		DEFAULT,
		ANTIDATE
	}
	
	/**
	 * Only the application context is stored or passed on, so static state does not keep the
	 * caller alive. Preferences must load before the notification check further down reads them.
	 */
	public static void initialize( Context c ) {
		
		TextHelper.mContext = c.getApplicationContext();
		
		// préférences
		Helper.loadPreferences( c.getApplicationContext(), false );
		
		FileTaskLoader.Initialize(c.getApplicationContext());
		// Clearing right after Initialize drops any tasks still queued from earlier.
		FileTaskLoader.clearQueue();
		
		// notification
		Intent notificationService = new Intent(c.getApplicationContext(), NotificationService.class);
		// The service is started or stopped to match the stored setting, so calling initialize
		// again after a settings change applies it.
		if( Preferences.getNotificationSetting() ) {
			c.getApplicationContext().startService(notificationService);
		}
		else {
			c.getApplicationContext().stopService(notificationService);
		}
		
		
		GraphicsHelper.getMaxScreenSize(c);
		GraphicsHelper.getScreenSurface(c);

	}
	
	/**
	 * Returns true when preferences are already loaded and no reload is asked for, or when loading
	 * or migrating succeeds. A legacy "preferences" file on the SD card path is used before the
	 * app-private one.
	 */
	public static boolean loadPreferences( Context context, boolean reload ) {

		Preferences.setContext(context);
		
		FileInputStream _fis = null;
		
		boolean success = false;
		
		try {
			
			if( reload || !Preferences.Loaded ) {
				// fichier shared preferences existe ?
				if( Preferences.isMigrated() ) {
					Preferences.loadPreferencesFromFiles();
					success = true;
				}
				else {
					// ancien fichier de préférence ?
					File checkOldPrefsFile = new File(FileHelper.PATH_SDCARD + "preferences");
					if( checkOldPrefsFile.exists() ) {
						_fis = new FileInputStream(checkOldPrefsFile);
					}
					else {
						// openFileInput throws FileNotFoundException when the private file is
						// missing, which sends control to the catch below.
						_fis = context.openFileInput("preferences");	
					}					
					success = Preferences.migratePreferencesToFiles( _fis );
				}
			}
			else {
				success = true;
			}
			
		} catch (Exception e) { 
			Preferences.savePreferencesToFiles();
		}
		
		return success;
	}


	// ------------------------------------------------------------------------------------------------------------------------

	/**
	 * Construit la liste des propriété pour l'affichage des détails
	 */
	public static ArrayList<String[]> buildDetails(Photo photo) {

		// Title and summary are always the first two rows. An Exifs row follows only when exifs
		// are loaded. Then at most one date row is added, chosen in order: exif time, updated,
		// created. For example, with no exifs, a null updated date and a set created date, the
		// result has three rows ending with the uploaded date.
		ArrayList<String[]> details = new ArrayList<String[]>();

		Exifs exifs = photo.getExifs();

		details.add(new String[] { TextHelper.T(R.string.ui_exifs_title),
				photo.getTitle() });
		details.add(new String[] { TextHelper.T(R.string.ui_exifs_summary),
				photo.getSummary() });

		StringBuilder line;
		line = new StringBuilder();
		
		if (exifs != null && exifs.getLoaded()) {

			// ligne 2 -----------------------------------------------
			line.append(exifs.getApertureString()).append("  ");
			line.append(exifs.getExposureString()).append("  ");
			line.append(exifs.getIsoString()).append("  ");
			line.append(exifs.getFocalString()).append("  ");
			line.append(exifs.getModel()).append("  ");

			details.add(new String[] { "Exifs", line.toString() });
		}

		if (exifs != null && exifs.getLoaded() && exifs.getTimeString() != null) {
			details.add(new String[] {
					TextHelper.T(R.string.ui_exifs_taken),
					exifs.getTimeString() });
		} else if (photo.getUpdated() != null) {

			details.add(new String[] {
					TextHelper.T(R.string.ui_exifs_updated),
					photo.getUpdated().toLocaleString() });
		} else if (photo.getCreated() != null) {
			details.add(new String[] {
					TextHelper.T(R.string.ui_exifs_uploaded),
					photo.getCreated().toLocaleString() });
		}

		return details;
	}
	
	
	public static void clearCache( final Context context ) {
		
		// Deletion runs off the UI thread. The dialog is dismissed in finally so it closes even
		// when deletion fails. Entries named "saved" are kept in both directories; in the files
		// directory only the cache folders go, the preference files (accounts...) stay.
		final ProgressDialog progressDialog = ProgressDialog.show( context, TextHelper.T(R.string.ui_clearing_cache), TextHelper.T(R.string.ui_clearing_cache_msg), true);

		// The method returns before deletion finishes; only the dialog shows progress.
		Thread thread = new Thread(new Runnable() {
			
			public void run() {
				
				try {
			        // delete local files
			        File directory = context.getFilesDir();
			        for (File f : directory.listFiles()) {
						if( f.isDirectory() && !f.getName().equals("saved") ) {
							FileHelper.deleteFile(f);
						}
			        }
			        directory = new File( FileHelper.PATH_SDCARD );
			        // listFiles() returns null for a directory that does not exist, so the
			        // existence check guards the loop.
			        if( directory != null && directory.exists() ) {
				        for (File f : directory.listFiles()) {
							if( !f.getName().equals("saved") ) {
								FileHelper.deleteFile(f);
							}
				        }
			        }

		        } catch (Exception e) {		
		        	e.printStackTrace();
		        }
		        finally {
		        	progressDialog.dismiss();
				}
			}
		});
		thread.start();
	
	}


	// ------------------------------------------------------------------------------------------------------------------------

	public static void downloadImage( String photoUrl, String newPath, int position, Handler handlerProgress, Handler handlerDone, FileTask.Priority priority ) {

		// A single job is wrapped in its own task; position and both handlers go to the task
		// unchanged.
		FileJob fileJob = new FileJob( HttpRequestFactory.getHttpGetRequest( photoUrl ), newPath, "image", false );
		FileTask fileTask = new FileTask( fileJob, handlerProgress, handlerDone, position, priority );
		FileTaskLoader.addFileTask( fileTask );
	}
	
	public static XmlPullParser getXmlPullParser(String file ) throws XmlPullParserException, FileNotFoundException {
		XmlPullParser xpp = Xml.newPullParser();
		// A null encoding lets the pull parser work out the encoding from the stream itself.
		xpp.setInput( FileHelper.getInputStream(file) , null);
		return xpp;
	}
	
	// ------------------------------------------------------------------------------------------------------------------------
	
	public static void PrefetchPhotoSet(List<Photo> photos, Handler prefetchProgressHandler, Handler prefetchLoadedHandler, FileTask.Priority priority ) {
		
		// A null or empty list queues nothing, so neither handler is ever called.
		if (photos == null || photos.size() <= 0)
			return;

		// chargement d'images en tâche de fond
		String filenameThumb;
		String urlThumb;
		String filenameMedium;
		String urlMedium;
		String filenameLarge;
		String urlLarge;

		ArrayList<FileJob> fileJobs = new ArrayList<FileJob>();
		FileJob fileJob;

		// Each photo adds three jobs in the order thumbnail, standard, large. For example, two
		// photos give six jobs in one task.
		for (Photo photo : photos) {
			filenameThumb = photo.getThumbnail().getFile().getAbsolutePath();
			urlThumb = photo.getThumbnail().getUrl();
			
			filenameMedium = photo.getImageStandard().getFile().getAbsolutePath();
			urlMedium = photo.getImageStandard().getUrl();
			
			filenameLarge = photo.getImageLarge().getFile().getAbsolutePath();
			urlLarge = photo.getImageLarge().getUrl();

			
			fileJob = new FileJob(HttpRequestFactory.getHttpGetRequest(urlThumb),
					filenameThumb, "image", false);
			fileJobs.add(fileJob);
			
			fileJob = new FileJob(HttpRequestFactory.getHttpGetRequest(urlMedium),
					filenameMedium, "image", false);
			fileJobs.add(fileJob);
			
			fileJob = new FileJob(HttpRequestFactory.getHttpGetRequest(urlLarge),
					filenameLarge, "image", false);
			fileJobs.add(fileJob);

		}

		// The whole batch is one task at position 0, with its stop-on-error flag cleared.
		FileTask prefetchTask = new FileTask(fileJobs, prefetchProgressHandler, prefetchLoadedHandler, 0, priority );
		prefetchTask.setStopOnError(false);
		FileTaskLoader.addFileTask(prefetchTask);

	}
	
	
	public static File getDumpFile() {
		return FileHelper.getFile(FileHelper.getImagePath("generated/dump"));
	}
	
	/**
	 * The dump is the bytes of the given file, then the status message and, if e is not null, its
	 * message and one line per stack frame. Any failure is printed and swallowed.
	 */
	public static void dumpError( Status status, Exception e, File file ) {
		File dumpFile;
		FileOutputStream fos = null;
		FileInputStream fis = null;
		try {
			dumpFile = getDumpFile();			
			fos = FileHelper.getOutputStream( dumpFile.getPath() );
					
			fis = new FileInputStream(file);
			FileHelper.copy(fis, fos);
			fis.close();
			
			// The writer wraps the same stream the copy wrote to, so its text lands after the
			// copied bytes.
			OutputStreamWriter osw = new OutputStreamWriter( fos );
			osw.write("\n\nStatus:\n" + TextHelper.T( status.getMessage()));
			
			if( e  != null ) {
				osw.write("\n\nException:\n" + e.getMessage() + "\n" );
				for( StackTraceElement ste : e.getStackTrace() ) {
					osw.write( ste.toString() + "\n" );
				}
			}
			osw.write("\n\n");
			osw.close();
			
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			// Both are closed already when the dump was written.
			try { if( fis != null ) fis.close(); if( fos != null ) fos.close(); } catch (Exception e2) { e2.printStackTrace(); }
		}

	}

	/**
	 * The message is a string resource formatted with params. Only the confirm button gets the
	 * listener; cancel and back just close the dialog.
	 */
	public static void showConfirmDialog( Context context, DialogInterface.OnClickListener listener, int message, String... params ) {
		AlertDialog confirmDialog = new AlertDialog.Builder( context).create();
		confirmDialog.setTitle( R.string.app_name );
		confirmDialog.setMessage(TextHelper.T( message, params ));			
		confirmDialog.setButton(TextHelper.T(R.string.ui_confirm), listener );
		confirmDialog.setButton2(TextHelper.T(R.string.ui_cancel), (DialogInterface.OnClickListener)null);
		confirmDialog.setCancelable(true);
		confirmDialog.show();
	};
	
	/**
	 * On OK the caller's View listener receives the EditText itself, so it reads the entered text
	 * from that view. Cancel closes without calling it. The title is a resource id used directly.
	 */
	public static void showEditTextDialog( Context context, final View.OnClickListener onClickListener, int title, int message, String initialValue, String... params ) {
		final AlertDialog editTextDialog = new AlertDialog.Builder( context ).create();

		editTextDialog.setTitle( title );
		editTextDialog.setIcon(R.drawable.icon);
		editTextDialog.setCancelable(true);
		editTextDialog.setMessage(TextHelper.T( message, params ));
		
		final EditText editView = new EditText( editTextDialog.getContext() );  
		editView.setText(initialValue);
		editView.setLayoutParams(  new FrameLayout.LayoutParams( FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT ) );
		// The 15 left and 15 right values are pixel spacing around the field.
		editTextDialog.setView( editView, 15, 0, 15, 0 );

		editTextDialog.setButton(TextHelper.T(R.string.ui_ok), new DialogInterface.OnClickListener() {	
			public void onClick(DialogInterface dialog, int which) {
				onClickListener.onClick( editView );
				// The dialog is dismissed after the callback has run, so the callback can still
				// read the field.
				editTextDialog.dismiss();
			}
		});

		editTextDialog.setButton2(TextHelper.T(R.string.ui_cancel), (DialogInterface.OnClickListener)null);
		editTextDialog.show();
	}
	
	
}
