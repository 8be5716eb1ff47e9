/*
 * Lets a user set a new password with a reset token taken from the launching intent.
 * handlePasswordChange checks the two password fields locally and then posts the form through
 * HttpPostRequester. The reply arrives in an anonymous DownloadedContentReceiver, whose
 * processContent scans the returned HTML for an error block with getErrors and formatErrors. With
 * no error block, a dialog offers the way to the login screen; otherwise the errors are shown in a
 * dismissable dialog. onMenuItemSelected sends menu taps either to AuthenticatorActivity or to
 * MainActivity.
 */
package com.dratatro.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dratatro.MainActivity;
import com.dratatro.R;
import com.dratatro.helpers.DownloadedContentReceiver;
import com.dratatro.helpers.HttpPostRequester;
import com.dratatro.helpers.MyDialog;
import com.dratatro.helpers.MyProgressDialog;
import com.dratatro.values.Constants;

public class ResetPasswordActivity extends Activity {
	private EditText password;
	private EditText password2;
    private TextView mMessage;
    private String resetToken;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
		setContentView(R.layout.reset_password);
		
		password = (EditText) this.findViewById(R.id.reset_new_password);
		password2 = (EditText) this.findViewById(R.id.reset_new_password_again);
        mMessage = (TextView) this.findViewById(R.id.reset_pass_message);

		// The token stays null when the intent carries no such extra, and handlePasswordChange
		// then refuses to send anything.
		resetToken = getIntent().getStringExtra(Constants.reset_token);
		
		mMessage.setText(Constants.longEmptyString);
		
		// The root view takes focus at start so no field is focused, and the soft keyboard does
		// not open on its own.
		View view = findViewById(R.id.reset_pass);
		view.requestFocus();
		// Because the root is clickable, a tap outside the fields moves focus back to it, and the
		// listener below hides the keyboard.
		view.setClickable(true);				

		findViewById(R.id.matches_menu_option).setBackgroundColor(Color.parseColor("#353535"));

		findViewById(R.id.help_menu_option).setBackgroundColor(Color.parseColor("#353535"));
		findViewById(R.id.ranks_menu_option).setBackgroundColor(Color.parseColor("#353535"));
		// The login option gets the highlight colour, since this screen belongs to the login flow.
		findViewById(R.id.login_menu_option).setBackgroundColor(Color.parseColor("#63a1ce"));
		
