/*
 * Acquires unstable ContentProviderClient handles for a Uri or an authority, retrying after a
 * fixed pause, and runs a provider call through them. call acquires a client, invokes it and
 * closes it in finally, turning both a missing client and a RemoteException into
 * IllegalAccessException.
 */
package app.provider.call;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;

public class ContentProviderHelper {

    /**
     * One attempt plus up to retry more, each preceded by a 400 ms sleep; with retry 3 and no
     * provider that is four attempts and about 1.2 s of sleep before returning null, while zero or
     * a negative retry gives one attempt.
     */
    public static ContentProviderClient acquireClient(Context context, Uri uri, int retry) {
        ContentProviderClient client = tryAcquireClient(context, uri);
        if (client == null) {
            int tries = 0;
            while (tries++ < retry && client == null) {
                SystemClock.sleep(400);
                client = tryAcquireClient(context, uri);
            }
        }
        return client;
    }

    private static ContentProviderClient tryAcquireClient(Context context, Uri uri) {
        try {
            return context.getContentResolver().acquireUnstableContentProviderClient(uri);
        } catch (SecurityException exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public static ContentProviderClient acquireClient(Context context, String authority, int retry) {
        ContentProviderClient client = tryAcquireClient(context, authority);
        if (client == null) {
            int tries = 0;
            while (tries++ < retry && client == null) {
                SystemClock.sleep(400);
                client = tryAcquireClient(context, authority);
            }
        }
        return client;
    }

    /**
     * Unlike the Uri variant, this does not catch SecurityException, so it escapes acquireClient.
     */
    private static ContentProviderClient tryAcquireClient(Context context, String authority) {
        return context.getContentResolver().acquireUnstableContentProviderClient(authority);
    }

    public static Bundle call(Context context, Uri uri, String method, String arg, Bundle extras, int retry) throws IllegalAccessException {
        ContentProviderClient client = acquireClient(context, uri, retry);
        try {
            if (client == null) {
                // Thrown inside try, so finally still runs; closeQuietly ignores the null client.
                throw new IllegalAccessException();
            }
            return client.call(method, arg, extras);
        } catch (RemoteException exception) {
            throw new IllegalAccessException(exception.getMessage());
        } finally {
            closeQuietly(client);
        }
    }

    private static void closeQuietly(ContentProviderClient client) {
        if (client != null) {
            try {
                client.close();
            } catch (Exception ignored) {
            }
        }
    }
}
