/*
 * Packs a controller name and an event string into an Android Bundle under the keys
 * "ControllerName" and "event", and either returns it or passes it straight to
 * IFSNativeActivityImpl.invokeBundleSynchronious; callSimpleBundle instead looks the controller up
 * through IFSControllerManager and runs one "command" on it.
 */
package com.raltario.common.Utils;

import android.os.Bundle;

import com.raltario.common.IFSControllerManager;
import com.raltario.common.IFSIController;
import com.raltario.common.IFSLog;
import com.raltario.common.IFSNativeActivityImpl;

public class IFSEventBundle {
    private static String TAG = "IFSEventBundle";

    public static Bundle BuildBundle(String ControllerName, String event)
    {
        Bundle bundle = new Bundle();
        bundle.putString("ControllerName", ControllerName);
        bundle.putString("event", event);
        return bundle;
    }

    public static void BuildBundleAndInvoke(String ControllerName, String event)
    {
        Bundle bundle = new Bundle();
        bundle.putString("ControllerName", ControllerName);
        bundle.putString("event", event);
        IFSNativeActivityImpl.invokeBundleSynchronious( bundle);
    }

    public static void callSimpleBundle(String controllerName, String action) {
        IFSIController controller =  IFSControllerManager.getInstance().findController(controllerName);
        if(controller == null) {
            IFSLog.e(TAG, "no controller :" + controllerName);
        }
        else
        {
            Bundle bundle = new Bundle();
            bundle.putString("command", action);
            // retval is an empty Bundle handed to the controller to fill in, but its contents are
            // discarded when the method returns.
            Bundle retval = new Bundle();

             controller.runCommand(bundle, retval);
        }
    }

                                
}