		view.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);			
				}
			}
		});		
    }    

	/**
	 * A tag equal to the login string opens the login screen; any other tag goes to MainActivity
	 * as the MENU_SELECTION extra. REORDER_TO_FRONT brings an existing MainActivity instance
	 * forward instead of stacking a new one.
	 */
	public void onMenuItemSelected(View option) {
		if (getString(R.string.login).equals(option.getTag().toString())) {
			Intent intent = new Intent(this,AuthenticatorActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);	
		} else {
			Intent intent = new Intent(this,MainActivity.class);
			intent.setAction(Constants.MENU_SELECTION);
			intent.putExtra(Constants.MENU_SELECTION, option.getTag().toString());
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
	}

    /**
     * All three checks run, so the message gathers every failed rule; for example "abc" and "abd"
     * produce both the length and the mismatch texts. A failed password rule clears both fields.
     */
    public void handlePasswordChange(View view) {
    	
    	String pass1 = password.getText().toString();
    	String pass2 = password2.getText().toString();
    	boolean ok = true;
    	String message = "";
    	
    	if (pass1.length() < 6) {
    		message = message + getString(R.string.password_at_least_6_chars) + "\n\n";
    		password.setText("");
    		password2.setText("");
    		ok = false; 		
    	}
    	
    	if (!pass1.equals(pass2)) {
    		message = message + getString(R.string.passwords_not_same) + "\n\n";
    		password.setText("");
    		password2.setText("");
    		ok = false;    		
    	}    	

    	if (resetToken==null) {
    		ok = false;
    		message = message + getString(R.string.no_valid_reset_token) + "\n\n";
    	}    	
    	
    	if (ok) {
    		MyProgressDialog.showDialog(this,getString(R.string.updating_password));
    		
    		// The parameters are one comma-separated string of name=value pairs, which
    		// DownloadWebpageText splits on "," and "=" and then URL-encodes value by value.
    		// HttpPostRequester appends the app version code as one more pair.
    		String resetParameters = "_method=put,"
				+"user[reset_password_token="+resetToken+","
				+"user[password="+pass1+","
				+"user[password_confirmation="+pass2;
    		
    		HttpPostRequester postRequester = new HttpPostRequester(this);
    		postRequester.doParallelPostRequest(getString(R.string.server_address)+getString(R.string.reset_password_path), resetParameters,new Handler(),
	    		new DownloadedContentReceiver(this) {

	    			@Override
					protected void processContent(String content) {	
						// The progress dialog is dismissed first, so it closes whatever the
						// content says.
						MyProgressDialog.dismissDialog();
						String[] result = null;
						// processContent runs only for a "200" response. If the body is null, no
						// dialog appears.
						if(content!=null) result = content.split("\n"); 
						if (result!=null) {
							String errors = getErrors(result);
							// An empty result means the page held no error block, which counts as
							// success.
							if (errors.equals("")) {
								showMessageAndClose(getString(R.string.new_password),getString(R.string.reset_password_success));								
							} else {
								showMessage(getString(R.string.oops),errors);
							}
						}
	    			}	    			
	    		}
	       	);    		
    	} else {
    		showMessage(getString(R.string.oops),message);
    	}        
    }
    
    /**
     * Collects the text of the error block. On the line holding the opening div, it keeps the text
     * after the opener and switches to capture mode. It then appends whole lines until one
     * contains "</div>", keeps that line only up to the first "</div>", and stops capturing. Lines
     * are joined with no separator, so for example "<div id=\"error_explanation\"><ul>",
     * "<li>A</li>" and "</ul></div>" give "<ul><li>A</li></ul>".
     */
    private String getErrors(String[] result) {

    	String errors = "";
   		String errorDiv = "<div id=\"error_explanation\">";
    	boolean check = false;
    	for(String resultLine: result) {
    		if(check){   			
    			if (resultLine.contains("</div>")) {
    				errors = errors + resultLine.substring(0,resultLine.indexOf("</div>"));
    				check = false;
    			} else {
    				errors = errors + resultLine;
    			}
    		} else if (resultLine.contains(errorDiv)) {
    			int num = resultLine.indexOf(errorDiv);
    			errors = errors +  resultLine.substring(num+errorDiv.length());
    			check = true;
    		}
    	}
    	
    	return formatErrors(errors);
    }

    /**
     * Pulls out the text of each <li>…</li> in order, one per line, and drops everything outside
     * them. For example "<ul><li>A</li><li>B</li></ul>" becomes "A\nB\n", and input without "<li>"
     * gives "".
     */
    private String formatErrors(String errors) {
    	
    	String opener = "<li>";
    	String closer = "</li>";
    	String toParse = errors;
    	String result = "";
    	while (toParse.indexOf(opener)!=-1) {	    		
    		toParse = toParse.substring(toParse.indexOf(opener)+opener.length());	    		
	   		int indexOfCloser = toParse.indexOf(closer);
	   		result = result + toParse.substring(0,indexOfCloser)+"\n";
	   		toParse = toParse.substring(indexOfCloser+closer.length());
    	}    	
    	
    	return result;
    }
        
	private void showMessage(String title, String message) {
        MyDialog dialog = new MyDialog(this,title,message);
        dialog.addDismissButton(R.string.ok);
		dialog.show();    	
	}

	/**
	 * Unlike showMessage, the OK button both dismisses the dialog and opens the login screen
	 * without animation.
	 */
	private void showMessageAndClose(String title, String message) {
		final MyDialog dialog = new MyDialog(this,title,message);
        dialog.addButton(R.string.ok, new View.OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(ResetPasswordActivity.this,AuthenticatorActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				ResetPasswordActivity.this.startActivity(intent);						
			}
        });
		dialog.show();    	
	}
}
