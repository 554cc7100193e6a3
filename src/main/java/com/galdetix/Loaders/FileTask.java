/*
 * Runs a list of file jobs in order, fetching each job whose file is missing or flagged for reload
 * and marking the rest as done, then reports progress and a final status as Handler messages
 * tagged with the what code. The task is itself the Runnable that gets queued: compareTo orders
 * tasks by Priority, and equals lets the executor spot a task that is already queued. Job fields
 * set during process, together with countErrors, are read back by getStatus and getProgress to
 * build those messages.
 */
package com.galdetix.Loaders;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileTask implements Comparable<FileTask>, Runnable {	
	
	/**
	 * Declaration order is the order compareTo uses: HIGH sorts lowest, so a priority queue hands
	 * out HIGH tasks first.
	 */
	public enum Priority { HIGH, MEDIUM, LOW };	
	
	// jobs
	private List<FileJob> jobList;
	
	// settings and counters
	private Priority priority  = Priority.MEDIUM;
	/**
	 * When false, notifyDone sends nothing, but progress messages are still sent.
	 */
	private boolean notifyDone = true;
    /**
     * When true, process stops at the first failed job and getStatus reports the first non-OK job
     * status. When false, every job runs and the error count decides the status.
     */
    private boolean stopOnError = true;        
    /**
     * Incremented only when a download in process returns false.
     */
    private int countErrors = 0;  

	// notification targets
	private int what;	
	private Handler handlerDone;
	private Handler handlerProgress;
	
	public FileTask(FileJob fileJob, Handler handlerProgress, Handler handlerDone, int what, Priority priority) {
		jobList = new ArrayList<FileJob>();
		// A null job leaves the list empty, so process sends only the done message.
		if (fileJob != null) jobList.add(fileJob);
		this.what = what;
		this.handlerDone = handlerDone;
		this.handlerProgress = handlerProgress;
		this.priority = priority;
	}
	
	public FileTask(List<FileJob> fileJobList, Handler handlerProgress, Handler handlerDone, int what, Priority priority) {
		// The list is kept as passed, so later changes the caller makes to it show up here.
		jobList = fileJobList;
		this.what = what;
		this.handlerDone = handlerDone;
		this.handlerProgress = handlerProgress;
		this.priority = priority;
	}
	
	public List<FileJob> getJobList() {
		return jobList;
	}
	
	public Priority getPriority() {
		return priority;
	}
	
	public Handler getHandlerDone() {
		return handlerDone;
	}
	
	public Handler getHandlerProgress() {
		return handlerProgress;
	}

	public int getWhat() {
		return what;
	}
	
	public int getCountErrors() {
		return countErrors;
	}
	
	public void setPriority(Priority priority) {
		this.priority = priority;
	}
	
	public void setNotifyDone(boolean notifyDone) {
		this.notifyDone = notifyDone;
	}
	
	public void setStopOnError(boolean stopOnError) {
		this.stopOnError = stopOnError;
	}
	
	/**
	 * Compares priority alone, so two tasks of equal priority compare as 0 whatever their jobs
	 * are.
	 */
	public int compareTo(FileTask another) {		
		return priority.compareTo(another.priority);		
	}
	
	/**
	 * Tasks are equal when what, both handlers and the job lists match. An object of another type
	 * fails the cast and yields false. The executor's check for an already-queued task relies on
	 * this.
	 */
	@Override
	public boolean equals(Object o) {	
		boolean res = false;		
		if (o == null) return false;
		
		try {
	        FileTask other = (FileTask) o;	        
	        if (other.what != what) return false;        
	        if (handlerDone == null && other.handlerDone != null) return false;
	        if (handlerProgress == null && other.handlerProgress != null) return false;        
	        if (handlerDone != null && !handlerDone.equals(other.handlerDone)) return false;
	        if (handlerProgress != null && !handlerProgress.equals(other.handlerProgress)) return false;
	        if (jobList == null && other.jobList != null) return false;       
	        if (jobList != null && !jobList.equals(other.jobList)) return false;  
	        
	        res = true;	        
		} catch (ClassCastException e) {}		
		
		return res;
	}
	
	public Status getStatus() {
		Status res = Status.RESULT_OK;		
		for (FileJob fileJob: jobList) {
			if (fileJob.CurrentStatus != Status.RESULT_OK) {
				res = fileJob.CurrentStatus;
				break;
			}
		}

		// Example with stopOnError false and three jobs: 0 errors gives RESULT_OK, 1 error gives
		// RESULT_PARTIALLY_OK, and 3 errors give the first non-OK job status found above.
		res = stopOnError
		? res
		: countErrors == 0
			? Status.RESULT_OK
			: countErrors == jobList.size()
				? res
				: Status.RESULT_PARTIALLY_OK;
						
		return res;
	}	
	
	public boolean getNeedsReload() {		
		if (jobList.size() != 0) {
			for (FileJob fileJob: jobList) {				
				if (fileJob.Reload) return true;
			}			
		}
		return false;
	}	
	
	/**
	 * Returns the average percent, with each job capped at 100, and the total known length in KB.
	 * Jobs with length 0 or below add nothing to the size.
	 */
	public int[] getProgress() {
		
		float prog 	= 0;	
		long size 	= 0;	
		int count 	= jobList.size();
		
		for (FileJob fileJob: jobList) {
			prog += Math.min(fileJob.Progress, 100);
			if (fileJob.Length > 0) size += fileJob.Length;
		}
			
		// Example: progress values 50 and 150 are capped to 50 and 100, giving 75. Lengths 1536
		// and 512 give 2 KB. With no jobs, 0/0 is NaN and Math.round returns 0.
		int progress = Math.round (prog / count);
		int kbSize 	 = Math.round (size / 1024F);
		
		return new int[] { progress, kbSize };		
	}
	
	// process calls back
	
	public void notifyDone() {
		notifyDone(getStatus());
	}
	
	public void notifyDone(Status status) {		
		if (notifyDone) sendMessage(handlerDone, what, status.getCode(), 0);
	}	
	
	public void notifyProgress() {
		int[] prog = getProgress();
		notifyProgress(prog[0], prog[1]);
	}
	
	public void notifyProgress(Status status) {
		notifyProgress(status.getCode());
	}
	
	/**
	 * An arg2 of -1 marks a message that carries no size.
	 */
	public void notifyProgress(int progress) {
		sendMessage(handlerProgress, what, progress, -1);
	}
	
	public void notifyProgress(int progress, int size) {
		sendMessage(handlerProgress, what, progress, size);
	}	
	
	/**
	 * A null handler means the message is silently dropped.
	 */
	private void sendMessage(Handler handler, int what, int arg1, int arg2) {
		if (handler!=null) {
			Message msg = new Message();
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.what = what;        		
			handler.sendMessage(msg);
		}		
	}

	public boolean process() {			
		boolean res = true;		
		for (FileJob fileJob: getJobList()) {
			// A job flagged Reload is fetched again even if its file exists.
			if (fileJob.Reload || !FileHelper.fileExists(fileJob.Filename)) {
				if (fileJob.Reload) {
					Log.i("FileTask","Forced to reload " + fileJob.Filename + "...");
				} else {
					Log.i("FileTask",fileJob.Filename + " does not exist, downloading.");
				}			
				// A job with no Request counts as a success without fetching anything.
				boolean cres = fileJob.Request != null ?  fileJob.downloadFile(this) : true; 
				res &= cres;
				if (!cres) countErrors++;				
			} else {
				fileJob.Progress 		= 100;
				fileJob.CurrentStatus 	= Status.RESULT_OK;
				fileJob.Loaded 			= true;
				notifyProgress();
			}		
			// res stays false after any failure, so with stopOnError the loop ends right after the
			// first failed job.
			if (stopOnError && !res) break;
		}		
		// Sent even after an early break, carrying the status computed by getStatus.
		notifyDone();	
		return res;
	}	
	
	/**
	 * Deletes each job's local file, skipping any job whose file cannot be resolved or does not
	 * exist.
	 */
	public void deleteFiles() {
		for (FileJob fileJob: jobList) {
			File file = FileHelper.getFile(fileJob.Filename);
			if (file != null) {
				if (file.exists()) file.delete();
			}
		}
	}

	/**
	 * The executor's entry point; the boolean result of process is discarded here.
	 */
	@Override
	public void run() {
		process();
	}
}
