/*
 * Runs one feed load on its own thread and reports progress and the final status through the task.
 * It first decides whether the serialized cache file is enough or the FileTask must download
 * again, then parses the download or reads the cache. Subclasses supply loadFromWeb to parse
 * downloaded files, plus loadFromCache and writeToCache for the cache file, and they keep the
 * result. Start creates the thread; Stop interrupts it and posts a cancel message to the task's
 * handler.
 */
package com.galdetix.Loaders;

import android.os.Message;

import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.Helper;
import com.galdetix.Utils.Status;

import java.io.File;
import java.util.Date;

public abstract class FeedLoader implements Runnable {
	
	public static class FeedLoaderException extends Exception {
		public FeedLoaderException(Exception e)
		{
			super(e);
		}

		private static final long serialVersionUID = -8121031371465342298L;
	}
	

	/**
	 * This is 24 hours in milliseconds (24 × 3,600,000 = 86,400,000). A downloaded file younger
	 * than this is not checked against the server.
	 */
	public static final long MAXAGE = 24 * 3600000;
	
	protected boolean checknewer = false;
	protected FileTask task;
	
	protected String serFilename;
	
	protected Date updated = null;
	protected Date previous = null;
	
	private Status status = Status.RESULT_BEFORE_LOAD;
	private String errormessage = null;
	
	private Thread thread = null;
	
	protected String tag;

	public Date getUpdated() {
		return this.updated;
	}
	
	public Date getPreviousUpdated() {
		return this.previous;
	}

	public boolean isChecknewer() {
		return this.checknewer;
	}
	
	public Status getStatus() {
		return status;
	}
	
	public String getTag()
	{
		return this.tag;
	}
	
	public void setTag(String value)
	{
		this.tag = value;
	}
	
    public void Start() {  
    	this.thread = new Thread(this);  
    	this.thread.setName(this.toString());
    	this.thread.start();  
    }  
      
    /**
     * Does nothing once the thread has finished. Otherwise the handler gets RESULT_CANCEL with the
     * task's what code, whether or not run reacts to the interrupt.
     */
    public void Stop() {  
        if(this.thread != null && this.thread.isAlive()) {
        	this.thread.interrupt();
        	Message msg = new Message();
        	msg.arg1 = Status.RESULT_CANCEL.getCode();
        	msg.what = task.getWhat();
        	task.getHandlerDone().sendMessage(msg);
        }  
    }
    
    protected FeedLoader(FileTask task, String serfilename, boolean checkNewer)
    {
    	this.task = task;
    	this.checknewer = checkNewer;
    	this.serFilename = serfilename;
    }
    
    @Override
    public String toString()
    {
    	return this.getClass().getName() + "{filename:" + this.serFilename + "}";
    }
	
	abstract protected void loadFromWeb() throws FeedLoaderException;
	abstract protected boolean loadFromCache();
	abstract public boolean writeToCache();

	public void run()
	{		
		boolean canLoadFromSerFile = false;
		boolean needLoadFromWeb = false;
		boolean loadedFromWeb = false;

		if (serFilename != null && FileHelper.fileExists(serFilename)) {
			canLoadFromSerFile = true;
		} else {
			//No binary file, must load from the web
			needLoadFromWeb = true;
		}
		
		//Check if at least one file needs reloading
		if (task.getNeedsReload())
		{
			needLoadFromWeb = true;
		}
		
		//Check if newer file exists
		if (needLoadFromWeb || checknewer)
		{
			status=Status.PROGRESS_CHECKING_NEWER;
			task.notifyProgress(Status.PROGRESS_CHECKING_NEWER);
			
			// Each job's file is checked against MAXAGE and, when it is older, against the server.
			// A single newer file marks that job for reload and forces a web load for the whole
			// set.
			for (FileJob job : task.getJobList())
			{
				if (job.newerFileExists(FeedLoader.MAXAGE, serFilename))
				{
					job.Reload = true;
					needLoadFromWeb = true;
				}
			}
		}
		
		if (needLoadFromWeb)
		{
			if (canLoadFromSerFile){
				// Taken from the cache file before the download, so the time of the previous load
				// is kept.
				previous = new Date(FileHelper.getFile(serFilename).lastModified());
			}
			try
			{
				task.setNotifyDone(false);
				status=Status.PROGRESS_LOADING_WEB;
				loadedFromWeb = task.process();
				status = task.getStatus();
				task.setNotifyDone(true);
			}
			catch (Exception e)
			{
				status = task.getStatus();
				loadedFromWeb = false;
			} catch (OutOfMemoryError e) {
				status = Status.RESULT_ERROR_OOM;
				loadedFromWeb = false;
			}
		}

		if (loadedFromWeb)
		{
			task.notifyProgress(Status.PROGRESS_LOADING_TXT);
		
			try
			{
				loadFromWeb();  //no web activity... only parser
			
				status=Status.RESULT_OK;
				task.notifyDone(Status.RESULT_OK);
			
				// Written after notifyDone, and its result is not checked. The finally block still
				// deletes the downloaded files before this return.
				writeToCache();
				return;
			}
			catch (FeedLoaderException e)
			{
				e.printStackTrace();
				
				status=Status.RESULT_ERROR_PARSING_FAILED;
				Helper.dumpError(status,e,FileHelper.getFile(task.getJobList().get(0).Filename));

				//If failed on parsing and we are trying to reload, must stop!
				//Otherwise fall back to the binary file below
				if (task.getNeedsReload())
				{
					task.notifyDone(Status.RESULT_ERROR_PARSING_FAILED);
					return;
				}
			}
			finally
			{
				// Runs on every exit from the parse, success and both failure paths, so the
				// downloaded files do not outlive a parse attempt.
				task.deleteFiles();
			}
		}

		// Reached when no web load was needed, when the download failed, or when parsing failed
		// without a reload request. For example, a parse failure with a cache file present falls
		// back to the older cached data.
		if (canLoadFromSerFile)
		{
			task.notifyProgress(Status.PROGRESS_LOADING_BIN);
			
			if (loadFromCache())
			{
				status=Status.RESULT_OK;
				task.notifyDone(Status.RESULT_OK);
			}
			else
			{
				status=Status.RESULT_ERROR_BINARY_FAILED;
				//If reading the binary failed, don't keep the serFilename
				File binFile = FileHelper.getFile(serFilename);
				if (binFile.exists())
				{
					binFile.delete();
				}

				task.notifyDone(status);
			}
		}
		else
		{
			//Nothing could be loaded, report error
			task.notifyDone(status);
		}
	}
}
