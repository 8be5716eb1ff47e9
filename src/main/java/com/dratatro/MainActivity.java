/*
 * The main screen holds two WebViews: one shows the bundled index page for matches, ranks and
 * account, and one shows a hints page. A custom menu switches between them, and every selection,
 * whatever its source, goes through processMenuSelection. A static navigation history and index
 * outlive the activity instance. They drive the back and forward keys and restore the selected tab
 * in onStart. handleIntent parses incoming intents for deep links (account confirmation, password
 * reset, search terms), connection error codes and menu selections from other screens. Java
 * reaches the page by loading javascript: URLs, and the page answers through console messages and
 * the "Android" interface object.
 */
package com.dratatro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dratatro.authentication.AuthenticatorActivity;
import com.dratatro.authentication.ResetPasswordActivity;
import com.dratatro.helpers.DownloadedContentReceiver;
import com.dratatro.helpers.HttpGetRequester;
import com.dratatro.helpers.JavascriptHelper;
import com.dratatro.helpers.MyDialog;
import com.dratatro.helpers.MyProgressDialog;
import com.dratatro.helpers.repo.StateData;
import com.dratatro.values.Constants;

import java.util.ArrayList;
import java.util.List;

public class MainActivity
    extends FragmentActivity
{
    /**
     * Built once in onStart; handleIntent can run from onCreate before that, so the menu code
     * checks it for null.
     */
    private WebView matchRanksWebview;
    private WebView hintsWebView;

    /**
     * Registered in onCreate and unregistered in onDestroy, so push messages reach the page for
     * the whole life of the activity, even while it is stopped.
     */
    private PushMessageBroadcastReceiver pushMessageReceiver;
    private static final String GSF_PACKAGE = "com.google.android.gsf";
    /**
     * Compared in the matches branch against tapSequence, to which ranks taps append "1", help
     * taps "2" and login taps "3"; for example ranks, ranks, help, help, help, ranks, ranks and
     * then matches builds this value and opens the log dialog.
     */
    private static final String codedSequence = "1122211";
    /**
     * Static like navigationHistory, so the current position survives recreation of the activity
     * within the same process; it indexes the entry currently shown.
     */
    private static int navigationIndex;
    private static List<String> navigationHistory = new ArrayList<>();
    /**
     * Console output of the page kept for the debug dialog; once longer than 512 characters it is
     * emptied before the next append, so it stays bounded.
     */
    private static StringBuilder jsLog = new StringBuilder();
    private static String tapSequence = new String();

    /**
     * Set true in onStart and cleared at the end of onResume; while set, ranks and account
     * selections skip their JavaScript calls because the page may still be loading.
     */
    private boolean freshStart;
    /**
     * Term taken from a deep link in handleIntent and sent to the page on each onPageFinished
     * while it is non-null.
     */
    private String searchTerm;

    /**
     * Registered in onResume and unregistered in onPause, so the no-Google-account message only
     * appears while the activity is in the foreground.
     */
    private final RegistrationErrorBroadcastReceiver regErrorReceiver
        = new RegistrationErrorBroadcastReceiver();
    private final Handler handler = new Handler();

    /**
     * Keeps only the entries up to the current index, dropping any forward entries left by going
     * back, then appends the page at the new index. Example: history [matches, ranks, help] at
     * index 0 after two back presses, adding help gives index 1 and [matches, help].
     */
    private static void addToNavigationHistory( String page ) {
        navigationIndex++;
        navigationHistory = navigationHistory.subList( 0, navigationIndex );
        navigationHistory.add( page );
    }

    @Override public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        MyProgressDialog.showDialog( this, getString( R.string.loading ) );

        pushMessageReceiver = new PushMessageBroadcastReceiver();
        // The list is static, so it is seeded with matches only on the first creation in the
        // process; entry 0 is then the start tab.
        if( navigationHistory.isEmpty() ) {
            navigationHistory.add( getString( R.string.matches ) );
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(getString( R.string.push_message ) );
        registerReceiver( pushMessageReceiver, filter );

        // Force loading of the AsyncTask class
        try {
            Class.forName("android.os.AsyncTask");
        }
        catch( ClassNotFoundException ex ) {
            ex.printStackTrace();
        }

        setContentView( R.layout.activity_main );

        PackageManager packageManager = getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the Google Services Framework
            // package is absent, and that exception is how a missing package is detected here.
            packageManager.getPackageInfo( GSF_PACKAGE, 0 );
        }
        catch( PackageManager.NameNotFoundException e ) {
            showNoGCMMessage(
                this,
                getString( R.string.no_gsf_package_1 )
                + " " + GSF_PACKAGE + " "
                + getString( R.string.no_gsf_package_2 )
            );
        }

        // A stored device token means registration already happened, so RegistrationIntentService
        // is started only when none is kept.
        final String deviceToken = StateData.getDeviceToken( this );
        // check if the device has already been
        // registered on a GCM server or not
        if (deviceToken == null) {
            Intent intent = new Intent( this, RegistrationIntentService.class);
            startService(intent);
        }

        // The launch intent is handled here; intents sent to the running activity arrive through
        // onNewIntent instead.
        handleIntent( getIntent() );
    }

    /**
     * Back steps one entry back and replays it, or falls to the default handling at entry 0.
     * Forward replays the next entry only when one exists. A replay never adds an entry, because
     * processMenuSelection adds only when the title differs from the entry at the current index,
     * and the index already points at it.
     */
    @Override public boolean onKeyUp( int keyCode, KeyEvent event ) {
        boolean handled;
        if( keyCode == KeyEvent.KEYCODE_BACK && navigationIndex > 0 ) {
            navigationIndex--;
            String option = navigationHistory.get( navigationIndex );
            handled = processMenuSelection( option );
        }
        else if(
            keyCode == KeyEvent.KEYCODE_FORWARD
            && navigationIndex < navigationHistory.size() - 1
        ) {
            navigationIndex++;
            String option = navigationHistory.get( navigationIndex );
            processMenuSelection( option );
            handled = true;
        }
        else {
            handled = super.onKeyUp( keyCode, event );
        }
        return handled;
    }

    @Override public void onStart() {
        super.onStart();
        // Set before the replay at the end of this method, so a restored ranks or account tab
        // leaves its page call to onPageFinished.
        freshStart = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction( Constants.USER_STATUS_UPDATE );

        // Built once per activity instance; on a later restart the existing view and loaded page
        // are kept.
        if( matchRanksWebview == null ){
            matchRanksWebview
                = ( WebView )findViewById( R.id.match_ranks_webview );

            // Exposes the helper to the page's scripts as the global Android, built with the
            // server address and this view.
            matchRanksWebview.addJavascriptInterface(
                new JavascriptHelper(
                    getString( R.string.server_address ),
                    matchRanksWebview
                ),
                "Android"
            );

            final WebSettings webSettings = matchRanksWebview.getSettings();
            webSettings.setJavaScriptEnabled( true );
            webSettings.setDomStorageEnabled( true );
            matchRanksWebview.loadUrl(
                "file:///android_asset/app/assets/index.html"
            );
            matchRanksWebview.setWebChromeClient( new WebChromeClient () {
                @Override public boolean onConsoleMessage( ConsoleMessage cm ) {
                    // The page signals a sign-out by logging this exact message. The stored user
                    // token is dropped, and the custom menu goes back to a login option with
                    // matches highlighted.
                    if( cm.message().equals( "please_process_signout" ) ){
                        StateData.clearUserToken( matchRanksWebview.getContext() );
                        TextView oldMenuItem
                            = ( TextView ) findViewById( R.id.login_menu_option );
                        oldMenuItem.setText( getString( R.string.login ) );
                        oldMenuItem.setTag( getString( R.string.login ) );
                        findViewById( R.id.matches_menu_option )
                            .setBackgroundColor( Color.parseColor( "#63a1ce" ) );
                        findViewById( R.id.help_menu_option )
                            .setBackgroundColor( Color.parseColor( "#353535" ) );
                        findViewById( R.id.ranks_menu_option )
                            .setBackgroundColor( Color.parseColor( "#353535" ) );
                        findViewById( R.id.login_menu_option )
                            .setBackgroundColor( Color.parseColor( "#353535" ) );
                    }
                    else {
                        // Every other message is kept with its source line and level for the debug
                        // dialog.
                        if( jsLog.length() > 512 ) {
                            jsLog = new StringBuilder();
                        }
                        jsLog.append(
                            "[" + cm.lineNumber() + " => " + cm.message()
                            + " (" + cm.messageLevel().name() + ")]"
                            + " \n"
                        );
                    }
                    return super.onConsoleMessage( cm );
                }

            });

            matchRanksWebview.setWebViewClient( new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(
                    WebView view, String url
                ) {
                    // Only the app's own pages get the view with the bridge
                    if( url.startsWith( "file:///android_asset/" ) ) {
                        view.loadUrl( url );
                    }
                    else {
                        // Any other link opens in an external app through ACTION_VIEW; returning
                        // true stops the WebView from loading it itself in both cases.
                        startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( url ) ) );
                    }
                    return true;
                }

                @Override public void onPageFinished( WebView view, String url )
                {
                    super.onPageFinished( view, url );
                    // A restored ranks tab needs this explicit call once the page is ready,
                    // because the ranks branch skips it while freshStart is set.
                    if( navigationHistory.get( navigationIndex )
                        .equals( getString( R.string.ranks ) )
                    ) {
                        view.loadUrl( "javascript:Base.showRanks()" );
                    }
                    // Usage state is reloaded on every finished page load, which is why onResume
                    // skips it on a fresh start.
                    view.loadUrl( "javascript:Usage.initUsages()" );
                    if( searchTerm != null ) {
                        // Escape the term so it stays inside the JS string literal
                        String escapedTerm = searchTerm
                            .replace( "\\", "\\\\" )
                            .replace( "'", "\\'" );
                        view.loadUrl(
                            "javascript:"
                            + "commitTermSuggestion('"
                            + escapedTerm
                            + "')"
                        );
                    }
                }
            });
        }

        // The hints view gets JavaScript but no bridge object.
        if( hintsWebView == null ){
            hintsWebView = ( WebView )findViewById( R.id.hints_webview );

            final WebSettings webSettings = hintsWebView.getSettings();
            webSettings.setJavaScriptEnabled( true );
            hintsWebView.loadUrl( "file:///android_asset/app/assets/hints.html" );
            hintsWebView.setWebViewClient( new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(
                    WebView view, String url
                ) {
                    // Every link, wherever it points, loads inside the hints view.
                    view.loadUrl(url);
                    return true;
                }
            });
        }

        // Entry 0 is the start tab the page shows by itself, so only a later position needs
        // replaying to restore the tab after a restart or recreation.
        if( navigationIndex > 0 ) {
            String item = navigationHistory.get( navigationIndex );
            processMenuSelection( item );
        }
    }

    @Override public void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver( pushMessageReceiver );
        super.onDestroy();
    }

    @Override protected void onResume() {
        super.onResume();
        // Usage state is stored in onPause while matches or ranks is showing and reloaded here.
        // freshStart skips the reload when onStart ran first, since the page load in
        // onPageFinished already calls initUsages.
        String curTap = navigationHistory.get( navigationIndex );
        if(
            !freshStart
            && ( getString( R.string.matches ).equals( curTap )
            ||   getString( R.string.ranks ).equals( curTap ) )
        ){
            matchRanksWebview.loadUrl( "javascript:Usage.initUsages()" );
        }
        freshStart = false;
        IntentFilter filter = new IntentFilter();
        filter.addAction(getString( R.string.no_google_account ));
        registerReceiver( regErrorReceiver, filter );
    }

    @Override protected void onPause() {
        // Pairs with the registration in onResume.
        unregisterReceiver( regErrorReceiver );
        String curTap = navigationHistory.get( navigationIndex );
        // Usage state is saved only when the current tab is one that shows the page view.
        if(
            getString( R.string.matches ).equals( curTap )
                || getString( R.string.ranks ).equals( curTap )
        ){
            matchRanksWebview.loadUrl( "javascript:Usage.storeUsages()" );
        }
        super.onPause();
    }


    /**
     * Options menu items pass their title and custom menu views pass their tag; both must equal
     * the string resources compared in processMenuSelection.
     */
    @Override public boolean onOptionsItemSelected( MenuItem item ) {
        return processMenuSelection(  item.getTitle().toString() );
    }

    public void onMenuItemSelected( View option ) {
        processMenuSelection( option.getTag().toString() );
    }

    /**
     * Matches the title against string resources and updates highlighting, the visible view, page
     * calls, the tap sequence and the history. An unknown title changes nothing and returns false,
     * which onKeyUp passes on for back.
     */
    private boolean processMenuSelection( String itemTitle ) {
        boolean handled = false;
        if( itemTitle.equals( getString( R.string.matches ) ) ) {
            // Last tap was on help menu option
            if(
                matchRanksWebview != null
                && tapSequence.length() > 0
                && tapSequence.lastIndexOf( "2") == tapSequence.length() - 1
            ) {
                // Leaving help means the page reloads usage state stored when help was entered.
                matchRanksWebview.loadUrl( "javascript:Usage.initUsages()" );
            }
            // When the taps match the coded sequence, tapSequence is kept, so another matches tap
            // shows the log again. Otherwise it restarts empty, so every sequence counts from the
            // last matches tap. The dialog body is the log followed by its length.
            if( tapSequence.equals( codedSequence ) ){
                final MyDialog dialog = new MyDialog(
                    this, "Yoh swa, je zit te debuggen.", jsLog.toString() + jsLog.length()
                );
                dialog.addButton(
                    R.string.ok, new View.OnClickListener() {
                        public void onClick( View v ) {
                            dialog.dismiss();
                        }
                });
                dialog.show();
            }
            else {
                tapSequence = new String();
            }
            // The selected option gets the light colour and the rest the dark one; the other
            // branches repeat this pattern.
            findViewById( R.id.matches_menu_option )
                .setBackgroundColor( Color.parseColor( "#63a1ce" ) );
            findViewById( R.id.help_menu_option )
                .setBackgroundColor( Color.parseColor( "#353535" ) );
            findViewById( R.id.ranks_menu_option )
                .setBackgroundColor( Color.parseColor( "#353535" ) );
            findViewById( R.id.login_menu_option )
                .setBackgroundColor( Color.parseColor( "#353535" ) );
            if( hintsWebView != null ){
                hintsWebView.setVisibility( View.GONE );
            }
            if( matchRanksWebview != null ){
                matchRanksWebview.setVisibility( View.VISIBLE );
                matchRanksWebview.loadUrl( "javascript:Base.showMatches()" );
            }
            // Adds an entry only when changing tabs, so repeated taps and replays from onKeyUp
            // leave the history alone.
            if( !navigationHistory.get( navigationIndex )
                .equals( itemTitle ) ) {
                addToNavigationHistory( itemTitle );
            }
            handled = true;
        }
        else if( itemTitle.equals(getString( R.string.ranks ) ) ) {
            // Last tap was on help menu option
            if(
                matchRanksWebview != null
                && tapSequence.lastIndexOf( "2")
                == tapSequence.length() - 1
                && tapSequence.length() > 0
            ) {
                // Same reload as the matches branch when coming from help.
                matchRanksWebview.loadUrl( "javascript:Usage.initUsages()" );
            }
            tapSequence = tapSequence + "1";
            findViewById( R.id.matches_menu_option )
                .setBackgroundColor( Color.parseColor( "#353535" ) );
            findViewById( R.id.help_menu_option )
                .setBackgroundColor( Color.parseColor( "#353535" ) );
            findViewById( R.id.ranks_menu_option )
                .setBackgroundColor( Color.parseColor( "#63a1ce" ) );
            findViewById( R.id.login_menu_option )
                .setBackgroundColor( Color.parseColor("#353535" ) );
            if( hintsWebView != null ){
                hintsWebView.setVisibility( View.GONE );
            }
            if( matchRanksWebview != null ){
                matchRanksWebview.setVisibility( View.VISIBLE );
                // While freshStart is set, onPageFinished shows ranks from the history entry
                // instead.
                if( !freshStart ) {
                    matchRanksWebview.loadUrl( "javascript:Base.showRanks()" );
                }
            }
            if( !navigationHistory.get( navigationIndex ).equals( itemTitle ) ) {
                addToNavigationHistory( itemTitle );
            }
            handled = true;
        }
        else if( itemTitle.equals( getString( R.string.help ) ) ){
            // If last tap was on ranks option
            if(
                matchRanksWebview != null
                && ( tapSequence.length() == 0
                || tapSequence.lastIndexOf( "1") == tapSequence.length() - 1 )
            ) {
                // tapSequence is empty right after a matches tap and ends in "1" after ranks, so
                // usage state is stored when help is entered from either, before the page view is
                // hidden. After a login tap it ends in "3" and nothing is stored.
                matchRanksWebview.loadUrl( "javascript:Usage.storeUsages()" );
            }
            tapSequence = tapSequence + "2";
            findViewById( R.id.matches_menu_option )
                .setBackgroundColor( Color.parseColor( "#353535" ) );
            findViewById( R.id.help_menu_option )
                .setBackgroundColor( Color.parseColor( "#63a1ce" ) );
            findViewById( R.id.ranks_menu_option )
                .setBackgroundColor( Color.parseColor( "#353535" ) );
            findViewById( R.id.login_menu_option )
                .setBackgroundColor( Color.parseColor( "#353535" ) );
            if( matchRanksWebview != null ){
                matchRanksWebview.setVisibility( View.GONE );
            }
            if( hintsWebView != null ){
                hintsWebView.setVisibility( View.VISIBLE );
            }
            if( !navigationHistory.get( navigationIndex ).equals( itemTitle ) ) {
                addToNavigationHistory( itemTitle );
            }
            handled = true;
        }
        else if( itemTitle.equals( getString( R.string.login ) ) ) {
            // Login only records "3" and opens AuthenticatorActivity without animation; it changes
            // neither the highlighting nor the history.
            tapSequence = tapSequence + "3";
            Intent intent = new Intent( this, AuthenticatorActivity.class );
            intent.setFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
            startActivity( intent );
            handled = true;
        }
        else if(itemTitle.equals( getString( R.string.account ) ) ) {
            // Account highlights the login option, which carries the account label once a user
            // token is stored, and shows the page view without adding a history entry.
            findViewById( R.id.matches_menu_option )
                .setBackgroundColor( Color.parseColor( "#353535" ) );
            findViewById( R.id.help_menu_option )
                .setBackgroundColor( Color.parseColor( "#353535" ) );
            findViewById( R.id.ranks_menu_option )
                .setBackgroundColor( Color.parseColor( "#353535" ) );
            findViewById( R.id.login_menu_option )
                .setBackgroundColor( Color.parseColor( "#63a1ce" ) );
            if( hintsWebView != null ){
                hintsWebView.setVisibility( View.GONE );
            }
            if( matchRanksWebview != null ){
                matchRanksWebview.setVisibility( View.VISIBLE );
                if( !freshStart ) {
                    matchRanksWebview.loadUrl( "javascript:Base.showAccount()" );
                }
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        super.onCreateOptionsMenu( menu );
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.options_menu, menu );

        // With a stored user token the login item is retitled to account, so selecting it takes
        // the account branch.
        MenuItem logginItem = menu.findItem( R.id.login );

        if( logginItem != null && StateData.getUserToken( this ) != null ) {
            logginItem.setTitle( getString( R.string.account ) );
        }

        return true;
    }

    @Override
    protected void onNewIntent( Intent intent ) {
        handleIntent( intent );
    }

    private void handleIntent( Intent intent ) {
        // A deep link counts only when its data string contains the app host. A confirmation token
        // is checked first, then a reset token, then the term prefix.
        if( Intent.ACTION_VIEW.equals(intent.getAction() ) ) {
            String dataString = intent.getDataString();
            if(
                dataString != null
                && dataString.contains( getString( R.string.app_host ) )
            ){
                String prependString = getString( R.string.link_to_term_prepend );
                if( dataString.contains( getString( R.string.server_confirmation_token ) ) ) {
                    confirmAccount( dataString );
                }
                else if( dataString.contains( getString( R.string.server_reset_password_token ) ) ) {
                    resetPassword( dataString );
                }
                else if( dataString.contains( prependString ) ) {
                    // The term runs from just after the prefix up to the first '&', or to the end.
                    // For example "…<prefix>foo&x=1" gives "foo". No URL decoding is done.
                    int startIndex
                        = dataString.indexOf( prependString ) + prependString.length();
                    searchTerm = dataString.substring( startIndex );
                    int endIndex = searchTerm.indexOf( '&' );
                    if( endIndex != -1 ) {
                        searchTerm = searchTerm.substring( 0, endIndex );
                    }
                }
            }
        }
        if( Constants.CONNECTIONPROBLEM.equals( intent.getAction() ) ) {
            // The extra must be present, since handleErrorCode calls equals on it.
            handleErrorCode( intent.getStringExtra( Constants.CONNECTIONPROBLEM ) );
        }
        if( Constants.MENU_SELECTION.equals( intent.getAction() ) ) {
            // Selections sent from other screens go through the same path as menu taps.
            processMenuSelection( intent.getStringExtra( Constants.MENU_SELECTION ) );

            if( intent.hasExtra( Constants.AUTHENTICATION_RESULT ) ) {
                // Escaped like the search term, so it stays inside the JS string literal
                String jsonUserString = intent.getStringExtra( Constants.AUTHENTICATION_RESULT )
                    .replace( "\\", "\\\\" )
                    .replace( "'", "\\'" );
                // Skipped when the page view does not exist yet, as when this intent starts the
                // activity, because handleIntent runs in onCreate before onStart builds the views.
                if( matchRanksWebview != null ){
                    matchRanksWebview.loadUrl( "javascript:Util.setCurrentUser('" + jsonUserString + "');" );
                }
            }
        }
        // Runs for every intent, so the custom menu shows account whenever a user token is stored.
        if( StateData.getUserToken( this ) != null ) {
            TextView oldMenuItem
                = ( TextView ) findViewById( R.id.login_menu_option );
            oldMenuItem.setText( getString( R.string.account ) );
            oldMenuItem.setTag( getString( R.string.account ) );
        }
    }

    /**
     * Codes 400, 401 and 500 get their own message, and any other code gets a general network
     * error; code must be non-null.
     */
    private void handleErrorCode( String code ) {
        final MyDialog dialog;
        if( code.equals( "400" ) ) {
            dialog = new MyDialog(
                this,
                R.string.oops,
                R.string.code400
            );
        } else if( code.equals( "401" ) ) {
            // On 401 every account of the app's type is removed without a callback, and the dialog
            // below adds a button that goes straight to login.
            Account[] userAccounts =
                AccountManager.get( this )
                    .getAccountsByType( Constants.ACCOUNT_TYPE );

            for( Account oldAccount : userAccounts ){
                AccountManager.get( this ).removeAccount( oldAccount, null, null );
            }

            dialog = new MyDialog(
                this,
                R.string.oops,
                R.string.code401
            );
        } else if( code.equals( "500" ) ) {
            dialog = new MyDialog(
                this,
                R.string.oops,
                R.string.code500
            );
        } else {
            dialog = new MyDialog(
                this,
                R.string.oops,
                R.string.code_general_nw_error
            );
        }
        // Every dialog gets an OK button; only 401 also gets to_login.
        dialog.addDismissButton( R.string.ok ) ;
        if( code.equals( "401" ) ) {
            dialog.addButton( R.string.to_login, new View.OnClickListener() {
                public void onClick( View v ) {
                    dialog.dismiss();
                    processMenuSelection( getString( R.string.login ) );
                }
            } );
        }
        dialog.show();
    }

    private void resetPassword( final String dataString ) {
        MyProgressDialog.showDialog( this, R.string.loading );
        String appHostName = getString( R.string.app_host );
        final int indexOfPathStart
            = dataString.indexOf( appHostName )
            + appHostName.length() + 1;

        final String path = dataString.substring( indexOfPathStart );
        final HttpGetRequester httpGetRequester =
            new HttpGetRequester( this );
        httpGetRequester.doParallelGetRequest(
            getString( R.string.server_address ) + path,
            handler,
            new DownloadedContentReceiver( this ) {
                @Override
                protected void processContent( String body ) {
                    MyProgressDialog.dismissDialog();
                    // A body containing the invalid-token marker shows the invalid dialog.
                    // Otherwise ResetPasswordActivity opens with the token from the link.
                    if( body.contains(
                        getString( R.string.invalid_server_confirmation_token )
                    )){
                        showInvalidConfirmationToken();
                    } else {
                        String resetPathPiece
                            = getString( R.string.server_reset_password_token );
                        int startIndex
                            = dataString.indexOf( resetPathPiece )
                            + resetPathPiece.length() + 1;
                        // The token is everything after the reset marker and the one character
                        // that follows it, up to the end of the link.
                        String resetToken = dataString.substring( startIndex );
                        Intent intent = new Intent(
                            MainActivity.this, ResetPasswordActivity.class
                        );
                        intent.putExtra( Constants.reset_token, resetToken );
                        startActivity( intent );
                    }
                }
            }
        );
    }

    /**
     * The URL is built as in resetPassword; the server body decides between the success dialog and
     * the invalid-token dialog.
     */
    private void confirmAccount( final String dataString ) {
        MyProgressDialog.showDialog( this, R.string.busy_confirming );
        String appHostName = getString( R.string.app_host );
        final int indexOfPathStart
            = dataString.indexOf( appHostName )
            + appHostName.length() + 1;

        final String path = dataString.substring( indexOfPathStart );
        final HttpGetRequester httpGetRequester = new HttpGetRequester( this );
        httpGetRequester.doParallelGetRequest(
            getString( R.string.server_address ) + path,
            handler,
            new DownloadedContentReceiver( this ) {
                @Override
                protected void processContent( String body ) {
                    MyProgressDialog.dismissDialog();
                    if( body.contains(
                        getString( R.string.invalid_server_confirmation_token )
                    )){
                        showInvalidConfirmationToken();
                    }
                    else {
                        showSuccesfullConfirmation();
                    }
                }
            }
        );
    }

    private void showSuccesfullConfirmation() {
        MyDialog myDialog = new MyDialog(
            MainActivity.this,
            R.string.success,
            R.string.confirmation_message
        );
        myDialog.addDismissButton( R.string.ok );
        myDialog.show();
    }

    private void showInvalidConfirmationToken() {
        MyDialog myDialog = new MyDialog(
            MainActivity.this,
            R.string.email_invalid,
            R.string.invalid_confirmation
        );
        myDialog.addDismissButton( R.string.ok );
        myDialog.show();
    }

    private void showNoGCMMessage( Context context, String message ) {
        // Each message gets its own preferences file and key, both the decimal string of its
        // hashCode, read with a default of true. Do not show again stores false, so only that
        // message is silenced.
        final String prefKey = Integer.toString( message.hashCode() );
        final SharedPreferences preferences =
            getSharedPreferences( prefKey, Context.MODE_PRIVATE );
        if( preferences.getBoolean( prefKey, true ) ){
            final MyDialog dialog = new MyDialog(
                this, getString( R.string.oops ), message
            );
            dialog.addDismissButton( R.string.ok );
            dialog.addButton(
                R.string.do_not_show_again, 
                new View.OnClickListener() {
                    public void onClick( View v ) {
                        SharedPreferences.Editor prefEditor
                            = preferences.edit();
                        prefEditor.putBoolean( prefKey, false );
                        prefEditor.commit();
                        dialog.dismiss();
                    }
                }
            );
            dialog.show();
        }
    }

    private class RegistrationErrorBroadcastReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent ) {
            // Shows the no-Google-account message through showNoGCMMessage, so do not show again
            // silences it too.
            showNoGCMMessage(
                context, getString( R.string.no_google_account )
            );
        }
    }

    private class PushMessageBroadcastReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String jsonPushMessageString
                = intent.getStringExtra( "message" );
            // Broadcasts without the message extra are ignored.
            if( jsonPushMessageString != null ) {
                // Single quotes are replaced with the placeholder so the message cannot end the
                // quoted JavaScript argument early; the script receives the placeholder in their
                // place.
                jsonPushMessageString = jsonPushMessageString.replaceAll(
                    "'",
                    "___SINGLE_QUOTE___"
                );
                matchRanksWebview.loadUrl(
                    "javascript:Util.parseAndProcessPushMessage('"
                    + jsonPushMessageString + "');"
                );
            }
        }
    }

}
