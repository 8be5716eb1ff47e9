package com.dratatro.authentication;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dratatro.MainActivity;
import com.dratatro.R;
import com.dratatro.helpers.MyDialog;
import com.dratatro.helpers.MyProgressDialog;
import com.dratatro.helpers.repo.StateData;
import com.dratatro.values.Constants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen of the account authenticator. A successful login stores the server token, removes
 * every existing "com.dratatro" account and opens MainActivity on the matches screen.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {

	private String mAuthtokenType;

	private AccountManager mAccountManager;

	private Boolean mConfirmCredentials = false;
	
	private boolean autofinish;

	private final Handler mHandler = new Handler();

	private TextView mMessage;

	private EditText userEmailEdit;

	private EditText mPasswordEdit;
	private String userName;
	private String mPassword;

	private String email;
	
	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		
		// finish() only closes this screen while this is true; handleIntent clears it when the
		// screen is opened for a just-registered account, until the server answers its login.
		autofinish=true;
		
		mAccountManager = AccountManager.get(this);

		final Intent intent = getIntent();
		email = intent.getStringExtra(Constants.PARAM_USEREMAIL);

		mAuthtokenType = intent.getStringExtra(Constants.PARAM_AUTHTOKEN_TYPE);

		this.mConfirmCredentials = intent.getBooleanExtra(
				Constants.PARAM_CONFIRMCREDENTIALS, false);

		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		this.setContentView(R.layout.login_activity);
		this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				android.R.drawable.ic_dialog_alert);

		mMessage = (TextView) this.findViewById(R.id.message);
		mMessage.setText(getString(R.string.login_message) + " \""
				+ getString(R.string.no_account) + "\"");

		userEmailEdit = (EditText) this.findViewById(R.id.username_edit);
		mPasswordEdit = (EditText) this.findViewById(R.id.password_edit);
		userEmailEdit.setText(email);
		View v = findViewById(R.id.log_act);
		findViewById(R.id.matches_menu_option).setBackgroundColor(
				Color.parseColor("#353535"));
		findViewById(R.id.help_menu_option).setBackgroundColor(
				Color.parseColor("#353535"));
		findViewById(R.id.ranks_menu_option).setBackgroundColor(
				Color.parseColor("#353535"));
		findViewById(R.id.login_menu_option).setBackgroundColor(
				Color.parseColor("#63a1ce"));
		// Focus starts on the container rather than an edit field, and the listener hides the soft
		// keyboard whenever the container regains focus.
		v.requestFocus();
		v.setClickable(true);
		v.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		});

		// When the registration extras are present, this overwrites email and mPassword and
		// disables autofinish.
		handleIntent(getIntent());
	}

	/**
	 * Handles click events on the menu items
	 * 
	 * @param v
	 *            the view that is clicked
	 */
	public void onMenuItemSelected(View v) {
		// The view's tag selects the target, so every menu view needs a tag; REORDER_TO_FRONT
		// brings a running MainActivity forward rather than stacking a new one.
		if (getString(R.string.login).equals(v.getTag().toString())) {
			Intent intent = new Intent(AuthenticatorActivity.this,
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

	public void handleForgotWW(View v) {
		Intent intent = new Intent(this, ForgotWWActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	public void handleNoAccount(View v) {
		// Open the registration screen
		Intent intent = new Intent(this, NewAccountActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	/**
	 * Handles onClick event on the Login button. Login screen performs sanity
	 * checks on form contents, and returns appropriate error messages. Login
	 * screen does NOT validate the password. If valid form contents are
	 * submitted, this will call back to the server to check the password.
	 * 
	 * @param v
	 *            the login button view
	 */
	public void handleLogin(View v) {
		// Both inputs are trimmed, so a field holding only spaces counts as empty and shows a hint
		// instead of contacting the server.
		email = userEmailEdit.getText().toString().trim();
		mPassword = mPasswordEdit.getText().toString().trim();
		if (TextUtils.isEmpty(email) || TextUtils.isEmpty(mPassword)) {
			mMessage.setText(getMessage());
		} else {
			login();
		}
	}

	/**
	 * Attempts to authenticate the user credentials on the server. Shows a
	 * progress dialog and attempts authentication (via HTTP) in a separate
	 * background thread.
	 */
	private void login() {
		MyProgressDialog.showDialog(this,
				getString(R.string.ui_activity_authenticating));
		// Start authenticating...
		AsyncTask<String, Object, String> task = new AsyncTask<String, Object, String>() {

			@Override
			protected String doInBackground(String... arg0) {
				// Result contract: the response body on HTTP 200, the status digits otherwise (for
				// example "401"), and "" if an exception was thrown.
				String result = "";

				URL url;
				HttpURLConnection urlConnection = null;
				try {
					url = new URL(getString(R.string.server_address)
							+ getString(R.string.auth_path));
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setDoOutput(true);
					// Length 0 selects the default chunk size, so the body is streamed without
					// first computing a Content-Length.
					urlConnection.setChunkedStreamingMode(0);

					String dataString = "email=" + URLEncoder.encode(email, "UTF-8") + "&password="
							+ URLEncoder.encode(mPassword, "UTF-8");

					OutputStream out = urlConnection.getOutputStream();

					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(out, "UTF-8"));
					writer.write(dataString);
					writer.flush();
					writer.close();
					out.close();

					if (urlConnection.getResponseCode() == 200) {
						BufferedReader br = new BufferedReader(
								new InputStreamReader(
										urlConnection.getInputStream()));
						String line;
						while ((line = br.readLine()) != null) {
							result += line;
						}
					} else {
						result += urlConnection.getResponseCode();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}

				}

				return result;
			}

			@Override
			protected void onPostExecute(final String result) {
				super.onPostExecute(result);
				// onPostExecute runs on the main thread, which the dialogs and startActivity below
				// need.
				onAuthenticationResult(result);
			}

		};
		task.execute();
	}

	/**
	 * Logs in right away when the intent carries the credentials of a newly
	 * created account.
	 * 
	 * @param data
	 *            the intent this activity was started with
	 */
	private void handleIntent(Intent data) {
		// All three extras must be present; NewAccountActivity sends them after a successful
		// registration. Login waits until the user confirms the dialog.
		if (data != null && data.hasExtra(Constants.PARAM_USEREMAIL)
				&& data.hasExtra(Constants.PARAM_PASSWORD)
				&& data.hasExtra(Constants.USER_NAME)) {
			email = data.getStringExtra(Constants.PARAM_USEREMAIL);
			mPassword = data.getStringExtra(Constants.PARAM_PASSWORD);
			userName = data.getStringExtra(Constants.USER_NAME);
			autofinish=false;
			final MyDialog dialog = new MyDialog(AuthenticatorActivity.this,
					R.string.new_account, R.string.new_account_logging_in_now);
			dialog.addButton(R.string.ok,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							login();
						}
					});
			dialog.show();
		}

	}

	/**
	 * Handles the server's answer to the login request: a numeric result is an
	 * error code, otherwise the token is stored and the main screen is opened.
	 * 
	 * @param result
	 *            the response body or the HTTP status code
	 */
	private void onAuthenticationResult(String result) {
		MyProgressDialog.dismissDialog();
		autofinish = true;

		if (result == null) {
			handleErrorCode("400");
		} else if (result.matches("\\d*")) {
			handleErrorCode(result);
		} else {
			String authToken = null;
			try {
				JSONObject responseJSON = new JSONObject(result);
				// A missing or non-JSON token is only logged; the account removal and navigation
				// below still run.
				authToken = responseJSON.getString(Constants.PARAM_AUTHTOKEN);
				StateData.storeCurrentUserToken(this, authToken);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			

			// delete previous accounts associated to dratatro
			AccountManager am = AccountManager.get(this);
			Account[] accounts = am
					.getAccountsByType(Constants.ACCOUNT_TYPE);

			for (Account account : accounts) {
				// The Activity overload of removeAccount exists from API 22 (LOLLIPOP_MR1); older
				// devices need the callback-only form.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
					AccountManager.get(this).removeAccount(account, null, null);
				} else {
					AccountManager.get(this).removeAccount(account, this, null,
							null);
				}
			}

			try {
				JSONObject responseJSON = new JSONObject(result);
				// The token is stripped so that only the remaining fields travel in the
				// "authentication_result" extra; the token itself is kept through StateData.
				responseJSON.remove(Constants.PARAM_AUTHTOKEN);

				Intent intent = new Intent(this, MainActivity.class);

				intent.setAction(Constants.MENU_SELECTION);
				intent.putExtra(Constants.MENU_SELECTION, getString(R.string.matches));
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra(Constants.AUTHENTICATION_RESULT,
						responseJSON.toString());
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	private void handleErrorCode(String code) {
		final MyDialog dialog;
		// "" comes from a request that threw and gets the same message as a 400.
		if (code.equals("400") || code.equals("")) {
			dialog = new MyDialog(AuthenticatorActivity.this, R.string.oops,
					R.string.code400);
		} else if (code.equals("401")) {
			// delete previous accounts associated to dratatro
			AccountManager am = AccountManager.get(this);
			// A 401 also drops the stored "com.dratatro" accounts, as a successful login does.
			Account[] accounts = am
					.getAccountsByType(Constants.ACCOUNT_TYPE);

			for (Account account : accounts) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
					AccountManager.get(this).removeAccount(account, null, null);
				} else {
					AccountManager.get(this).removeAccount(account, this, null,
							null);
				}
			}

			dialog = new MyDialog(AuthenticatorActivity.this, R.string.oops,
					R.string.code401);
		} else if (code.equals("500")) {
			dialog = new MyDialog(AuthenticatorActivity.this, R.string.oops,
					R.string.code500);
		} else {
			dialog = new MyDialog(AuthenticatorActivity.this, R.string.oops,
					R.string.code_general_nw_error);
		}
		dialog.addDismissButton(R.string.ok);
		dialog.show();
	}

	/**
	 * If the user leaves out their email address or password, we will
	 * insert the Text provided by getText().
	 * 
	 * @return the CharSequence of text to insert as an error message to the
	 *         user.
	 */
	private CharSequence getMessage() {
		getString(R.string.app_name);
		if (TextUtils.isEmpty(email)) {
			// If no email was given.
			return getText(R.string.login_activity_newaccount_text);
		}
		if (TextUtils.isEmpty(mPassword)) {
			// If email but no password was given.
			return (getText(R.string.login_activity_loginfail_text_pwmissing));
		}
		return Constants.longEmptyString;
	}
	
    @Override
    public void finish() {
    	// While autofinish is false, finish() is ignored and the screen stays open.
    	if(autofinish){
    		MyProgressDialog.dismissDialog();
    		super.finish();
    	}
    }

}
