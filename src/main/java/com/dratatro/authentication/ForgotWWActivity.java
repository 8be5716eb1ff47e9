/*
 * Lets a user ask the server for password-reset instructions by email. The typed address is posted
 * to the server's forgot path through HttpPostRequester. A non-null reply shows a confirmation
 * dialog whose OK button opens MainActivity. The menu bar at the top routes taps to the login
 * screen or to a section of MainActivity, and this screen colours the login option differently
 * from the other three.
 */
package com.dratatro.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnFocusChangeListener;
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

public class ForgotWWActivity extends Activity {

	private EditText emailEdit;
	private TextView mMessage;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.forgot_ww);
		emailEdit = (EditText) findViewById(R.id.forgot_ww_email);
		mMessage = (TextView) findViewById(R.id.forgot_ww_message);
		mMessage.setText(Constants.longEmptyString);
		// The container view takes focus instead of the email field, and its listener hides the
		// soft keyboard each time the container gains focus after the listener is set.
		View v = findViewById(R.id.forg_ww);
		v.requestFocus();
		v.setClickable(true);
		// The three other options share one grey and the login option gets its own colour,
		// matching the login and registration screens.
		findViewById(R.id.matches_menu_option).setBackgroundColor(
				Color.parseColor("#353535"));
		findViewById(R.id.help_menu_option).setBackgroundColor(
				Color.parseColor("#353535"));
		findViewById(R.id.ranks_menu_option).setBackgroundColor(
				Color.parseColor("#353535"));
		findViewById(R.id.login_menu_option).setBackgroundColor(
				Color.parseColor("#63a1ce"));
		v.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		});
	}

	/**
	 * Handles click events on the menu items
	 * 
	 * @param v
	 *            the view that is clicked
	 */
	public void onMenuItemSelected(View v) {
		// The tag decides the target, so every menu view needs a tag or getTag().toString()
		// throws. Any tag other than login reaches MainActivity as the MENU_SELECTION extra, and
		// REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one.
		if (getString(R.string.login).equals(v.getTag().toString())) {
			Intent intent = new Intent(ForgotWWActivity.this,
					AuthenticatorActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setAction(Constants.MENU_SELECTION);
			intent.putExtra(Constants.MENU_SELECTION, v.getTag().toString());
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
	}

	public void sentInstructions(View sender) {

		// The field is not trimmed, so only an exactly empty string is rejected and
		// whitespace-only input is sent.
		final String email = emailEdit.getText().toString();
		if (email.equals("")) {
			mMessage.setText(getString(R.string.email_not_blanc)
					+ Constants.longEmptyString);
			return;
		} else {
			String params = "user[email=" + email;
			final HttpPostRequester requester = new HttpPostRequester(this);
			// processContent dismisses this progress dialog on every reply, a null one included.
			MyProgressDialog.showDialog(this, R.string.send_request);
			requester.doParallelPostRequest(getString(R.string.server_address)
					+ getString(R.string.forgot_ww_path), params,
					new Handler(), new DownloadedContentReceiver(this) {

						@Override
						public void processContent(String content) {
							MyProgressDialog.dismissDialog();

							// On null content the user stays on this screen with no dialog and an
							// unchanged message line.
							if (content != null) {
								showMessage(getString(R.string.mail_sent),
										getString(R.string.instructions_r_sent));
							}
						}
					});
		}

	}

	public void handleNoAccount(View v) {
		// Open the registration screen
		Intent intent = new Intent(this, NewAccountActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	/**
	 * Shows a message in a Dialog using the title and message String
	 * 
	 * @param title
	 * @param message
	 */
	private void showMessage(String title, String message) {
		// The OK button dismisses the dialog and then opens MainActivity, but nothing here
		// finishes this activity, so it stays in the back stack.
		final MyDialog dialog = new MyDialog(ForgotWWActivity.this, title,
				message);
		dialog.addButton(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(ForgotWWActivity.this,
						MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		});
		dialog.show();
	}

}
