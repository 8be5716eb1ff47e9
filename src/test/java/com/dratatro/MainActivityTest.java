/*
 * Drives MainActivity through Robolectric: its start-up, its menu bar, options menu and key
 * navigation, the debug tap sequence, links it is opened with, connection-problem intents, the
 * page's "Android" bridge, saving and restoring usages, and push registration and messages. Most
 * checks read the last URL loaded into the main WebView, since every action on the page is sent as
 * a "javascript:" URL. Callbacks that a real WebView would make, such as onPageFinished or a
 * console message, are called directly on the clients that MainActivity installs. The controller
 * is kept so that a test can pause, stop and destroy the activity, start it again, or hand it new
 * intents.
 */
package com.dratatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.TextView;

import com.dratatro.authentication.AuthenticatorActivity;
import com.dratatro.helpers.JavascriptHelper;
import com.dratatro.helpers.repo.StateData;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;


public class MainActivityTest
    extends AppTestBase
{
    /**
     * These are the background colours a menu option has when it is selected or not selected.
     */
    private static final int SELECTED = 0xff63a1ce;
    private static final int UNSELECTED = 0xff353535;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Each call replaces both controller and activity, so helpers used after a restart act on the
     * new instance.
     */
    private MainActivity start( Intent intent ) {
        controller = Robolectric.buildActivity( MainActivity.class, intent ).setup();
        activity = controller.get();
        return activity;
    }

    private WebView page() {
        return ( WebView ) activity.findViewById( R.id.match_ranks_webview );
    }

    private String lastPageUrl() {
        return shadowOf( page() ).getLastLoadedUrl();
    }

    private JavascriptHelper bridge() {
        // The bridge is the object MainActivity registers on the main WebView under the name
        // "Android".
        return ( JavascriptHelper ) shadowOf( page() ).getJavascriptInterface( "Android" );
    }

    private void tap( int option ) {
        activity.findViewById( option ).performClick();
    }

    private int color( int option ) {
        return ( ( ColorDrawable ) activity.findViewById( option ).getBackground() ).getColor();
    }

    private String menuText() {
        return ( ( TextView ) activity.findViewById( R.id.login_menu_option ) ).getText().toString();
    }

    private void console( String message ) {
        shadowOf( page() ).getWebChromeClient().onConsoleMessage(
            new ConsoleMessage( message, "index.html", 7, ConsoleMessage.MessageLevel.LOG )
        );
    }

    @Test public void startShowsMenuPagesDialogsAndRegistersForPush() {
        start( null );
        assertEquals( "file:///android_asset/app/assets/index.html", lastPageUrl() );
        assertEquals(
            "file:///android_asset/app/assets/hints.html",
            shadowOf( ( WebView ) activity.findViewById( R.id.hints_webview ) ).getLastLoadedUrl()
        );
        assertTrue( ( ( WebView ) activity.findViewById( R.id.hints_webview ) ).getSettings().getJavaScriptEnabled() );
        assertNotNull( ACRA.getErrorReporter() );
        assertNotNull( bridge() );
        assertEquals( "Login", menuText() );
        // The loading ProgressDialog is the first dialog shown, and the missing-package notice is
        // the latest one, shown above it.
        Dialog loading = ShadowDialog.getShownDialogs().get( 0 );
        assertEquals( "Loading…", shadowOf( ( ProgressDialog ) loading ).getMessage() );
        Dialog noGsf = latestDialog();
        assertTrue( dialogText( noGsf ).startsWith( "Oops\nThe package com.google.android.gsf is missing" ) );
        ViewGroup buttons = ( ViewGroup ) noGsf.findViewById( R.id.button_row );
        // The third button is checked for a measured width and for a height equal to that of its
        // row.
        assertTrue( buttons.getChildAt( 2 ).getWidth() > 0 );
        assertEquals( buttons.getChildAt( 2 ).getHeight(), buttons.getHeight() );
        assertEquals(
            RegistrationIntentService.class.getName(),
            shadowOf( app ).getNextStartedService().getComponent().getClassName()
        );

        // The statics are not reset between the two starts in this test, so "do not show again"
        // lasts into the second start, and there the ProgressDialog is the latest dialog.
        clickDialogButton( noGsf, R.string.do_not_show_again );
        assertFalse( noGsf.isShowing() );
        controller.pause().stop().destroy();
        start( null );
        assertTrue( latestDialog() instanceof ProgressDialog );
    }

    @Test public void menuBarOptionsMenuAndKeysNavigateThroughTheHistory() {
        start( null );
        WebView hints = ( WebView ) activity.findViewById( R.id.hints_webview );
        // Matches is the page at start-up, so tapping Ranks makes the history Matches, Ranks, and
        // tapping Help appends Help.
        tap( R.id.ranks_menu_option );
        assertEquals( SELECTED, color( R.id.ranks_menu_option ) );
        assertEquals( UNSELECTED, color( R.id.matches_menu_option ) );
        assertEquals( "javascript:Base.showRanks()", lastPageUrl() );
        tap( R.id.help_menu_option );
        assertEquals( SELECTED, color( R.id.help_menu_option ) );
        assertEquals( WebView.VISIBLE, hints.getVisibility() );
        assertEquals( WebView.GONE, page().getVisibility() );

        KeyEvent back = new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK );
        KeyEvent forward = new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_FORWARD );
        // onKeyUp returns true for Back while there is history to go back to, and the activity
        // does not finish.
        assertTrue( activity.onKeyUp( KeyEvent.KEYCODE_BACK, back ) );
        assertEquals( SELECTED, color( R.id.ranks_menu_option ) );
        assertEquals( WebView.GONE, hints.getVisibility() );
        activity.onKeyUp( KeyEvent.KEYCODE_BACK, back );
        assertEquals( SELECTED, color( R.id.matches_menu_option ) );
        assertEquals( "javascript:Base.showMatches()", lastPageUrl() );
        // Two Forward keys go from Matches back to Help, retracing the two Back steps.
        activity.onKeyUp( KeyEvent.KEYCODE_FORWARD, forward );
        activity.onKeyUp( KeyEvent.KEYCODE_FORWARD, forward );
        assertEquals( SELECTED, color( R.id.help_menu_option ) );
        assertFalse( activity.isFinishing() );

        Menu menu = new RoboMenu( activity );
        activity.onCreateOptionsMenu( menu );
        assertEquals( "Login", menu.findItem( R.id.login ).getTitle() );
        // Without a token the option's title is "Login" and it opens the login screen.
        activity.onOptionsItemSelected( menu.findItem( R.id.login ) );
        assertEquals(
            AuthenticatorActivity.class.getName(),
            nextStartedActivity( activity ).getComponent().getClassName()
        );

        StateData.storeCurrentUserToken( activity, "token" );
        menu = new RoboMenu( activity );
        activity.onCreateOptionsMenu( menu );
        assertEquals( "Account", menu.findItem( R.id.login ).getTitle() );
        // With a token the title is "Account", and the option shows the account page inside
        // MainActivity without starting any activity.
        activity.onOptionsItemSelected( menu.findItem( R.id.login ) );
        assertEquals( SELECTED, color( R.id.login_menu_option ) );
        assertEquals( "javascript:Base.showAccount()", lastPageUrl() );
        assertNull( nextStartedActivity( activity ) );
    }

    @Test public void debugTapSequenceShowsTheConsoleLog() {
        start( null );
        console( "lookup failed" );
        // The dialog present before the taps must stay the latest one through the first ten taps.
        Dialog shown = latestDialog();
        int[] taps = {
            R.id.ranks_menu_option, R.id.help_menu_option, R.id.matches_menu_option,
            R.id.ranks_menu_option, R.id.ranks_menu_option, R.id.help_menu_option,
            R.id.help_menu_option, R.id.help_menu_option, R.id.ranks_menu_option,
            R.id.ranks_menu_option
        };
        for( int option : taps ) {
            tap( option );
            // Ranks, Help, Matches is not the sequence: that Matches shows nothing.
            assertSame( shown, latestDialog() );
        }
        // The eleventh tap completes the sequence Ranks, Help, Matches, Ranks, Ranks, Help, Help,
        // Help, Ranks, Ranks, Matches, and the dialog then lists the logged console message with
        // its line number 7 and level.
        tap( R.id.matches_menu_option );
        assertEquals(
            "Yoh swa, je zit te debuggen.\n[7 => lookup failed (LOG)] \n28",
            dialogText( latestDialog() )
        );
    }

    @Test public void termLinkIsCommittedOnceThePageHasLoaded() {
        // The term comes from the link's "term" parameter. It is committed only once
        // onPageFinished runs, and the apostrophe is escaped for the single-quoted JavaScript
        // argument, so "it's" becomes 'it\'s'.
        start( new Intent( Intent.ACTION_VIEW, Uri.parse( "http://localhost:8377/matches?term=it's&source=mail" ) ) );
        shadowOf( page() ).getWebViewClient().onPageFinished( page(), lastPageUrl() );
        assertEquals( "javascript:commitTermSuggestion('it\\'s')", lastPageUrl() );
    }

    @Test public void connectionProblemsShowTheirDialogs() throws Exception {
        start( null );
        AccountManager accounts = AccountManager.get( app );
        shadowOf( accounts ).addAccount( new Account( "old@example.com", "com.dratatro" ) );
        StateData.storeCurrentUserToken( activity, "unknown-token" );
        // The path ends in '?', so the bridge's appended "&auth_token=unknown-token" makes the
        // query "ranks?&auth_token=unknown-token". The server refuses that token with 401.
        bridge().get( "ranks?", "Base.listRanks" );
        idle();
        Intent problem = nextStartedActivity( activity );
        assertEquals( "connection_problem", problem.getAction() );
        // The started "connection_problem" intent is handed back to the same activity, which is
        // how the dialog for a code is shown.
        controller.newIntent( problem );
        assertEquals(
            "Oops\nYour email address or password is not right, or your login has expired. Please log in again.",
            dialogText( latestDialog() )
        );
        // A 401 also removes the accounts of type com.dratatro.
        assertEquals( 0, accounts.getAccountsByType( "com.dratatro" ).length );
        clickDialogButton( latestDialog(), R.string.to_login );
        assertEquals(
            AuthenticatorActivity.class.getName(),
            nextStartedActivity( activity ).getComponent().getClassName()
        );

        // Each code is paired with the text MainActivity shows for it; 404 falls under the
        // network-error text.
        String[][] codes = {
            { "400", "The server could not be reached. Check your connection and try again." },
            { "500", "Something went wrong on the server. Please try again later." },
            { "404", "A network error occurred. Please try again." }
        };
        for( String[] code : codes ) {
            controller.newIntent(
                new Intent( "connection_problem" ).putExtra( "connection_problem", code[ 0 ] )
            );
            assertEquals( "Oops\n" + code[ 1 ], dialogText( latestDialog() ) );
        }
    }

    @Test public void pageGetsTheServersMatchesAndRanksAndSignsOut() {
        start( null );
        bridge().get( "matches?term=hel", "Base.listMatches" );
        idle();
        // JSONObject.quote wraps the body in double quotes and escapes the quotes inside it. In
        // the Java literal each of those escaped quotes appears as \\\".
        assertEquals(
            "javascript:Base.listMatches(\"[{\\\"term\\\":\\\"hello\\\",\\\"meaning\\\":\\\"a greeting\\\"},"
            + "{\\\"term\\\":\\\"helmet\\\",\\\"meaning\\\":\\\"a hard hat\\\"},"
            + "{\\\"term\\\":\\\"help\\\",\\\"meaning\\\":\\\"aid given to someone\\\"}]\")",
            lastPageUrl()
        );
        // The first response of the bridge closes the loading dialog shown at start-up.
        assertFalse( ShadowDialog.getShownDialogs().get( 0 ).isShowing() );
        // An outside link opens in the browser, not in the view that carries the bridge
        assertTrue( shadowOf( page() ).getWebViewClient().shouldOverrideUrlLoading( page(), "https://example.org/" ) );
        assertEquals( "https://example.org/", nextStartedActivity( activity ).getDataString() );
        // The outside link did not change the last URL loaded into the page.
        assertTrue( lastPageUrl().startsWith( "javascript:" ) );

        bridge().get( "matches?term=rank", "Base.listMatches" );
        bridge().get( "matches?term=help", "Base.listMatches" );
        bridge().get( "matches?term=help", "Base.listMatches" );
        bridge().get( "ranks?", "Base.listRanks" );
        idle();
        // "help" was looked up twice and "rank" once, and the ranks list gives those counts with
        // the larger first.
        assertEquals(
            "javascript:Base.listRanks(\"[{\\\"term\\\":\\\"help\\\",\\\"lookups\\\":2},"
            + "{\\\"term\\\":\\\"rank\\\",\\\"lookups\\\":1}]\")",
            lastPageUrl()
        );

        StateData.storeCurrentUserToken( activity, "token" );
        // An empty intent makes the activity refresh its menu bar, so the label now shows the
        // stored token.
        controller.newIntent( new Intent() );
        assertEquals( "Account", menuText() );
        // This console message from the page makes MainActivity clear the token, set the label
        // back to "Login" and select Matches.
        console( "please_process_signout" );
        assertNull( StateData.getUserToken( activity ) );
        assertEquals( "Login", menuText() );
        assertEquals( SELECTED, color( R.id.matches_menu_option ) );
    }

    @Test public void usagesAreStoredThroughTheBridgeAndReadBackAfterARestart() throws Exception {
        start( null );
        controller.pause();
        // Pausing asks the page to store its usages. The page would then call storeJaliData
        // itself, which the next line does on its behalf.
        assertEquals( "javascript:Usage.storeUsages()", lastPageUrl() );
        bridge().storeJaliData( "{\"hello\":2}" );
        controller.stop().destroy();

        restartProcess( "hello" );
        start( null );
        // After the restart, the page is told to read its usages again once it has finished
        // loading, and the bridge returns the stored text.
        shadowOf( page() ).getWebViewClient().onPageFinished( page(), lastPageUrl() );
        assertEquals( "javascript:Usage.initUsages()", lastPageUrl() );
        assertEquals( "{\"hello\":2}", bridge().getJaliData() );
    }

    @Test public void pushRegistrationStoresTheTokenOnce() {
        // With a Google account present, the registration service gets a token and stores it.
        shadowOf( AccountManager.get( app ) ).addAccount( new Account( "me@gmail.com", "com.google" ) );
        start( null );
        Robolectric.buildIntentService(
            RegistrationIntentService.class, shadowOf( app ).getNextStartedService()
        ).create().handleIntent();
        assertNotNull( StateData.getDeviceToken( app ) );
        controller.pause().stop().destroy();
        start( null );
        // Once a device token is stored, a new start of MainActivity starts no registration
        // service.
        assertNull( shadowOf( app ).getNextStartedService() );
    }

    @Test public void pushRegistrationWithoutGoogleAccountShowsItsDialogUntilDismissedForGood() {
        start( null );
        Intent registration = shadowOf( app ).getNextStartedService();
        // Without a Google account the token request fails, and the service sends the
        // no_google_account broadcast, which MainActivity shows as a dialog.
        Robolectric.buildIntentService( RegistrationIntentService.class, registration ).create().handleIntent();
        idle();
        assertNull( StateData.getDeviceToken( app ) );
        Dialog dialog = latestDialog();
        assertEquals( "Oops\n" + app.getString( R.string.no_google_account ), dialogText( dialog ) );
        clickDialogButton( dialog, R.string.do_not_show_again );
        // After "do not show again", the same failure shows no dialog: the latest dialog is the
        // dismissed one.
        Robolectric.buildIntentService( RegistrationIntentService.class, registration ).create().handleIntent();
        idle();
        assertFalse( latestDialog().isShowing() );
    }

    @Test public void pushMessageReachesThePage() {
        start( null );
        // The outer "message" extra holds the JSON that PushListenerService hands to MainActivity
        // in its broadcast.
        Robolectric.buildService(
            PushListenerService.class,
            new Intent( "com.google.android.c2dm.intent.RECEIVE" )
                .putExtra( "from", "sender" )
                .putExtra( "message", "{\"message\":\"It's on\"}" )
        ).create().startCommand( 0, 1 );
        idle();
        // The page receives the message inside a single-quoted JavaScript string, with the
        // apostrophe of "It's" replaced by ___SINGLE_QUOTE___, so it cannot end the argument
        // early.
        assertEquals(
            "javascript:Util.parseAndProcessPushMessage('{\"message\":\"It___SINGLE_QUOTE___s on\"}');",
            lastPageUrl()
        );
    }
}
