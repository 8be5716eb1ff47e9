/*
 * Starts an asynchronous GET through DownloadWebpageText with the app's version code added to the
 * URL. The request starts only when an active network is connected; otherwise nothing runs and the
 * receiver is not called.
 */
package com.dratatro.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.dratatro.R;

public class HttpGetRequester {
	private final Context context;
	private final ConnectivityManager connMgr;

	public HttpGetRequester(Context context) {
		this.context = context;
		connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
    
	public void doParallelGetRequest(String httpAdd, Handler handler, DownloadedContentReceiver contentProcessor) {
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// The version code is appended with "&", so httpAdd is expected to carry a query
			// string already. A failed package lookup sends the URL without it.
			httpAdd += "&android_app_versionCode="+pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

        if (networkInfo != null && networkInfo.isConnected()) {  
            // The user-validation address lets DownloadWebpageText classify failures as 401, 500
            // or 400.
            new DownloadWebpageText(handler,contentProcessor,context.getString(R.string.server_address)+context.getString(R.string.is_user_valid_path))
            	.execute(httpAdd, "GET", null);  
        }
	}
	
}
