package app.provider.call;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.lark.shadow.black.BlackShadow;

public class ProviderCaller {

    public static Bundle callAuthority(String authority, String method, String arg, Bundle bundle) {
        try {
            // Uses the BlackShadow context and five retries; any IllegalAccessException is printed
            // and turned into a null result.
            return callAuthorityInContext(authority, BlackShadow.getContext(), method, arg, bundle, 5);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Bundle callAuthorityInContext(String authority, Context context
            , String method, String arg, Bundle bundle, int times) throws IllegalAccessException {
        return ContentProviderHelper.call(context,
                Uri.parse("content://" + authority),
                method, arg, bundle, times);
    }
}
