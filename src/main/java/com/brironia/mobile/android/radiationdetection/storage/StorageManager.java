/*
 * Lazy singleton that keeps the first Context it is given and reports whether the app holds the
 * external-storage write permission.
 */
package com.brironia.mobile.android.radiationdetection.storage;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class StorageManager {

    private static StorageManager storageManager;
    static Context context;

    private StorageManager(Context context){

        this.context=context;

    }

    public static StorageManager getInstance(Context context){
        // Only the first call's context is stored; later arguments are ignored.
        if(storageManager==null)
            storageManager= new StorageManager(context);

        return storageManager;

    }

    /**
     * The activity is not used; the result equals hasPermission.
     */
    public boolean checkForPermission(Activity activity){

        return hasPermission();

    }


      public boolean hasPermission() {
            if (ContextCompat.checkSelfPermission( context,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
                return false;
            return true;
        }

}
