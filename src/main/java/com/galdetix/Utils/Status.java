package com.galdetix.Utils;

import android.util.Log;

import com.galdetix.R;

/** 
 * Returns possible results from loader/downloader/parser
 * 
 */
public enum Status
{
	/** Some pages has not been loaded **/
	RESULT_PARTIALLY_OK(2, R.string.ui_status_partially_ok),
	
	/** Everything went fine **/
	RESULT_OK(1, R.string.ui_status_ok),
	
	/** Nobody knows what has be done **/
	RESULT_BEFORE_LOAD(0),
	
	/** User cancel load **/
	RESULT_CANCEL( -1, R.string.ui_status_cancel),
	
	/** Result has not been expected format **/
	RESULT_ERROR_CONTENTTYPE( -2, R.string.ui_status_error_contenttype),
	
	/** Authentication is required **/
	RESULT_ERROR_UNAUTHORIZED( -3, R.string.ui_status_error_unauthorize),
	
	/** Loading timeout **/
	RESULT_ERROR_TIMEOUT( -4, R.string.ui_status_error_timeout),
	
	/** No Internet connection **/
	RESULT_ERROR_NO_CONNECTION( -5, R.string.ui_status_error_noconnection),
	
	/** Server does not respond correctly **/
	RESULT_ERROR_SERVER_FAILED( -6, R.string.ui_status_error_serverfailed),

	/** Unable to write in intermediate file **/
	RESULT_ERROR_CANNOT_WRITE_FILE( -7, R.string.ui_status_error_cannotwrite),

	/** Unable to read input stream (server closed it ?) **/
	RESULT_ERROR_CANNOT_READ_STREAM( -8, R.string.ui_status_error_cannotread),
	
	/** Unable to read redirection **/
	RESULT_ERROR_BAD_REDIRECT( -9, R.string.ui_status_error_badredirect),
	
	/** Parser crashed for some reason **/
	RESULT_ERROR_PARSING_FAILED( -10, R.string.ui_status_error_parsing),
	
	/** Out of memory and none photos could be displayed **/
	RESULT_ERROR_OOM( -11, R.string.ui_status_error_oom),
	
	/** Unable to write a binary file **/
	RESULT_ERROR_BINARY_FAILED( -12, R.string.ui_status_error_binary_failed),
	
	/** Too many redirection **/
	RESULT_ERROR_TOO_MANY_REDIRECTS( -13, R.string.ui_status_error_toomany_redirects),
	
	/** Nobody knows what to do **/
	RESULT_ERROR_UNKNOWN( -128, R.string.ui_status_error_unknown),

	/** Load some specific graphic resources **/
	PROGRESS_LOADING_TXT( -100, R.string.ui_status_loading_txt),
	PROGRESS_LOADING_BIN( -101, R.string.ui_status_loading_bin),
	PROGRESS_LOADING_WEB( -102, R.string.ui_status_loading_web),
	
	/** Checking for a newer version **/
	PROGRESS_CHECKING_NEWER( -103, R.string.ui_status_checking_newer);
	
	private int code;
	private int message;
	

	/**
	 * Status without message
	 * @param code
	 */
	private Status(int code)
	{
		this.code = code;
		// -1 marks a status with no string resource. getMessage returns it unchanged.
		message = -1;
	}
	
	
	/**
	 * 
	 * @param code
	 * @param message string resource id
	 */
	private Status(int code, int message)
	{
		this.code = code;
		this.message = message;
	}
	

	
	@Override
	/**
	 * For debugging, print a debugging string
	 */
	public String toString()
	{
		// Prints the message resource id, then the code shifted by 128. RESULT_ERROR_UNKNOWN
		// (-128) shows "[0]", RESULT_OK shows "[129]" and RESULT_BEFORE_LOAD shows "-1 [128]".
		return String.valueOf(message)+" [" + (code + 128) + "]";
	}
	
	
	/**
	 * @return the message
	 */
	public int getMessage()
	{
		return message;
	}

	
	/**
	 * @return error code
	 */
	public int getCode()
	{
		return code;
	}
	
	
	/**
	 * Get status from internal error code
	 * 
	 * @param code
	 * @return found status
	 */
	public static Status fromCode(int code)
	{
		// Every code in this enum is distinct, so the first match is the only match.
		for(Status r: Status.values())
		{
			if(r.code == code)
				return r;
		}
		
		// A code with no matching constant maps to RESULT_OK, not to an error status.
		return RESULT_OK;
	}
	
	/**
	 * Display a message to android log as an error message,
	 * including the internal message and a prefix
	 * @param msg
	 */
	public void LogError(String msg)
	{
		// Resolves the message through TextHelper, so TextHelper.mContext must be set first.
		Log.w("GaldeTix", msg+": "+TextHelper.T(message));
	}
	
	/**
	 * Display a message to android log as an error message,
	 * without prefix
	 */
	public void LogError()
	{
		Log.w("GaldeTix", TextHelper.T(message));
	}
	
}
