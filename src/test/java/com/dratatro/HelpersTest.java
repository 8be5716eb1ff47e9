/*
 * Tests the networking and storage helpers directly, without the app's screens, against the
 * AppServer. It covers how DownloadWebpageText maps outcomes to response codes, how the two
 * requesters pass on a body or a code in their blocking and parallel forms, and how StateData
 * keeps its values across a simulated restart. Both callbacks of every parallel receiver add to
 * one list, so a test can check what arrived and in what order.
 */
package com.dratatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dratatro.helpers.DownloadWebpageText;
import com.dratatro.helpers.DownloadedContentReceiver;
import com.dratatro.helpers.HttpGetRequester;
import com.dratatro.helpers.HttpPostRequester;
import com.dratatro.helpers.repo.StateData;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HelpersTest
    extends AppTestBase
{
    /**
     * JUnit makes a new instance for every test method, so this list starts empty in each test.
     */
    private final List<String> received = new ArrayList<>();

    private String address( int path ) {
        return app.getString( R.string.server_address ) + app.getString( path );
    }

    /**
     * For a request answered with 200, the body is added first and then "200", as the assertions
     * at the end of the parallel test show.
     */
    private DownloadedContentReceiver receiver( Activity activity ) {
        return new DownloadedContentReceiver(
            activity,
            new DownloadedContentReceiver.ResponseCodeProcessor() {
                public void processResponseCode( String responseCode ) {
                    received.add( responseCode );
                }
            }
        ) {
            @Override protected void processContent( String content ) {
                received.add( content );
            }
        };
    }

    @Test public void downloadsClassFailuresAs400Or401Or500() {
        // Only the two download methods are used, so the constructor's other arguments can be
        // null.
        DownloadWebpageText download = new DownloadWebpageText( null, null, address( R.string.is_user_valid_path ) );
        Map<String, String> ok = download.downloadGetUrl( address( R.string.link_to_term_prepend ) + "rank" );
        assertEquals( "200", ok.get( "responseCode" ) );
        assertTrue( ok.get( "responseBody" ).contains( "a place in an order" ) );
        assertEquals(
            "401",
            download.downloadGetUrl( app.getString( R.string.server_address ) + "ranks?auth_token=stale" )
                .get( "responseCode" )
        );
        assertEquals(
            "500",
            download.downloadPostUrl( address( R.string.new_account_path ), null, "user[email=a@b.c" )
                .get( "responseCode" )
        );
        // With the server stopped, both the GET and the POST, even one with a null body, report
        // "400", so in these helpers 400 means that no response was received.
        server.stop();
        assertEquals( "400", download.downloadGetUrl( address( R.string.link_to_term_prepend ) ).get( "responseCode" ) );
        assertEquals( "400", download.downloadPostUrl( address( R.string.new_account_path ), null, null ).get( "responseCode" ) );
    }

    @Test public void requestersHandOnTheBodyFor200AndTheCodeOtherwise() {
        Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
        HttpPostRequester post = new HttpPostRequester( activity );
        // The blocking POST returns the body when the response code is 200.
        assertTrue(
            post.doBlockingPostRequest( address( R.string.forgot_ww_path ), "user[email=ann@example.com" )
                .contains( "password recovery link" )
        );
        // For any other code it returns null and starts a "connection_problem" activity that
        // carries the code, here "500".
        assertNull( post.doBlockingPostRequest( address( R.string.new_account_path ), "user[email=a@b.c" ) );
        Intent problem = shadowOf( activity ).getNextStartedActivity();
        assertEquals( "connection_problem", problem.getAction() );
        assertEquals( "500", problem.getStringExtra( "connection_problem" ) );

        Handler handler = new Handler( Looper.getMainLooper() );
        post.doParallelPostRequest( address( R.string.forgot_ww_path ), "user[email=ann@example.com", handler, receiver( activity ) );
        new HttpGetRequester( activity ).doParallelGetRequest(
            app.getString( R.string.server_address ) + "ranks?auth_token=stale", handler, receiver( activity )
        );
        idle();
        // Three entries arrive: the body and "200" from the POST, and only "401" from the GET,
        // since a refused GET passes on no body.
        assertEquals( 3, received.size() );
        assertTrue( received.get( 0 ).contains( "password recovery link" ) );
        assertEquals( "200", received.get( 1 ) );
        assertEquals( "401", received.get( 2 ) );
        assertEquals( "401", shadowOf( activity ).getNextStartedActivity().getStringExtra( "connection_problem" ) );
    }

    @Test public void stateDataKeepsTokensAcrossARestart() throws Exception {
        StateData.storeCurrentUserToken( app, "user-token" );
        StateData.storeDeviceToken( app, "device-token" );
        // The user token is cleared after it was stored, so after the restart it must stay null
        // while the device token remains.
        StateData.clearUserToken( app );
        StateData.storeJaliData( app, "{\"hello\":1}" );
        // The wait is keyed on "hello", the value written last, before the cache is dropped.
        restartProcess( "hello" );
        assertNull( StateData.getUserToken( app ) );
        assertEquals( "device-token", StateData.getDeviceToken( app ) );
        assertEquals( "{\"hello\":1}", StateData.getJaliData( app ) );
        // A new user token stored after the first restart must survive a second one.
        StateData.storeCurrentUserToken( app, "second-token" );
        restartProcess( "second-token" );
        assertEquals( "second-token", StateData.getUserToken( app ) );
    }
}
