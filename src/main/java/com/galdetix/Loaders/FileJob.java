package com.galdetix.Loaders;

import android.util.Log;

import com.galdetix.Utils.FileHelper;
import com.galdetix.Utils.Status;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * One download: its request, target file, expected content type, and the resulting status, size
 * and progress.
 */
public class FileJob  {
	// Sat, 02 Apr 2011 15:16:22 GMT
	private static SimpleDateFormat mDateFormat =new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",Locale.US);
		
	public Exception Error;
	public HttpRequestBase Request;
	public String Filename;
	public String ContentType;
	
	public boolean Reload = false;
	/**
	 * Stays -1 until a download starts, then counts the bytes written.
	 */
	public long Length = -1;
	public boolean CheckNewer = true;

	public boolean Loaded = false;
	public Status CurrentStatus = Status.RESULT_BEFORE_LOAD;
	
	public int Progress = 0;
	public int Redirects = 0;
	
	public FileJob(HttpRequestBase request, String filename, String contenttype, boolean reload)
	{
		Request = request;
		Filename = filename;
		Reload = reload;
		this.ContentType = contenttype;
	}
	
	

	/**
	 * Returns true when the file should be fetched again. Uses filename when it is non-null,
	 * otherwise the job's own Filename. Files younger than maxAge are never rechecked. When
	 * CheckNewer is false, any older file counts as stale without sending a request.
	 */
	public boolean newerFileExists(long maxAge, String filename)
	{
		boolean res = false;
		
		File file = FileHelper.getFile(filename == null ? Filename : filename);
		
		if (!file.exists()){
			res = true;
		}
		else
		{
			Date fileDate = new Date(file.lastModified());
			Date now  = new Date();
			//If the max age is set to 1 hour for example that means that if the file is younger than 1 hour we don't check for updates
			if (now.getTime() -  fileDate.getTime() < maxAge){
				res = false;
			} else {
				//Now that it's older than the max age do we check for updates or keep it as is
				if (!CheckNewer)
				{
					//No more checking, if is has to be reloaded do it now!
					res = true;
				}
				else
				{	
					try {
						//If the file is older than the max age then we ask the url for its headers only
						HttpClient httpClient = FileTaskLoader.getHttpClient();
						HttpResponse response = httpClient.execute(HttpRequestFactory.getHttpHeadRequest(Request));
						//If the page doesn't load assume that the image is still good
						if (response.getStatusLine().getStatusCode() == 200){
							//If the page loads compare the dates
							Header lastModifiedHeader = response.getFirstHeader("Last-Modified");
							if (lastModifiedHeader == null){
								//If we don't get the last modified date then always assume there is a new file
								res = true;
							} else {
								Date urlDate = mDateFormat.parse(lastModifiedHeader.getValue());
								// Equal dates count as not newer.
								res = urlDate.compareTo(fileDate) > 0;	
								
								//If is is newer, return true but don't touch the file date
								if (!res){
									//If it is not newer, reset the date for next check
									file.setLastModified(now.getTime());
								}
							}
						} else {
							// A non-200 answer, and any error including an unparseable date,
							// counts as "not newer", so the local file is kept.
							res = false;
						}
					}
					catch (Exception e) {
						res = false;
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * Writes to Filename + ".temp" and renames it only after the whole body is read, so a failed
	 * download never leaves a partial file under the real name. Returns true only when the file
	 * was written. Failures are recorded in CurrentStatus and Error.
	 */
	public boolean downloadFile(FileTask task) 

	{
		boolean res = false;
		
		try {
			task.notifyProgress();
			
			if (!FileTaskLoader.isConnected()){
				//No network access
				manageError(Status.RESULT_ERROR_NO_CONNECTION);
			} else {
				HttpClient httpClient = FileTaskLoader.getHttpClient();
				HttpRequestBase req = Request;
				HttpResponse response = null;
				Log.w("GaldeTix","Loading "+ req.getURI());
				response = httpClient.execute(req);
				if(response.getStatusLine().getStatusCode() == 301 ||
				   response.getStatusLine().getStatusCode() == 302) {
					// The redirect body is consumed so the connection can be reused for the next
					// request.
					response.getEntity().consumeContent();
					Header locationHeader = response.getFirstHeader("Location");
					if(locationHeader != null && locationHeader.getValue() != null) {
						Charset utf8 = Charset.forName("UTF-8");
						// HttpClient decodes headers as ISO-8859-1. Re-encoding with that charset
						// recovers the raw bytes, and decoding them as UTF-8 restores non-ASCII
						// characters in the URL.
						CharBuffer cb = utf8.decode(ByteBuffer.wrap(locationHeader.getValue().getBytes("ISO-8859-1")));
						URI redirectUri = new URI(cb.toString());
						if(redirectUri.isAbsolute()) {
							Request.setURI(redirectUri);
						} else {
							// A relative Location is resolved against the URI that was just
							// requested.
							Request.setURI(req.getURI().resolve(redirectUri));
						}
						Log.w("GaldeTix","Got redirected to "+ Request.getURI());
						// The post-increment tests the old value, so five redirects are followed
						// and the sixth fails. Redirects is never reset, so the limit covers the
						// job's whole lifetime.
						if (this.Redirects++ < 5){
							res = downloadFile(task);
						} else {
							//Too many redirections
							manageError(Status.RESULT_ERROR_TOO_MANY_REDIRECTS);
						}
					} else {
						//Bad redirection
						manageError(Status.RESULT_ERROR_BAD_REDIRECT);
					}
				} else if (response.getStatusLine().getStatusCode() == 200){
					HttpEntity httpEntity = response.getEntity();
					
					//Check that the content type is the expected one
					if ("".equals(ContentType) || httpEntity.getContentType() == null || httpEntity.getContentType().getValue().indexOf(ContentType)>=0) {
			        	FileOutputStream fOut = FileHelper.getOutputStream(this.Filename + ".temp");
			        	InputStream istream = null;
			        	try {
			
						long fileSize = httpEntity.getContentLength();
			
			            if (httpEntity.getContentEncoding() != null && httpEntity.getContentEncoding().getValue().contains("gzip")) {
			     
			            	istream = new GZIPInputStream(httpEntity.getContent());
			            } else {
			            	istream = httpEntity.getContent();
			            }		            	
			
			            // With an unknown length, 20 KB is assumed for progress, so Progress can
			            // go past 100: 40,960 bytes gives 200 until it is set to 100 at the end.
			            if (fileSize < 0){
			            	fileSize = 20*1024;
			            }
			            
			        	int len = 0;
			        	byte[] data = new byte[8192];
			        	this.Length = 0;
			        	
				        while ((len = istream.read(data,0,data.length)) >= 0) {
							fOut.write(data,0,len);
							this.Length+=len;
							// Percent of the expected size, e.g. 4,096 of 16,384 bytes gives 25.
							this.Progress = Math.round(this.Length*100f/fileSize);
							task.notifyProgress();
			            }
			            
						this.Progress=100;
						task.notifyProgress();

			        	} finally {
			        		// Also closed when a read or write fails, so neither the file nor the
			        		// connection stays open.
			        		fOut.close();
			        		if (istream != null) istream.close();
			        		httpEntity.consumeContent();
			        	}
			        	
			        	File tempfile = FileHelper.getFile(this.Filename + ".temp");
			        	tempfile.renameTo(FileHelper.getFile(this.Filename));
			    		res = true;
			    		this.Loaded = res;
			    		this.CurrentStatus = Status.RESULT_OK;
					} else {
						//Content type error
						manageError(Status.RESULT_ERROR_CONTENTTYPE);
					}
				} else if (response.getStatusLine().getStatusCode() == 403){
					//Unauthorized
					manageError(Status.RESULT_ERROR_UNAUTHORIZED);
				} else if (response.getStatusLine().getStatusCode() == 500){
					manageError(Status.RESULT_ERROR_SERVER_FAILED);
				} else {
					manageError(Status.RESULT_ERROR_UNKNOWN);
				}
				// An answer that was not read to its end is consumed, so its connection goes back
				// to the pool.
				if (!res && response.getEntity() != null) response.getEntity().consumeContent();
			}
		} catch (SocketTimeoutException e){
			// SocketTimeoutException, ClientProtocolException and FileNotFoundException are all
			// IOExceptions, so they must be caught before the IOException case.
			manageError(Status.RESULT_ERROR_TIMEOUT,e);
		} catch (ClientProtocolException e){
			manageError(Status.RESULT_ERROR_TIMEOUT,e);
		} catch (FileNotFoundException e){
			manageError(Status.RESULT_ERROR_CANNOT_WRITE_FILE,e);
		} catch (IOException e){
			manageError(Status.RESULT_ERROR_CANNOT_READ_STREAM,e);
		} catch (URISyntaxException e){
			manageError(Status.RESULT_ERROR_BAD_REDIRECT,e);
		} catch (Exception e){
			manageError(Status.RESULT_ERROR_UNKNOWN,e);
		}
		
		return res;
	}
	
	private void manageError(Status errorCode){
		manageError(errorCode, null);
	}
	
	private void manageError(Status errorCode, Exception e){
		Log.w("GaldeTix","An error ("+ errorCode +") was encountered while trying to process this job: "+ Request.toString());
		this.CurrentStatus = errorCode;
		this.Loaded = false;
		if (e != null){
			this.Error = e;
			e.printStackTrace();
		}
	}
	
	/**
	 * Jobs are equal on Reload and Filename alone. The request and content type are not compared.
	 */
	@Override
    public boolean equals(Object o) {

        if ( o == null ) return false;
        try {
        	FileJob other = (FileJob) o;
            return this.Reload == other.Reload &&
                   this.Filename.equals(other.Filename);
        }
        catch (ClassCastException cce) {
            return false;
        }
    }
}
