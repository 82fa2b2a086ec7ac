/*
 * A ContentProvider declared in the manifest and used only as a hook at process start. In onCreate
 * it reads the meta-data declared on its own manifest entry and passes that Bundle to the
 * AppInitializer singleton, which discovers the components from it. Every data method answers with
 * nothing.
 */
package app.init;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import errors.InitializationException;

/**
 * Started with the app's process, before any activity or service: hands its own meta-data from the
 * manifest to AppInitializer. It serves no content.
 */
public final class InitializationProvider extends ContentProvider {
    @Override
    public final boolean onCreate() {
        Context context = getContext();
        try {
            // Names this provider's own manifest entry, so the meta-data read is the one declared
            // on it; the Bundle is null if the entry declares none.
            ComponentName self = new ComponentName(context, InitializationProvider.class);
            AppInitializer.getInstance(context).discoverComponents(
                    context.getPackageManager().getProviderInfo(self, PackageManager.GET_META_DATA).metaData);
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException is checked and onCreate cannot declare it, so it is wrapped;
            // thrown here, it fails the process start.
            throw new InitializationException(e);
        }
        // True tells the system the provider loaded; this method has no path that returns false.
        return true;
    }

    /**
     * Query, getType, insert, delete and update all return null or 0, because no data stands
     * behind this provider.
     */
    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
