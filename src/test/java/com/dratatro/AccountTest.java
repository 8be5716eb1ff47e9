/*
 * Drives the account screens and MainActivity's handling of mailed links against the AppServer
 * that AppTestBase starts, then checks on-screen messages, dialog texts, the stored user token and
 * the intents each screen starts. The helpers open an activity with Robolectric's setup, fill its
 * fields with setText and call the screen's handler directly with a null View. Where the handler
 * sends a request, they then idle the main looper so that the result is delivered before anything
 * is asserted. Tests that log in, confirm or reset first create the account through the
 * registration screen, so each of them depends on the registration flow working.
 */
package com.dratatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dratatro.authentication.AuthenticatorActivity;
import com.dratatro.authentication.ForgotWWActivity;
import com.dratatro.authentication.NewAccountActivity;
import com.dratatro.authentication.ResetPasswordActivity;
import com.dratatro.helpers.repo.StateData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

public class AccountTest
    extends AppTestBase
{
    /**
     * setup() takes the activity through create, start and resume before returning it; a null
     * intent is passed straight on to buildActivity, as most callers do.
     */
    private static <T extends Activity> T open( Class<T> type, Intent intent ) {
        return Robolectric.buildActivity( type, intent ).setup().get();
    }

    /**
     * Reads the current text of a TextView, such as the inline error fields R.id.message and
     * R.id.forgot_ww_message.
     */
    private static String text( Activity activity, int id ) {
        return ( ( TextView ) activity.findViewById( id ) ).getText().toString();
    }

    /**
     * Opens a fresh registration screen for every call, so no earlier input carries over. The
     * caller reads the outcome from latestDialog: either the list of local errors or the question
     * that confirms the email address. No idle is needed here, because both dialogs appear as soon
     * as handleRegister returns.
     */
    private static NewAccountActivity fill( String name, String email, String password, String again ) {
        NewAccountActivity screen = open( NewAccountActivity.class, null );
        setText( screen, R.id.new_account_username, name );
        setText( screen, R.id.new_account_email, email );
        setText( screen, R.id.new_account_password, password );
        setText( screen, R.id.new_account_password_again, again );
        screen.handleRegister( null );
        return screen;
    }

    /** Registers through the registration screen; gives the intent that it starts. */
    private static Intent register( String name, String email, String password ) {
        // The same password goes into both password fields, so the local checks pass and the
        // confirmation dialog appears. Clicking yes idles the looper, which lets the registration
        // request finish. On success the next started intent is the login screen carrying email,
        // password and name.
        NewAccountActivity screen = fill( name, email, password, password );
        clickDialogButton( latestDialog(), R.string.yes );
        return nextStartedActivity( screen );
    }

    /**
     * The idle after handleLogin delivers the server's answer. The screen is returned so that
     * callers can read its message field, its dialog or the intent it started.
     */
    private static AuthenticatorActivity logIn( String email, String password ) {
        AuthenticatorActivity login = open( AuthenticatorActivity.class, null );
        setText( login, R.id.username_edit, email );
        setText( login, R.id.password_edit, password );
        login.handleLogin( null );
        idle();
        return login;
    }

    /** Asks for a reset mail through the forgot-password screen; gives the mailed link. */
    private String requestReset( String email ) {
        // The text after the first '=' in the returned link is the reset token, and the tests
        // below cut it out with indexOf('=').
        ForgotWWActivity forgot = open( ForgotWWActivity.class, null );
        setText( forgot, R.id.forgot_ww_email, email );
        forgot.sentInstructions( null );
        idle();
        return server.getLastMailedLink();
    }

    /**
     * The token reaches the screen as the extra "reset_token", the same extra MainActivity puts on
     * the intent when it opens a reset link. Both password fields get "newsecret", which has 9
     * characters, so the local checks pass and only the token decides the outcome.
     */
    private static ResetPasswordActivity submitReset( String token ) {
        ResetPasswordActivity reset = open(
            ResetPasswordActivity.class, new Intent().putExtra( "reset_token", token )
        );
        setText( reset, R.id.reset_new_password, "newsecret" );
        setText( reset, R.id.reset_new_password_again, "newsecret" );
        reset.handlePasswordChange( null );
        idle();
        return reset;
    }

    /**
     * A link the user taps arrives as an ACTION_VIEW intent whose data is the link.
     */
    private static Intent view( String link ) {
        return new Intent( Intent.ACTION_VIEW, Uri.parse( link ) );
    }

    /**
     * Each account screen is paired by index with one menu option: the login screen with Help,
     * forgot-password with Ranks, registration with Matches and reset with Help. Each screen's
     * menu intent is handed to a MainActivity that is already running, started on the Help page.
     */
    @Test public void accountScreensMenuBarsReachMainActivityOrTheLoginScreen() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(
            MainActivity.class, new Intent( "menu_selection" ).putExtra( "menu_selection", "Help" )
        ).setup();
        assertEquals( View.VISIBLE, main.get().findViewById( R.id.hints_webview ).getVisibility() );
        Class<?>[] screens = {
            AuthenticatorActivity.class, ForgotWWActivity.class,
            NewAccountActivity.class, ResetPasswordActivity.class
        };
        int[] options = {
            R.id.help_menu_option, R.id.ranks_menu_option,
            R.id.matches_menu_option, R.id.help_menu_option
        };
        for( int i = 0; i < screens.length; i++ ) {
            Activity screen = open( screens[ i ].asSubclass( Activity.class ), null );
            screen.findViewById( options[ i ] ).performClick();
            // newIntent delivers the screen's intent to the running MainActivity instead of
            // starting a new one, so the assertion checks how the live instance reacts to a menu
            // selection.
            main.newIntent( nextStartedActivity( screen ) );
            // This is the same colour value that MainActivityTest names SELECTED for the
            // highlighted menu option.
            assertEquals(
                0xff63a1ce,
                ( ( ColorDrawable ) main.get().findViewById( options[ i ] ).getBackground() ).getColor()
            );
            // Whichever account screen is showing, the Login option always leads to
            // AuthenticatorActivity.
            screen.findViewById( R.id.login_menu_option ).performClick();
            assertEquals(
                AuthenticatorActivity.class.getName(),
                nextStartedActivity( screen ).getComponent().getClassName()
            );
        }
    }

    @Test public void loginChecksItsFieldsStoresTheTokenAndOpensMatches() {
        register( "D'Arcy", "ann@example.com", "secret1" );
        ActivityController<MainActivity> main = Robolectric.buildActivity( MainActivity.class ).setup();
        AccountManager accounts = AccountManager.get( app );
        // The old account of type com.dratatro is added before logging in; after a successful
        // login none of that type is left.
        shadowOf( accounts ).addAccount( new Account( "old@example.com", "com.dratatro" ) );

        // With both fields empty, only the email message is shown, so the email is checked before
        // the password.
        AuthenticatorActivity login = logIn( "", "" );
        assertEquals( "Please enter your email address.", text( login, R.id.message ) );
        // A password made of a single space is refused in the same way as an empty one.
        login = logIn( "ann@example.com", " " );
        assertEquals( "Please enter your password.", text( login, R.id.message ) );

        login = logIn( "ann@example.com", "secret1" );
        assertNotNull( StateData.getUserToken( app ) );
        assertEquals( 0, accounts.getAccountsByType( "com.dratatro" ).length );
        Intent toMain = nextStartedActivity( login );
        assertEquals( "Matches", toMain.getStringExtra( "menu_selection" ) );
        main.newIntent( toMain );
        // The user arrives as JSON inside a single-quoted JavaScript string, so the apostrophe in
        // D'Arcy reaches the page escaped as D\'Arcy. The Java literal needs "D\\'Arcy" to write
        // that backslash.
        assertEquals(
            "javascript:Util.setCurrentUser('{\"email\":\"ann@example.com\",\"name\":\"D\\'Arcy\"}');",
            shadowOf( ( WebView ) main.get().findViewById( R.id.match_ranks_webview ) ).getLastLoadedUrl()
        );
        // The menu option's label follows the stored token: "Login" without a token, "Account"
        // with one.
        assertEquals( "Account", text( main.get(), R.id.login_menu_option ) );
    }

    @Test public void loginFailuresGiveTheirDialogs() throws Exception {
        register( "Ann", "ann@example.com", "secret1" );
        // A wrong password gives the same text that MainActivity shows when a request is refused
        // with 401.
        AuthenticatorActivity login = logIn( "ann@example.com", "wrong-password" );
        assertEquals(
            "Oops\nYour email address or password is not right, or your login has expired. Please log in again.",
            dialogText( latestDialog() )
        );
        // onAuthenticationResult is private, so it is reached by reflection and called with a
        // response code as a string. Here 500 gives the server-error text and 503 gives the
        // network-error text.
        Method onResult = AuthenticatorActivity.class.getDeclaredMethod( "onAuthenticationResult", String.class );
        onResult.setAccessible( true );
        onResult.invoke( login, "500" );
        assertEquals( "Oops\nSomething went wrong on the server. Please try again later.", dialogText( latestDialog() ) );
        onResult.invoke( login, "503" );
        assertEquals( "Oops\nA network error occurred. Please try again.", dialogText( latestDialog() ) );
        // With the server stopped, the same login attempt yields the text that goes with code 400,
        // which HelpersTest shows is the code the helpers report when the server cannot be
        // reached.
        server.stop();
        login.handleLogin( null );
        idle();
        assertEquals(
            "Oops\nThe server could not be reached. Check your connection and try again.",
            dialogText( latestDialog() )
        );
        // None of the failed attempts leaves a user token behind.
        assertNull( StateData.getUserToken( app ) );
    }

    @Test public void registrationChecksLocallyThenOnTheServerAndHandsOnToLogin() {
        // All four local errors are reported in one dialog, in field order, each followed by a
        // blank line. "A" has 1 character where 2 are needed, the email is empty, "short" has 5
        // characters where 6 are needed, and "other" differs from "short".
        fill( "A", "", "short", "other" );
        assertEquals(
            "Oops\nYour name needs at least 2 characters.\n\nThe email address can't be blank.\n\n"
            + "The password needs at least 6 characters.\n\nThe passwords are not the same.\n\n",
            dialogText( latestDialog() )
        );
        // "Annemarieke" has 11 characters, one over the limit of 10, so the name is the only
        // error.
        fill( "Annemarieke", "ann@example.com", "secret1", "secret1" );
        assertEquals( "Oops\nYour name can have at most 10 characters.\n\n", dialogText( latestDialog() ) );

        NewAccountActivity screen = fill( "Ann", "ann@example.com", "secret1", "secret1" );
        assertEquals(
            "Is your email address right?\nWe will send a confirmation to ann@example.com Is that right?",
            dialogText( latestDialog() )
        );
        // Only after yes is the request sent. The login screen then receives the email, the
        // password and the name as extras.
        clickDialogButton( latestDialog(), R.string.yes );
        Intent toLogin = nextStartedActivity( screen );
        assertEquals( AuthenticatorActivity.class.getName(), toLogin.getComponent().getClassName() );
        assertEquals( "ann@example.com", toLogin.getStringExtra( "email" ) );
        assertEquals( "secret1", toLogin.getStringExtra( "password" ) );
        assertEquals( "Ann", toLogin.getStringExtra( "name" ) );

        // The second registration with the same email is refused by the server, and its error text
        // is shown followed by a single newline.
        register( "Ann", "ann@example.com", "secret1" );
        assertEquals( "Oops\nEmail has already been taken\n", dialogText( latestDialog() ) );
    }

    @Test public void newAccountLogsInOnceItsDialogIsConfirmed() {
        // The intent returned by register, with email, password and name, is what makes the login
        // screen show the new-account dialog.
        AuthenticatorActivity login = open( AuthenticatorActivity.class, register( "Ann", "ann@example.com", "secret1" ) );
        assertEquals(
            "New account\nYour account has been created. You will be logged in now.",
            dialogText( latestDialog() )
        );
        // Login is held back until the dialog is confirmed, so no token exists while it is
        // showing.
        assertNull( StateData.getUserToken( app ) );
        // clickDialogButton idles after the click, so the login request has finished before the
        // token is checked.
        clickDialogButton( latestDialog(), R.string.ok );
        assertNotNull( StateData.getUserToken( app ) );
        assertEquals( "Matches", nextStartedActivity( login ).getStringExtra( "menu_selection" ) );
        login.finish();
        assertTrue( login.isFinishing() );
    }

    @Test public void forgotPasswordRefusesAnEmptyEmailThenSendsTheRequest() {
        ForgotWWActivity forgot = open( ForgotWWActivity.class, null );
        // The empty email is rejected locally in the message field, without a dialog and without a
        // request.
        forgot.sentInstructions( null );
        assertTrue( text( forgot, R.id.forgot_ww_message ).startsWith( "The email address can't be blank." ) );
        register( "Ann", "ann@example.com", "secret1" );
        setText( forgot, R.id.forgot_ww_email, "ann@example.com" );
        forgot.sentInstructions( null );
        idle();
        assertTrue( server.getLastMailedLink().contains( "reset_password_token=" ) );
        assertTrue( dialogText( latestDialog() ).startsWith( "Mail sent\n" ) );
        // Confirming the mail-sent dialog leads back to MainActivity.
        clickDialogButton( latestDialog(), R.string.ok );
        assertEquals( MainActivity.class.getName(), nextStartedActivity( forgot ).getComponent().getClassName() );
    }

    @Test public void resetPasswordChecksLocallyAndOnTheServerThenSetsIt() {
        // The screen is opened without a "reset_token" extra, so the missing-token error follows
        // the two password errors: "abc" has 3 characters, and "abd" differs from it.
        ResetPasswordActivity reset = open( ResetPasswordActivity.class, null );
        setText( reset, R.id.reset_new_password, "abc" );
        setText( reset, R.id.reset_new_password_again, "abd" );
        reset.handlePasswordChange( null );
        assertEquals(
            "Oops\nThe password needs at least 6 characters.\n\nThe passwords are not the same.\n\n"
            + app.getString( R.string.no_valid_reset_token ) + "\n\n",
            dialogText( latestDialog() )
        );

        register( "Ann", "ann@example.com", "secret1" );
        String link = requestReset( "ann@example.com" );
        // A token the server never issued is refused, and the server's text is shown.
        reset = submitReset( "made-up" );
        assertEquals( "Oops\nReset password token is invalid\n", dialogText( latestDialog() ) );
        reset = submitReset( link.substring( link.indexOf( '=' ) + 1 ) );
        assertEquals(
            "New password\nYour password has been changed. You can log in with it now.",
            dialogText( latestDialog() )
        );
        clickDialogButton( latestDialog(), R.string.ok );
        assertEquals(
            AuthenticatorActivity.class.getName(),
            nextStartedActivity( reset ).getComponent().getClassName()
        );
        // The old password "secret1" is replaced, and logging in with "newsecret" stores a token.
        logIn( "ann@example.com", "newsecret" );
        assertNotNull( StateData.getUserToken( app ) );
    }

    @Test public void confirmationLinkConfirmsTheAccountOnce() {
        register( "Ann", "ann@example.com", "secret1" );
        String link = server.getLastMailedLink();
        // The mailed confirmation link is opened through MainActivity. The first use confirms the
        // account; the second use of the same link is refused.
        open( MainActivity.class, view( link ) );
        idle();
        assertEquals( "Success\nYour account is confirmed.", dialogText( latestDialog() ) );
        open( MainActivity.class, view( link ) );
        idle();
        assertEquals(
            "Invalid link\nThis link is invalid or has been used already.",
            dialogText( latestDialog() )
        );
    }

    @Test public void resetLinkOpensTheResetScreenWithItsToken() {
        register( "Ann", "ann@example.com", "secret1" );
        String link = requestReset( "ann@example.com" );
        // For a valid reset link, MainActivity starts the reset screen and passes the text after
        // the first '=' as "reset_token".
        MainActivity main = open( MainActivity.class, view( link ) );
        idle();
        Intent toReset = nextStartedActivity( main );
        assertEquals( ResetPasswordActivity.class.getName(), toReset.getComponent().getClassName() );
        assertEquals( link.substring( link.indexOf( '=' ) + 1 ), toReset.getStringExtra( "reset_token" ) );

        // replaceAll("=.*", "=made-up") replaces everything from the first '=' to the end. For
        // example "…?reset_password_token=abc" becomes "…?reset_password_token=made-up", a token
        // the server rejects.
        open( MainActivity.class, view( link.replaceAll( "=.*", "=made-up" ) ) );
        idle();
        // Only the dialog's title is compared, taken from the first line of dialogText.
        assertEquals( "Invalid link", dialogText( latestDialog() ).split( "\n" )[ 0 ] );
    }
}
