/*
 * Stand-in for android.support.v4.content.FileProvider of the Android support library, which no
 * registry serves (support-v4 r7 has none). Only the member the app calls; it is not a
 * ContentProvider and is not declared in the manifest.
 */
package android.support.v4.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {

    /**
     * Returns content://&lt;authority&gt;&lt;absolute file path&gt;.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        // The support library maps the file through the paths configured for the authority and
        // throws IllegalArgumentException outside them. This stub uses the absolute path as it is.
        return new Uri.Builder()
                .scheme("content")
                .authority(authority)
                .path(file.getAbsolutePath())
                .build();
    }
}
