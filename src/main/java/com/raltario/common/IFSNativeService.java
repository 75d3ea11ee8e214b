/*
 * An Android service that loads native libraries when it is created and then starts native code.
 * The libraries come from a string array named in the service's meta-data. The main library path
 * and the entry function name are then handed to onCreateNative. Binding is not supported, and
 * onDestroy calls native teardown before the framework's own cleanup.
 */
package com.raltario.common;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

public class IFSNativeService extends Service {

    private static final String SERVICE_LIBS = "service_libs";
    private static final String MAIN_LIB = "main_lib";

    private static final String TAG = "${#TAG}";
    @Override
    public void onCreate(){
        super.onCreate();
        startNative();
    }

    @Override
    public IBinder onBind( Intent i){
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    private void startNative(){
        try {
            String[] librariesToLoad = getLibrariesToLoad();
            // Each library load is tried on its own, and a failure is printed without stopping the
            // loop; a null list throws here and the outer catch skips onCreateNative.
            for(int i = 0; i < librariesToLoad.length; ++i){
                IFSLog.d(TAG, "Try to load " + librariesToLoad[i]);
                try {
                    System.loadLibrary(librariesToLoad[i]);
                }
                catch(Exception | UnsatisfiedLinkError ex){
                    ex.printStackTrace();
                }
            }

            String mainLib = getMainLibrary();
            // For a main_lib value of "game" this gives nativeLibraryDir + "/libgame.so".
            String lib = getApplicationInfo().nativeLibraryDir+"/lib"+mainLib+".so";
            String function = getFunction();
            IFSLog.d(TAG, "starting "+function+" from library " + lib);
            onCreateNative(lib, function);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected String getMainLibrary() {
        ComponentName cn = new ComponentName(this, getClass());
        String lib = null;
        try {
            // Reads the "main_lib" string from this service's meta-data; any failure leaves the
            // result null.
            ServiceInfo si = getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
            lib =  si.metaData.getString(MAIN_LIB);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lib;
    }

    protected String getFunction() {
        return "main";
    }

    protected String[] getLibrariesToLoad(){
        ComponentName cn = new ComponentName(this, getClass());
        String [] result = null;
        try {
            ServiceInfo si = getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
            // service_libs holds a resource id, which is resolved to a string array of library
            // names.
            result = getResources().getStringArray(si.metaData.getInt( SERVICE_LIBS ));
        }
        catch(Exception exc){
            exc.printStackTrace();
        }
        return result;
    }

    public native void onCreateNative(String libraryname, String function);
    public native void onDestroyNative();

    @Override
    public void onDestroy(){
        // Native teardown runs before super.onDestroy.
        onDestroyNative();
        super.onDestroy();
    }
}
