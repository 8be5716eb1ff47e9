/*
 * Sends form POSTs through DownloadWebpageText, either blocking the caller until the body is
 * returned or in parallel with a callback. Both paths append ",android_app_versionCode=N" to the
 * comma-separated parameter string and pass the user-validation address for failure
 * classification. Neither path starts a request unless an active network is connected.
 */
package com.dratatro.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;

import com.dratatro.R;

import java.util.Map;
import java.util.concurrent.ExecutionException;

public class HttpPostRequester {
	private final Context context;
	private final ConnectivityManager connMgr;

	public HttpPostRequester(Context context) {
		this.context = context;
		connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public String doBlockingPostRequest(String httpAddress, String params) {
		// A null receiver means the default DownloadedContentReceiver is used, which opens
		// MainActivity's connection-problem screen on a non-200 code when the context is an
		// Activity.
		return doBlockingPostRequest(httpAddress, params, null);
	}
	
	public String doBlockingPostRequest(String httpAddress, String prmsIn, DownloadedContentReceiver receiverIn) {
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        
        String params = prmsIn;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			params += ",android_app_versionCode="+pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		String response = null;
		
		DownloadedContentReceiver receiver = receiverIn==null ? new DownloadedContentReceiver(context) : receiverIn;
		
        if (networkInfo != null && networkInfo.isConnected()) {
            // Null handler and receiver stop onPostExecute from posting. task.get() blocks the
            // calling thread until the background request completes.
            AsyncTask<String, Object, Map<String,String>> task = new DownloadWebpageText(null,null,context.getString(R.string.server_address)+context.getString(R.string.is_user_valid_path))
            	.execute(httpAddress, "POST", params);  
    		    
    		try {
    	        // Interruption or an execution failure leaves the response null.
    	        response = receiver.getContentIfValid(task.get());
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		} catch (ExecutionException e) {
    			e.printStackTrace();
    		}  
        }
		
		// The result is null when there is no network, on any non-200 code, or when waiting fails.
		return response;
	}	
	
	public void doParallelPostRequest(String httpAddress, String prmsIn, Handler handler, DownloadedContentReceiver contentProcessor) {
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        String params = prmsIn;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			params += ",android_app_versionCode="+pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
        if (networkInfo != null && networkInfo.isConnected()) {  
            // With no connected network no task starts, so the contentProcessor is not called at
            // all.
            new DownloadWebpageText(handler,contentProcessor,context.getString(R.string.server_address)+context.getString(R.string.is_user_valid_path))
            	.execute(httpAddress, "POST", params);          
        }        
	}
}
