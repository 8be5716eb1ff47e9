/*
 * Keeps a few string values (a user token, a device token and a separate data string) as one JSON
 * object in an app-private file. The object is read from the file on first access and cached in a
 * static field, and every later read and write works on that cached copy. Each store or clear
 * changes the cached object and then rewrites the whole file on a background thread. Loading and
 * writing take the same class lock, and a missing or unreadable file leaves an empty object in
 * place.
 */
package com.dratatro.helpers.repo;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamCorruptedException;

import org.json.JSONException;
import org.json.JSONObject;

public class StateData {
    /**
     * Shared cache for all accessors, null until the first getStateData call.
     */
    private static JSONObject data = null;
    /**
     * The name of the file in private storage; values saved under another name are not read back.
     */
    private static String fileName = "stateData4";
    private static final String JALI_DATA_KEY = "jali_data_key";
    private static final String DEVICE_TOKEN_KEY = "device_user_token";
    private static final String USER_TOKEN_KEY = "current_user_token";

    private StateData() {
    }

    /**
     * Lazily loads and caches the object. Any failure (no file, I/O or parse error) falls through
     * to an empty object, so the result is never null.
     */
    private static JSONObject getStateData(Context context) {

        if (data == null) {
            try {
                // Shares the lock with the background writer so a read never overlaps a write of
                // the same file.
                synchronized (StateData.class) {
                    FileInputStream fis = context.openFileInput(fileName);
                    String raw = readIt(fis);
                    data = new JSONObject(raw);
                    fis.close();
                }
            } catch (FileNotFoundException e) {
                // There is no file yet; an empty object is used below.
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // If the file was missing or its content did not parse, the empty object is used, and
            // the next store overwrites the file with just the keys set from then on.
            if (data == null) {
                data = new JSONObject();
            }
        }

        return data;
    }

    /**
     * Updates the cache first, then persists; if put throws, nothing is written.
     */
    public static synchronized void storeCurrentUserToken(Context context, String userToken) {
        try {
            getStateData(context).put(USER_TOKEN_KEY, userToken);
            persistDataObject(context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static synchronized void clearUserToken(Context context) {
        getStateData(context).remove(USER_TOKEN_KEY);
        persistDataObject(context);
    }

    /**
     * Returns null when the key is absent or when getString throws.
     */
    public static String getUserToken(Context context) {
        if (getStateData(context).has(USER_TOKEN_KEY)) {
            String token = null;
            try {
                token = getStateData(context).getString(USER_TOKEN_KEY);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return token;
        } else {
            return null;
        }
    }

    /**
     * Same pattern as the token stores, under its own key.
     */
    public static synchronized void storeJaliData(Context context, String jaliData) {
        try {
            getStateData(context).put(JALI_DATA_KEY, jaliData);
            persistDataObject(context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String getJaliData(Context context) {
        String jalidata = null;
        if (getStateData(context).has(JALI_DATA_KEY)) {
            try {
                jalidata = getStateData(context).getString(JALI_DATA_KEY);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jalidata;
    }

    public static synchronized void storeDeviceToken(Context context, String deviceToken) {
        try {
            getStateData(context).put(DEVICE_TOKEN_KEY, deviceToken);
            persistDataObject(context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String getDeviceToken(Context context) {
        String token = null;
        if (getStateData(context).has(DEVICE_TOKEN_KEY)) {
            try {
                token = getStateData(context).getString(DEVICE_TOKEN_KEY);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return token;
    }

    /**
     * Reads one char at a time until -1 with the platform default charset, matching the getBytes()
     * call used when writing.
     */
    private static String readIt(InputStream stream) throws IOException {
        InputStreamReader isr = new InputStreamReader(stream);
        StringBuffer buf2 = new StringBuffer();

        while (true) {
            int c = isr.read();

            if (c == -1) {
                break;
            }

            buf2.append((char) c);
        }

        return buf2.toString();
    }

    /**
     * The write runs on a new thread so callers don't block on file I/O. It shares the class lock
     * with loading and the stores. The object is serialized as it is when the thread runs, so later changes may
     * already be included.
     */
    private static void persistDataObject(final Context context) {
        (new Thread() {
            public void run() {
                synchronized (StateData.class) {
                    // Writes the current object as it is once the lock is held, so several pending
                    // writes may store the same latest state.
                    if (null != data) {
                        try {
                            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                            // MODE_PRIVATE without append replaces the file, so each write stores
                            // the full object.
                            fos.write(data.toString().getBytes());
                            fos.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }
}
