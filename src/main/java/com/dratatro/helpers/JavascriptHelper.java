package com.dratatro.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dratatro.helpers.repo.StateData;
import com.dratatro.values.Constants;

import org.json.JSONObject;

/**
 * The page's "Android" bridge. Its requests go to the server with the user's token when one is
 * stored, and each result goes back into the page through the function that the page names. The
 * first response, of any code, closes the loading dialog that MainActivity shows.
 */
public class JavascriptHelper implements DownloadedContentReceiver.ResponseCodeProcessor {
	private final String serverAddress;
	private final WebView webView;
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean loaded;

	public JavascriptHelper(String serverAddress, WebView webView) {
		this.serverAddress = serverAddress;
		this.webView = webView;
		this.context = webView.getContext();
	}

	/**
	 * path carries its query string, as HttpGetRequester needs; callback is the page's function
	 * that takes the response body.
	 */
	@JavascriptInterface
	public void get(String path, final String callback) {
		String url = serverAddress + path;
		String token = StateData.getUserToken(context);
		if (token != null) {
			url += "&" + Constants.auth_token + "=" + token;
		}
		new HttpGetRequester(context).doParallelGetRequest(url, handler, new DownloadedContentReceiver(context, this) {
			@Override
			protected void processContent(String content) {
				webView.loadUrl("javascript:" + callback + "(" + JSONObject.quote(content) + ")");
			}
		});
	}

	@JavascriptInterface
	public void storeJaliData(String jaliData) {
		StateData.storeJaliData(context, jaliData);
	}

	@JavascriptInterface
	public String getJaliData() {
		return StateData.getJaliData(context);
	}

	public void processResponseCode(String responseCode) {
		if (!loaded) {
			loaded = true;
			MyProgressDialog.dismissDialog();
		}
	}
}
