/*
 * Builds an android.resource URI from a resource id by joining the resource's package, type and
 * entry names, so a bundled resource can be passed wherever a Uri is expected.
 */
package io.solnenor.music.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

public class ResourceHelper {

    public static Uri getUriToResource(Context context, int resId) {
        Resources res = context.getResources();
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + res.getResourcePackageName(resId) + '/'
                + res.getResourceTypeName(resId) + '/'
                + res.getResourceEntryName(resId));
    }
}
