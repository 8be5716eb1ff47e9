/*
 * Registration screen that checks the form on the device and then creates the account on the
 * server. All failed checks are gathered into one dialog message. When the form passes, a dialog
 * asks the user to confirm the email, and only Yes posts the fields. The server's reply is read as
 * HTML, and the items of its error list become the message. An empty error list opens
 * AuthenticatorActivity with the new credentials, so it logs in at once.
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

public class NewAccountActivity extends Activity {

	private EditText emailEdit;
	private EditText usernameEdit;
	private TextView mMessage;
	private EditText password;
	private EditText password2;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.new_account);
		emailEdit = (EditText) this.findViewById(R.id.new_account_email);
		usernameEdit = (EditText) this.findViewById(R.id.new_account_username);
		password = (EditText) this.findViewById(R.id.new_account_password);
		password2 = (EditText) this
				.findViewById(R.id.new_account_password_again);
		mMessage = (TextView) this.findViewById(R.id.new_account_message);
		mMessage.setText(Constants.longEmptyString);
		// The container takes focus and hides the soft keyboard when it regains focus, as on the
		// other login screens.
		View v = findViewById(R.id.new_acc);
		v.requestFocus();
		v.setClickable(true);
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
		// Every menu view must carry a tag. Non-login tags go to MainActivity, which is reordered
		// to the front rather than started again.
		if (getString(R.string.login).equals(v.getTag().toString())) {
			Intent intent = new Intent(NewAccountActivity.this,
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

	public void handleRegister(View sender) {
		// None of the inputs are trimmed, so spaces count toward the length limits and make
		// passwords differ.
		final String username = usernameEdit.getText().toString();
		final String email = emailEdit.getText().toString();
		final String pass1 = password.getText().toString();
		final String pass2 = password2.getText().toString();

		// check input
		String failMessage = "";
		boolean check = true;
		// Accepted usernames are 2 to 10 characters long; at most one of these two checks can
		// fail.
		if (username.length() < 2) {
			failMessage += getString(R.string.username_at_least_2_chars)
					+ "\n\n";
			usernameEdit.setText("");
			check = false;
		}
		if (username.length() > 10) {
			failMessage += getString(R.string.username_at_most_10_chars)
					+ "\n\n";
			usernameEdit.setText("");
			check = false;
		}
		if (email.equals("")) {
			failMessage += getString(R.string.email_not_blanc) + "\n\n";
			check = false;
		}
		if (pass1.length() < 6) {
			failMessage += getString(R.string.password_at_least_6_chars)
					+ "\n\n";
			password.setText("");
			password2.setText("");
			check = false;
		}
		if (!pass1.equals(pass2)) {
			failMessage += getString(R.string.passwords_not_same) + "\n\n";
			password.setText("");
			password2.setText("");
			check = false;
		}
		// Yes sends the request and No only closes the dialog, leaving the form as typed.
		if (check) {
			final MyDialog dialog = new MyDialog(NewAccountActivity.this,
					getString(R.string.email_check_title),
					getString(R.string.email_check_message1) + " " + email + " "
							+ getString(R.string.email_check_message2));
			dialog.addButton(R.string.yes,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// The values were captured as final locals when Register was pressed,
							// so edits made while the dialog is open are not sent.
							String params = "user[user_name=" + username
									+ ",user[email=" + email + ",user[password="
									+ pass1 + ",user[password_confirmation="
									+ pass2;
							final HttpPostRequester requester = new HttpPostRequester(
									NewAccountActivity.this);
							MyProgressDialog.showDialog(NewAccountActivity.this, R.string.creating_account);
							requester
									.doParallelPostRequest(
											getString(R.string.server_address)
													+ getString(R.string.new_account_path),
											params, new Handler(),
											new DownloadedContentReceiver(
													NewAccountActivity.this) {

												@Override
												public void processContent(
														String content) {
													MyProgressDialog.dismissDialog();
													// A null reply only dismisses the progress dialog
													// and shows nothing else.
													String[] result = null;
													if (content != null) {
														result = content
																.split("\n");
													}
													if (result != null) {
														String errorMessage = getErrors(result);
														// An empty result counts as success, including a
														// reply with no error div or a div with no list
														// items.
														if (errorMessage.equals("")) {
															// AuthenticatorActivity.handleIntent starts its
															// automatic login only when all three extras are
															// present.
															Intent intent = new Intent(
																	NewAccountActivity.this,
																	AuthenticatorActivity.class);
															intent.putExtra(
																	Constants.PARAM_USEREMAIL,
																	email);

															intent.putExtra(
																	Constants.PARAM_PASSWORD,
																	pass1);
															intent.putExtra(
																	Constants.USER_NAME,
																	username);
															intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
															startActivity(intent);
														} else {
															showMessage(
																	getString(R.string.oops),
																	errorMessage);
														}
													}
												}
											});

						}
					});
			dialog.addDismissButton(R.string.no);
			dialog.show();
		} else {
			showMessage(getString(R.string.oops), failMessage);
		}
	}

	/**
	 * Every line after the opening error div is concatenated without separators until a line
	 * containing the closing tag, which contributes only its text before that tag. For example,
	 * the lines <div id="error_explanation"><ul>, <li>Email taken</li> and </ul></div> give
	 * <ul><li>Email taken</li></ul>.
	 */
	private String getErrors(String[] error) {
		String errorMessage = "";
		String errorDiv = "<div id=\"error_explanation\">";
		String errorDivClose = "</div>";
		boolean inDiv = false;
		for (String line : error) {

			if (inDiv) {

				if (line.contains(errorDivClose)) {
					errorMessage += line.substring(0,
							line.indexOf(errorDivClose));
					inDiv = false;
				} else {
					errorMessage += line;
				}
			} else if (line.contains(errorDiv)) {

				int index = line.indexOf(errorDiv);
				errorMessage += line.substring(index + errorDiv.length());
				inDiv = true;
			}
		}

		return formatErrors(errorMessage);
	}

	/**
	 * Only the text between each <li> and the next </li> is kept, one line per item, and
	 * everything else is dropped; <ul><li>Email taken</li></ul> becomes "Email taken\n".
	 */
	private String formatErrors(String errorMessage) {
		String liOpenTag = "<li>";
		String liCloseTag = "</li>";
		String msg = "";
		String sub = errorMessage;
		while (sub.indexOf(liOpenTag) != -1) {
			int index = sub.indexOf(liOpenTag);
			sub = sub.substring(index + liOpenTag.length());
			index = sub.indexOf(liCloseTag);
			msg += sub.substring(0,index) + "\n";
			sub = sub.substring(index + liCloseTag.length());
		}

		return msg;
	}

	/**
	 * The dialog has only a dismiss button, so the user stays on the form to correct it.
	 */
	private void showMessage(String title, String message) {
		final MyDialog dialog = new MyDialog(this, title, message);
		dialog.addDismissButton(R.string.ok);

		dialog.show();
	}

}
