/*
 * Drives the com.google.ads.interactivemedia.pal NonceGenerator only through reflection, so this
 * code has no compile-time dependency on that library. The constructor loads the class and builds
 * an instance from the Context. Every later method looks up a method by name on that instance and
 * invokes it, printing the stack trace of any failure instead of throwing. Callbacks flow the
 * other way through a dynamic Proxy that implements the library's callback interface and forwards
 * by method name to an AdNonceGeneratorCallback. registerNonceGeneratorCallback must run before
 * unregisterNonceGeneratorCallback, which reuses the proxy and interface class it stores.
 */
package tv.zenmetor.analytics.ad;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import tv.zenmetor.logger.LoggerManager;

public class AdNonceGenerator {

    static public String CURRENT_CLASS_NAME = "BpkAdNonceGenerator";

    /**
     * nonceCallbackClass is set only by registerNonceGeneratorCallback and stays null until that
     * call succeeds.
     */
    private Class nonceGeneratorClass, nonceCallbackClass;
    /**
     * nonceGenerator stays null if construction failed; each later reflective call then throws
     * inside its try and only prints a stack trace.
     */
    private Object nonceCallbackProxy, nonceGenerator;

    public interface AdNonceGeneratorCallback {
        void onNonceGeneration(String nonce);
        void onNonceGenerationFailure(Exception error);
    }

    /**
     * Dispatches by method name alone, casting args[0] to String or Exception; any other method
     * called on the proxy does nothing and returns null.
     */
    private static Object dispatchNonceCallback(AdNonceGeneratorCallback listener, Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getName().equals("onNonceGeneration")) {
            listener.onNonceGeneration((String) args[0]);
        }
        else if (method.getName().equals("onNonceGenerationFailure")) {
            listener.onNonceGenerationFailure((Exception) args[0]);
        }
        return null;
    }

    public AdNonceGenerator(Context context) {
        try {
            nonceGeneratorClass = Class.forName("com.google.ads.interactivemedia.pal.NonceGenerator");
            // NoSuchMethodException means the class was found but its Context constructor was not,
            // which is the case the keep-rule message covers; a missing class goes to the generic
            // catch and only prints a stack trace.
            Constructor nonceGeneratorConstructor = nonceGeneratorClass.getConstructor(Context.class);
            nonceGenerator = nonceGeneratorConstructor.newInstance(context);
        } catch (NoSuchMethodException e) {
            LoggerManager.getInstance().printErrorLogs(CURRENT_CLASS_NAME, "Please add \"-keep class com.google.ads.interactivemedia.pal.** { *; }\" to your proguard rules.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void generateNonce() {
        try {
            // getDeclaredMethod finds only methods declared on the runtime class itself, not
            // inherited ones, and the parameter list must match exactly.
            Method generateNonce = nonceGenerator.getClass().getDeclaredMethod("generateNonce");
            generateNonce.invoke(nonceGenerator);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void registerNonceGeneratorCallback(AdNonceGeneratorCallback listener) {
        try {
            nonceCallbackClass = Class.forName("com.google.ads.interactivemedia.pal.NonceGenerator$NonceGeneratorCallback");
            // The lambda captures listener. Each call builds a new proxy and overwrites the stored
            // one, so only the latest proxy can be unregistered.
            nonceCallbackProxy = Proxy.newProxyInstance(nonceCallbackClass.getClassLoader(), new Class[] {nonceCallbackClass}, (proxy, method, args) -> dispatchNonceCallback(listener, proxy, method, args));
            Method registerCallback = nonceGenerator.getClass().getDeclaredMethod("registerNonceGeneratorCallback", nonceCallbackClass);
            registerCallback.invoke(nonceGenerator, nonceCallbackProxy);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reset() {
        try {
            Method reset = nonceGenerator.getClass().getDeclaredMethod("reset");
            reset.invoke(nonceGenerator);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each public setter delegates to the helper that matches its parameter types: String, two
     * Strings, int or boolean.
     */
    public final void setDescriptionURL(String descriptionUrl) {
        invokeStringSetter("setDescriptionURL", descriptionUrl);
    }

    public final void setOmidPartner(String omidPartnerName, String omidPartnerVersion) {
        invokeStringPairSetter("setOmidPartner", omidPartnerName, omidPartnerVersion);
    }

    public final void setOmidVersion(String omidVersion) {
        invokeStringSetter("setOmidVersion", omidVersion);
    }

    public final void setPlayerType(String playerType) {
        invokeStringSetter("setPlayerType", playerType);
    }

    public final void setPlayerVersion(String playerVersion) {
        invokeStringSetter("setPlayerVersion", playerVersion);
    }

    public final void setPpid(String ppid) {
        invokeStringSetter("setPpid", ppid);
    }

    public final void setVideoPlayerHeight(int videoPlayerHeight) {
        invokeIntSetter("setVideoPlayerHeight", videoPlayerHeight);
    }

    public final void setVideoPlayerWidth(int videoPlayerWidth) {
        invokeIntSetter("setVideoPlayerWidth", videoPlayerWidth);
    }

    public final void setWillAdAutoPlay(boolean willAdAutoPlay) {
        invokeBooleanSetter("setWillAdAutoPlay", willAdAutoPlay);
    }

    public final void setWillAdPlayMuted(boolean willAdPlayMuted) {
        invokeBooleanSetter("setWillAdPlayMuted", willAdPlayMuted);
    }

    /**
     * Unregisters the stored proxy; before registerNonceGeneratorCallback has run,
     * nonceCallbackClass is null, and the lookup fails inside the try.
     */
    public void unregisterNonceGeneratorCallback(AdNonceGeneratorCallback listener) {
        try {
            Method unregisterCallback = nonceGenerator.getClass().getDeclaredMethod("unregisterNonceGeneratorCallback", nonceCallbackClass);
            unregisterCallback.invoke(nonceGenerator, nonceCallbackProxy);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each helper looks up the setter with an exact parameter type, so int.class and boolean.class
     * require the target to declare primitive parameters, not Integer or Boolean.
     */
    private void invokeStringSetter(String name, String argument) {
        try {
            Method setter = nonceGenerator.getClass().getDeclaredMethod(name, String.class);
            setter.invoke(nonceGenerator, argument);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void invokeStringPairSetter(String name, String argument1, String argument2) {
        try {
            Method setter = nonceGenerator.getClass().getDeclaredMethod(name, String.class, String.class);
            setter.invoke(nonceGenerator, argument1, argument2);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void invokeIntSetter(String name, int argument) {
        try {
            Method setter = nonceGenerator.getClass().getDeclaredMethod(name, int.class);
            setter.invoke(nonceGenerator, argument);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void invokeBooleanSetter(String name, boolean argument) {
        try {
            Method setter = nonceGenerator.getClass().getDeclaredMethod(name, boolean.class);
            setter.invoke(nonceGenerator, argument);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
