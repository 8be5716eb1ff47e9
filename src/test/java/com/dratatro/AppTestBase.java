/*
 * Base for the Robolectric tests. Before each test it puts static fields of MainActivity,
 * MyProgressDialog and StateData back to their starting values, makes AsyncTasks execute inline,
 * and starts an AppServer on the port of R.string.server_address; after each test it stops that
 * server. Static fields outlive a single test in the same JVM, so without this reset a test would
 * inherit the previous test's navigation, open dialog or cached state. The remaining helpers wrap
 * Robolectric shadows for the main looper, dialogs, buttons and started activities.
 */
package com.dratatro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dratatro.helpers.MyProgressDialog;
import com.dratatro.helpers.repo.StateData;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;

import server.AppServer;

/**
 * Runs each test with the stand-in server up, AsyncTasks run in place, and the app's static state
 * as a fresh process has it.
 */
@RunWith( RobolectricTestRunner.class )
public abstract class AppTestBase
{
    protected Application app;
    protected AppServer server;

    @Before public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The field names must match MainActivity's private statics exactly. getDeclaredField
        // throws NoSuchFieldException after a rename, and then every test fails in setup.
        setStatic( MainActivity.class, "navigationIndex", 0 );
        setStatic( MainActivity.class, "navigationHistory", new ArrayList<String>() );
        setStatic( MainActivity.class, "jsLog", new StringBuilder() );
        setStatic( MainActivity.class, "tapSequence", "" );
        setStatic( MyProgressDialog.class, "dialog", null );
        dropStateCache();
        // With this executor, an AsyncTask's background work runs on the calling thread as soon as
        // it is executed. Tests still call idle() to run what that work posts to the main looper.
        ShadowPausedAsyncTask.overrideExecutor( Runnable::run );
        // The server listens on the port of the same address the app sends its requests to, so no
        // request needs redirecting.
        server = new AppServer( URI.create( app.getString( R.string.server_address ) ).getPort() );
        server.start();
    }

    @After public void stopServer() {
        server.stop();
    }

    /**
     * Waits until StateData's file holds the text, then drops StateData's cache, as a new process
     * starts without it.
     */
    protected void restartProcess( String persisted ) throws Exception {
        // Polls up to 250 times at 20 ms intervals, which is about 5 seconds, for the file to
        // contain the text. The cache is dropped even if the text never appears, so in that case
        // the test's later assertions are what fail.
        File file = new File( app.getFilesDir(), "stateData4" );
        for( int i = 0; i < 250 && !( file.exists()
            && new String( Files.readAllBytes( file.toPath() ) ).contains( persisted ) ); i++ ) {
            Thread.sleep( 20 );
        }
        dropStateCache();
    }

    /** Under StateData's lock, so that no write of it is cut short. */
    private static void dropStateCache() throws Exception {
        synchronized( StateData.class ) {
            setStatic( StateData.class, "data", null );
        }
    }

    protected static void setStatic( Class<?> type, String name, Object value ) throws Exception {
        Field field = type.getDeclaredField( name );
        field.setAccessible( true );
        field.set( null, value );
    }

    /**
     * Runs the tasks that are due now on the paused main looper, which is where request results
     * and dialog actions are delivered.
     */
    protected static void idle() {
        shadowOf( Looper.getMainLooper() ).idle();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Title and message of a MyDialog, one line each. */
    protected static String dialogText( Dialog dialog ) {
        // The title comes from the shadow; the message is read from the R.id.dialog_message view
        // of the dialog's layout.
        return shadowOf( dialog ).getTitle() + "\n"
            + ( ( TextView ) dialog.findViewById( R.id.dialog_message ) ).getText();
    }

    /**
     * The label is matched against the resource string exactly. After the click the looper is
     * idled, so any request the button starts has finished before the caller asserts. When no
     * button matches, the AssertionError names the missing label.
     */
    protected static void clickDialogButton( Dialog dialog, int text ) {
        ViewGroup row = ( ViewGroup ) dialog.findViewById( R.id.button_row );
        for( int i = 0; i < row.getChildCount(); i++ ) {
            View child = row.getChildAt( i );
            if( child instanceof Button
                && ( ( Button ) child ).getText().toString().equals( dialog.getContext().getString( text ) )
            ) {
                child.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError( "no button " + dialog.getContext().getString( text ) );
    }

    protected static void setText( Activity activity, int id, String text ) {
        ( ( TextView ) activity.findViewById( id ) ).setText( text );
    }

    /**
     * Robolectric removes each started intent as it is returned, so repeated calls walk through
     * the intents in order and give null once none are left.
     */
    protected static Intent nextStartedActivity( Activity activity ) {
        return shadowOf( activity ).getNextStartedActivity();
    }
}
