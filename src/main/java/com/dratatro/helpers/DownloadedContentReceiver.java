/*
 * Receives a response map from DownloadWebpageText and treats only the code "200" as valid. The
 * async path calls processResponse, which passes a valid body to the overridable processContent
 * and then handles the code. The blocking path calls getContentIfValid, which handles the code and
 * returns the body or null. Any invalid code, including a missing one, makes an Activity context
 * open MainActivity with the CONNECTIONPROBLEM action.
 */
package com.dratatro.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dratatro.MainActivity;
import com.dratatro.values.Constants;

import java.util.Map;

public class DownloadedContentReceiver {
	private final Context context;
	private ResponseCodeProcessor processor;
	
	public DownloadedContentReceiver(Context context) {
		this.context = context;
	}
	
	public DownloadedContentReceiver(Context context, ResponseCodeProcessor processor) {
		this.context = context;
		this.processor = processor;		
	}
	
	public final String getContentIfValid(Map<String,String> response) {
		processResponseCode(response.get(Constants.responseCode));
		return isValid(response.get(Constants.responseCode)) ? response.get(Constants.responseBody) : null;
	}

	/**
	 * Content is handled before the code, so a subclass sees the body before any optional
	 * processor is notified.
	 */
	public final void processResponse(Map<String,String> response) {
		if (isValid(response.get(Constants.responseCode))) {	
			processContent(response.get(Constants.responseBody));
		}
		processResponseCode(response.get(Constants.responseCode));
	}

	protected void processContent(String content) {
		
	}
	
	/**
	 * The optional processor hears every code, "200" included, before the invalid-code redirect
	 * runs.
	 */
	protected void processResponseCode(String responseCode) {
		if(processor!=null) {
			processor.processResponseCode(responseCode);
		}
		
		if (!isValid(responseCode)) {
			if(context instanceof Activity) {
				Intent intent = new Intent(context,MainActivity.class);
				intent.setAction(Constants.CONNECTIONPROBLEM);
				intent.putExtra(Constants.CONNECTIONPROBLEM,responseCode);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				((Activity)context).startActivity(intent);
			}
		}
	}
	
	private boolean isValid(String responseCode) {
		return "200".equals(responseCode);
	}

	public interface ResponseCodeProcessor {
		public void processResponseCode(String responseCode);
	}
}
