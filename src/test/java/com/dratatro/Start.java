/*
 * Runs MainActivity under Robolectric with the local AppServer listening, then prints the text of
 * every visible TextView on the activity's window and on each dialog that is still open. The
 * server must be started before the activity is built, so that requests made during start-up reach
 * it, and it is stopped afterwards. The main method runs the same test through JUnitCore, so it
 * also works as a plain program.
 */
package com.dratatro;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;

import server.AppServer;

/**
 * The start: Robolectric, the Android host here, opens the app as a launcher tap would, with the
 * stand-in server running, and prints what the screen shows.
 */
@RunWith( RobolectricTestRunner.class )
public class Start
{
    public static void main( String[] args ) {
        Result result = new JUnitCore().run( Start.class );
        for( Failure failure : result.getFailures() ) {
            System.err.println( failure.getTrace() );
        }
        // The exit status is 0 only when the test passed, and any failure trace goes to stderr
        // first.
        System.exit( result.wasSuccessful() ? 0 : 1 );
    }

    @Test public void start() throws Exception {
        // Only the port of the server_address string is used; the server itself always binds to
        // loopback. A URI without a port gives -1, which the socket address rejects.
        AppServer server = new AppServer( URI.create(
            RuntimeEnvironment.getApplication().getString( R.string.server_address )
        ).getPort() );
        server.start();
        // setup() takes the activity through create, start, resume and visible, so its layout is
        // attached and any dialog shown in those callbacks is recorded.
        MainActivity activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
        System.out.println( "Screen:" + texts( activity.getWindow().getDecorView() ) );
        for( Dialog dialog : ShadowDialog.getShownDialogs() ) {
            // The shown-dialogs list also keeps dialogs that were dismissed, so only those still
            // showing are printed.
            if( dialog.isShowing() ) {
                System.out.println( "Dialog:" + texts( dialog.getWindow().getDecorView() ) );
            }
        }
        server.stop();
    }

    /**
     * Walks the views depth-first in child order, adding " [text]" for each shown TextView,
     * buttons included. For example, a label "Hi" followed by a button "OK" gives " [Hi] [OK]".
     */
    private static String texts( View view ) {
        String texts = "";
        if( view instanceof TextView && view.isShown() ) {
            texts = " [" + ( ( TextView ) view ).getText() + "]";
        }
        if( view instanceof ViewGroup ) {
            for( int i = 0; i < ( ( ViewGroup ) view ).getChildCount(); i++ ) {
                texts += texts( ( ( ViewGroup ) view ).getChildAt( i ) );
            }
        }
        return texts;
    }
}
