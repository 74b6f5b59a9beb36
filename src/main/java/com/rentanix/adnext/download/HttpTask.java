/*
 * Sends an HTTP GET or POST carrying URL-encoded parameters and gets back the response body as one
 * string. executeSync does this on the calling thread and returns the body. execute stores the
 * request in the instance fields and hands the task to TaskQueue, which later calls run. run
 * reports its start and its result to an optional Handler. When run finishes, the task removes
 * itself from the queue's running set under the pending list's monitor and asks the queue to start
 * the next task.
 */
package com.rentanix.adnext.download;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTask implements Runnable {
	private String url;
	private Uri.Builder query;
	private HttpMethod method;
	/**
	 * Zero means unset: run then uses 1000 ms for this timeout, and the same goes for readTimeout.
	 */
	private int connectTimeout=0;
	private int readTimeout=0;
	/**
	 * Optional; when it is null, run reports nothing to the caller and its results only reach the
	 * log.
	 */
	private Handler handler;
	
	/**
	 * Blocks the caller and always uses 1000 ms timeouts. It returns the joined body on status
	 * 200, the empty string on any other status, and null for a method that is neither GET nor
	 * POST or on any caught Exception or OutOfMemoryError.
	 */
	public static String executeSync(String url, Uri.Builder query, HttpMethod method){
		HttpURLConnection urlConnection;
		String response = "";
		String encodedQuery = null;
		String requestURL = null;
		
        try {
	        		
        		requestURL = response;

				if(query!=null && query.build()!=null){
					encodedQuery = query.build().getEncodedQuery();
				}
				
				if(encodedQuery!=null && !encodedQuery.equals("")){
		    		if(url.indexOf("?")>0){
		    			requestURL = url + "&"+encodedQuery;
		    		}else{
		    			requestURL = url + "?"+encodedQuery;
		    		}
				}else{
					requestURL = url;
				}
					
				if (method == HttpMethod.GET){
					URL apiUrl = new URL(requestURL);
					urlConnection = (HttpURLConnection) apiUrl.openConnection();
					urlConnection.setReadTimeout(1000);
					urlConnection.setConnectTimeout(1000);
					urlConnection.setRequestMethod("GET");
				}else if (method == HttpMethod.POST){
					
						
						// POST connects to the bare url; the encoded parameters travel as the
						// UTF-8 request body instead of in the query string.
						URL apiUrl = new URL(url);
						urlConnection = (HttpURLConnection) apiUrl.openConnection();
		                urlConnection.setReadTimeout(1000);
		                urlConnection.setConnectTimeout(1000);
		                urlConnection.setRequestMethod("POST");
		                urlConnection.setDoInput(true);
		    			urlConnection.setDoOutput(true);
		    			
		    			OutputStream os = urlConnection.getOutputStream();
		    			BufferedWriter writer = new BufferedWriter(
		    			        new OutputStreamWriter(os, "UTF-8"));
		    			if (encodedQuery != null) writer.write(encodedQuery);
		    			writer.flush();
		    			writer.close();
		    			os.close();				
				}else{
					return null;						
				}
				
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				BufferedReader rd = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line;
				// readLine drops line terminators, so a multi-line body comes back joined with no
				// separators.
				while ((line = rd.readLine()) != null) {
					response += line;
				}
				rd.close();
			}else{
				urlConnection.disconnect();
				AdLogger.getInstance().logDebug( HttpTask.class, "["+method+"]requestURL : "+requestURL+"\nresponseCode : "+responseCode);
				return response;
			}

			urlConnection.disconnect();
			AdLogger.getInstance().logDebug( HttpTask.class, "["+method+"]requestURL : "+requestURL+"\nresponse : "+response);
	        
        } catch (Exception e) {
        	AdLogger.getInstance().logError( HttpTask.class, "["+method+"]requestURL : "+requestURL+"\nsyncExecute exception : "+e.toString());
        	return null;
        } catch (OutOfMemoryError e) {
        	AdLogger.getInstance().logError( HttpTask.class, "["+method+"]requestURL : "+requestURL+"\nsyncExecute exception : "+e.toString());
        	return null;
        } 
        return response;
	}
	
	public HttpTask(){}
	
	public HttpTask(Handler handler){
		this.handler = handler;
	}	
	
	// Uses longer timeouts than the 1000 ms default.
	public HttpTask(Handler handler, byte i){
		// The byte value is never read; passing one only selects this overload and its 1000 ms
		// connect and 2000 ms read timeouts.
		this.handler = handler;
		this.connectTimeout = 1000;
		this.readTimeout = 2000;
	}		
	
    /**
     * Returns at once, and run happens when TaskQueue dispatches the task. The request lives in
     * fields of this object, so calling execute again before run starts replaces the queued
     * request.
     */
    public final void execute(String url, Uri.Builder query, HttpMethod method) {
    	this.url = url;
    	this.query = query;
    	this.method = method;
        TaskQueue.getInstance().enqueue(this);
    }


	// Handler messages: 0 = started, 1 = error, 2 = response received.
	@Override
	public void run() {
		HttpURLConnection urlConnection;
		String response = "";
		String encodedQuery = null;
		String requestURL = "";
		
		if(handler!=null){
			// Sent before any network work, so it arrives even when the request later fails.
			handler.sendMessage(Message.obtain(handler, 0));
		}

		try {
				if(query!=null && query.build()!=null){
					encodedQuery = query.build().getEncodedQuery();
				}
				
				if(encodedQuery!=null && !encodedQuery.equals("")){
		    		if(this.url.indexOf("?")>0){
		    			requestURL = this.url + "&"+encodedQuery;
		    		}else{
		    			requestURL = this.url + "?"+encodedQuery;
		    		}
				}else{
					requestURL = this.url;
				}
					
				if (method == HttpMethod.GET){
					URL apiUrl = new URL(requestURL);
					urlConnection = (HttpURLConnection) apiUrl.openConnection();
					// Positive instance timeouts win; the no-arg and one-arg constructors leave
					// them at 0, which falls back to 1000 ms.
					if(this.readTimeout>0){
						urlConnection.setReadTimeout(this.readTimeout);
					}else{
						urlConnection.setReadTimeout(1000);
					}
					
					if(this.connectTimeout>0){
						urlConnection.setConnectTimeout(this.connectTimeout);
					}else{
						urlConnection.setConnectTimeout(1000);
					}
					urlConnection.setRequestMethod("GET");
				}else if (method == HttpMethod.POST){
					
						
						URL apiUrl = new URL(this.url);
						urlConnection = (HttpURLConnection) apiUrl.openConnection();
						if(this.readTimeout>0){
							urlConnection.setReadTimeout(this.readTimeout);
						}else{
							urlConnection.setReadTimeout(1000);
						}
						
						if(this.connectTimeout>0){
							urlConnection.setConnectTimeout(this.connectTimeout);
						}else{
							urlConnection.setConnectTimeout(1000);
						}
		                urlConnection.setRequestMethod("POST");
		                urlConnection.setDoInput(true);
		    			urlConnection.setDoOutput(true);
		    			
		    			OutputStream os = urlConnection.getOutputStream();
		    			BufferedWriter writer = new BufferedWriter(
		    			        new OutputStreamWriter(os, "UTF-8"));
		    			if (encodedQuery != null) writer.write(encodedQuery);
		    			writer.flush();
		    			writer.close();
		    			os.close();				
				}else{
					return;
				}
				
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				BufferedReader rd = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line;
				while ((line = rd.readLine()) != null) {
					response += line;
				}
				rd.close();

				urlConnection.disconnect();
				AdLogger.getInstance().logDebug( HttpTask.class, "["+method+"]requestURL : "+requestURL+"\nresponse : "+response);
				
				if(handler!=null){
					// On success the message object is the response String. On failure (what 1) it
					// is either a "responseCode:N" String or the caught Throwable, so receivers
					// must check its type.
					Message m = Message.obtain(handler, 2,response);
					handler.sendMessage(m);
				}
			}else{
				urlConnection.disconnect();
				AdLogger.getInstance().logDebug( HttpTask.class, "["+method+"]requestURL : "+requestURL+"\nresponseCode : "+responseCode);
				if(handler!=null){
					Message m = Message.obtain(handler, 1,"responseCode:"+responseCode);
					handler.sendMessage(m);
				}
			}
	        
        } catch (Exception e) {
        	AdLogger.getInstance().logError( HttpTask.class, "["+method+"]requestURL : "+requestURL+"\nasyncExecute exception : "+e.toString());
			if(handler!=null){
				handler.sendMessage(Message.obtain(handler, 1,e));
			}
        } catch (OutOfMemoryError e) {
        	AdLogger.getInstance().logError( HttpTask.class, "["+method+"]requestURL : "+requestURL+"\nasyncExecute OutOfMemoryError : "+e.toString());
			if(handler!=null){
				handler.sendMessage(Message.obtain(handler, 1,e));
			}
		}catch (InternalError e){
			AdLogger.getInstance().logError(HttpTask.class, "["+method+"]requestURL : "+requestURL+"\nasyncExecute InternalError : "+e.toString());
			if(handler!=null){
				handler.sendMessage(Message.obtain(handler, 1,e));
			}
		}
		// Reached after success, a non-200 status or any caught error: the task leaves
		// TaskQueue.running and the queue is told to run the next one.
		TaskQueue queue = TaskQueue.getInstance();
		// Removal from running holds the monitor of queue.pending, so TaskQueue code that locks
		// the same object sees both collections change together.
		synchronized (queue.pending) {
			queue.running.remove(this);
		}
		// Called after the lock is released, which keeps the monitor free while the next task is
		// being started.
		queue.runNext();
		
	}
	
	 /**
	  * GET puts the parameters in the URL; POST sends them as the request body.
	  */
	 public static enum HttpMethod{
	    	POST,
	    	GET,
	    };

}
