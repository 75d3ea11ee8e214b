/*
 * Runs the app's single native activity and bridges Android to native code through JNI. Static
 * controller classes are initialised when the class loads, and onCreate then sets up in a fixed
 * order: shared instance, optional clock sync, Qt class loader and delegate, native libraries,
 * window and surface layout, and finally broadcast receivers and the controller manager. After
 * that, platform callbacks are handed to private native methods: sensors, keys, text, layout,
 * activity results, new intents, broadcasts and permission results. Static wrappers reach native
 * code through the instance stored in onCreate, so they only work once onCreate has started.
 */
package com.raltario.common;

import android.app.NativeActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.raltario.common.Utils.IFSEventBundle;

import dalvik.system.DexClassLoader;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipFile;

import org.qtproject.qt5.android.QtActivityDelegate;
import org.qtproject.qt5.android.QtNative;

/**
 * Also serves as the handler for dynamic proxies, routing their calls to native code, and as a
 * sensor listener that forwards readings.
 */
public class IFSNativeActivityImpl extends NativeActivity implements java.lang.reflect.InvocationHandler, SensorEventListener
{
  static {
    // Each forName call runs that controller's static initialiser when this class is initialised,
    // before any activity instance exists; controllers not present in the build are only logged.
    staticControllerInitilization("com.raltario.common.IFSGenericController");
    staticControllerInitilization("com.raltario.common.IFSAndroidVoiceRecognitionController");
    staticControllerInitilization("com.raltario.common.IFSKeyboardController");
    staticControllerInitilization("com.raltario.common.IFSAdsController");
    staticControllerInitilization("com.raltario.common.IFSPushNotificationsController");
  }

  private static String TAG = "IFSNativeActivityImpl";
  /**
   * Set at the start of onCreate and never reset here; every static wrapper below dereferences it
   * directly, so they need onCreate to have run.
   */
  private static IFSNativeActivityImpl m_instance = null;
  /**
   * Destroyed in onDestroy when non-null.
   */
  private Process m_debuggerProcess;
  /**
   * Returned as-is by acquireVideoSurface for any requested name; starts null.
   */
  private Surface mVideoSurface = null;

  /**
   * Local time of onCreate in colon-separated year-to-second form with milliseconds; null until
   * onCreate runs.
   */
  private String m_strBootTime;

  /**
   * One receiver shared by every filter registered below, so the single unregisterReceiver call in
   * onDestroy drops all of them at once.
   */
  private BroadcastReceiver m_BroadcastReceiver;

  /**
   * Logs a warning when called before onCreate but still returns null, so callers must check.
   */
  public static IFSNativeActivityImpl getInstance()
  {
    if ( m_instance == null )
      IFSLog.w(TAG, "null Instance !!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    return m_instance;
  }

  /**
   * SystemProperties is not public API, so it is reached by reflection. The comma-separated
   * characteristics value is scanned: any entry equal to "tv" gives false, otherwise true. For
   * example "tv,nosdcard" gives false and "default" gives true. Any exception, including a null
   * value reaching split, also gives false.
   */
  public boolean isAOSPBox()
  {
    try {
      Class<?> cls = Class.forName("android.os.SystemProperties");
      Method mthd = cls.getMethod("get", new Class[]{String.class});
      String res = (String)mthd.invoke(cls, "ro.build.characteristics");
      for (String cur_id : res.split(",")) {
        if ("tv".equals(cur_id)) {
          return false;
        }
      }
      return true;

    } catch (Exception e) {
      IFSLog.w(TAG,"Failed to read ro.build.characteristics");
      return false;
    }
  }

  /**
   * Answered by the native side; isCompanion decides the window background and which broadcasts
   * are registered.
   */
  public native boolean isUIEnable();
  public native boolean isPhone();
  public native boolean isTablet();
  public native boolean isCompanion();

  /**
   * Native sinks for the Android callbacks below; each is called from exactly one forwarding
   * method in this class.
   */
  private native void JNIOnBroadcastReceived(final android.content.Intent aIntent);
  private native void JNIOnSensorEvent(int aTy, float[] aValue);
  private native void JNIOnKeyboardLayoutChanged(int aWidth, int aHeight);
  private native void JNIOnActivityResult(int aRequestCode, int aResultCode, android.content.Intent aData);

  public native void JNIOnNewIntent(android.content.Intent aData);
  /**
   * Backs invoke for every proxied method except Object.equals.
   */
  private native Object JNIInvoke(java.lang.Object aProxy, java.lang.reflect.Method aMethod, Object[] aArgs);
  private native void JNIText(String aString);

  private native void JNILockDatabase(String aString);
  private native void JNIUnlockDatabase(String aString);
  private native void JNIInvokeBundle(Object aBundle);
  private native void JNIInvokeBundleSynchronious(Object aBundle);

  /**
   * These four static entry points let code without an activity reference reach native code
   * through m_instance.
   */
  public static void lockDatabase(String name) {
    m_instance.JNILockDatabase(name);
  }

  public static void unlockDatabase(String name) {
    m_instance.JNIUnlockDatabase(name);
  }

  /**
   * Both bundle paths hand the Bundle to native code unchanged; they differ only in which native
   * entry point receives it.
   */
  public static void invokeBundle(Bundle aBundle) {
    m_instance.JNIInvokeBundle(aBundle);
  }

  public static void invokeBundleSynchronious(Bundle aBundle) {
    m_instance.JNIInvokeBundleSynchronious(aBundle);
  }

  public native void punchHole(Surface surface);

  /**
   * Order matters. Qt's class loader and delegate must be in place and the native libraries loaded
   * before super.onCreate. setContentView and the layout lookups must follow super.onCreate.
   * Receivers and controllers are registered last, outside the try, so they run even when setup
   * failed and finish() was requested.
   */
  protected void onCreate(Bundle savedInstanceState) {
    // Set first so getInstance and the static wrappers work for anything called during the rest of
    // setup.
    m_instance = this;

    // Now that QtNativeActivity and Application have been instanciated, let's pass all the object we couldn't
    // through constructor
    try
    {
      ((IFSApplication)getApplicationContext()).setActivity(this);
    }
    catch(Exception e)
    {
      IFSLog.e(TAG, "initilization issue : " + e.getMessage());
    }

    // Measure boot time
    Date d = new Date();
    // Uses the default locale and time zone; only stored and logged.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss.SSS");
    m_strBootTime = sdf.format(d);
    IFSLog.d(TAG, "boot time is " + m_strBootTime);

    // Get a real metrics object.
    DisplayMetrics displayMetrics = new DisplayMetrics();
    // getMetrics reports the area available to the app; these values later feed
    // QtNative.setDisplayMetrics.
    IFSNativeActivityImpl.this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

    // Get a size.
    int height = displayMetrics.heightPixels;
    int width = displayMetrics.widthPixels;
    float xDensity = displayMetrics.xdpi;
    float yDensity = displayMetrics.ydpi;
    IFSLog.d(TAG, "Screen DEBUG");
    IFSLog.d(TAG, "Screen width: " + width);
    IFSLog.d(TAG, "Screen height: " + height);
    IFSLog.d(TAG, "Screen height density : " + xDensity);
    IFSLog.d(TAG, "Screen height density: " + yDensity);

    if (Build.VERSION.SDK_INT >= 16) {
      // Get a real metrics object.
      DisplayMetrics displayMetricsReal = new DisplayMetrics();
      // getRealMetrics includes system decoration areas, so it can exceed the values above; here
      // it is only logged.
      IFSNativeActivityImpl.this.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetricsReal);
      IFSLog.d(TAG, "Screen REAL width: " + displayMetricsReal.widthPixels);
      IFSLog.d(TAG, "Screen REAL height: " + displayMetricsReal.heightPixels);
    }

    // Force datetime to current NTP datetime
    if (BuildConfig.DATE.contains("ntp")) {
      String strDate = BuildConfig.DATE;
      for (int i = 0; i < 3 && strDate.contains("ntp"); i++) {
        IFSLog.d(TAG, "Using ntp to set date");
        SntpClient client = new SntpClient();
        if (client.requestTime("0.pool.ntp.org", 10000)) {
          // The NTP time is taken at the reference elapsed-time mark, so the time since then is
          // added. Example: NTP 1,000,000 ms at elapsed 500, current elapsed 800, giving 1,000,300
          // ms.
          long now = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
          Date date = new Date(now);
          // Produces the compact date.time form that is passed to the shell's date -s.
          strDate = new SimpleDateFormat("yyyyMMdd.HHmmss", Locale.getDefault()).format(date);
        } else {
          IFSLog.w(TAG, "Getting date fail ...");
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {
          }
        }
      }

      // strDate only loses the marker after a successful request, so without a success the clock
      // is left alone.
      if ((strDate.length() > 0) && (! strDate.contains("ntp"))) {
        IFSLog.d(TAG, "try to set date : " + strDate);
        try {
          // Needs a su binary; commands are written to the root shell's stdin, and waitFor blocks
          // onCreate until that shell exits. Failures are logged and startup continues.
          Process process = Runtime.getRuntime().exec("su");
          DataOutputStream os = new DataOutputStream(process.getOutputStream());
          os.writeBytes("date -s " + strDate);
          os.writeBytes("exit\n");
          os.writeBytes("exit\n");
          os.flush();
          process.waitFor();
          IFSLog.d(TAG, "Date changed !");
        } catch (Exception e) {
          IFSLog.w(BuildConfig.TAG, "Changing date fail ...");
          e.printStackTrace();
        }
      }
    }

    // Load the bundled Qt jars through a dedicated class loader
    String qtJar = getApplicationInfo().dataDir + "/jar/QtAndroid-bundled.jar" + File.pathSeparator;
    // Optimised dex output goes to the app-private "outdex" directory. The parent is the app's own
    // loader, so classes not in the jars still resolve.
    ClassLoader classLoader = new DexClassLoader(qtJar + getApplicationInfo().dataDir + "/jar/QtAndroidAccessibility-bundled.jar", getDir("outdex", Context.MODE_PRIVATE).getAbsolutePath(), null, getClassLoader());

    // The loader must be registered with QtNative before the delegate class is loaded through it.
    QtNative.setClassLoader(classLoader);
    try{
      // Load or instantiation failures are only logged, and onCreate continues without a delegate.
      Class<?> delegateClass =  classLoader.loadClass("org.qtproject.qt5.android.QtActivityDelegate");
      org.qtproject.qt5.android.QtNative.setActivity(this, (org.qtproject.qt5.android.QtActivityDelegate) delegateClass.newInstance());
    }
    catch (ClassNotFoundException e)
    {
      // handle the exception
      IFSLog.e(TAG, "Class org.qtproject.qt5.android.QtActivityDelegate not found: " + e.getMessage());
    }
    catch (InstantiationException e)
    {
      // handle the exception
      IFSLog.e(TAG, "Cannot instanciate org.qtproject.qt5.android.QtActivityDelegate : " + e.getMessage());
    }
    catch (IllegalAccessException e)
    {
      // handle the exception
      IFSLog.e(TAG, "Cannot access org.qtproject.qt5.android.QtActivityDelegate : " + e.getMessage());
    }

    try {
      // Libraries load in array order, so each must come after any library it links against.
      String[] m_libs = BuildConfig.LIBS;
      for (int i = 0; i < m_libs.length; i++) {
        IFSLog.d(BuildConfig.TAG, "Try to load " + m_libs[i]);
        System.loadLibrary(m_libs[i]);
      }

      // The app-area size is passed both as the screen size and as the available size.
      QtNative.setDisplayMetrics(displayMetrics.widthPixels, displayMetrics.heightPixels,
          displayMetrics.widthPixels, displayMetrics.heightPixels,
          displayMetrics.xdpi, displayMetrics.ydpi, displayMetrics.scaledDensity, displayMetrics.density);
      // For two build flavors only, an external service is started by explicit component name.
      if (BuildConfig.FLAVOR.equals("CustoBBoxMiami") ||
          BuildConfig.FLAVOR.equals("CustoBBoxBrooklyn")) {
        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(new ComponentName("com.rtrk.comedia.service",
            "com.rtrk.comedia.service.RemoteServiceComedia"));
        startService(serviceIntent);
      }

      IFSLog.d(BuildConfig.TAG, "IFSNativeActivityImpl: super.onCreate");
      // Runs only after Qt setup and library loading above have finished.
      super.onCreate(savedInstanceState);
      if (getWindow() != null) {
        // Passing null gives the window's surface back from the native activity, leaving rendering
        // to the views in the layout set below.
        getWindow().takeSurface(null);
        if (isCompanion())
          getWindow().setBackgroundDrawableResource(android.R.color.black );
        else
          getWindow().setBackgroundDrawableResource(android.R.color.transparent );
        // Pan mode shifts the window when the soft keyboard opens instead of resizing it;
        // onGlobalLayout reports the covered height.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
      }
      // Create layout

      setContentView(R.layout.texture);

      // Both lookups depend on setContentView above; m_parentLayout must be set before addUIView
      // uses it.
      m_RootLayout = (FrameLayout) findViewById(R.id.root_layout);

      m_parentLayout = (FrameLayout) findViewById(R.id.surface_container);
      addUIView();

      // Focus goes to the overlay surface so key input reaches it, and bringToFront stacks it
      // above the window.
      m_OverlaySurfaceView.requestFocus();
      bringToFront();

    } catch (Exception e) {
      e.printStackTrace();
      // Any exception in library loading or layout setup ends here: a toast is shown and the
      // activity finishes.
      Toast.makeText(this, "Failed to initialize application", Toast.LENGTH_LONG).show();
      finish();
    }

    // Creates the shared receiver; registerReceiver(IntentFilter) needs this to have run first.
    registerAllIntentReceiver();
    IFSControllerManager.getInstance().init(this);
  }

  /**
   * Puts the overlay surface above the window. Media-overlay ordering is cleared first because the
   * two z-order modes are alternatives. Does nothing while no overlay exists.
   */
  public void bringToFront()
  {
    if ( m_OverlaySurfaceView != null )
    {
      m_OverlaySurfaceView.setZOrderMediaOverlay(false);
      m_OverlaySurfaceView.setZOrderOnTop(true);
    }
  }

  /**
   * Copies a fixed-ABI library entry out of the APK zip into dataDir/lib and loads it by absolute
   * path. The copy uses 4 KB chunks, and a running total is logged when the counter, which starts
   * at 1, hits a multiple of 32: first after 31 chunks (at most 126,976 bytes), then every 32
   * chunks. Any failure is logged and the load is skipped.
   */
  public void extractLibs() {
    try {
      IFSLog.w(TAG, "extract libvlcjni.so from apk");

      PackageManager pm = getPackageManager();
      String appFile = pm.getApplicationInfo(getPackageName(), 0).sourceDir;
      String libFile = pm.getApplicationInfo(getPackageName(), 0).nativeLibraryDir + "/libvlcjni.so";
      String outDir = getApplicationInfo().dataDir + "/" + "lib";
      String outFile = outDir + "/" + "libvlcjni.so";
      IFSLog.w(TAG, "apk " + appFile + " in lib/armeabi-v7a/libvlcjni.so out " + outFile);

      String libName = "lib/armeabi-v7a/libvlcjni.so";
      ZipFile file = new ZipFile(appFile);

      InputStream source = file.getInputStream(file.getEntry(libName));
      FileOutputStream target = null;

      File ddir = new File(outDir);
      ddir.mkdirs();
      IFSLog.w(TAG, "dir created");
      target = new FileOutputStream(outFile);

      byte[] buf = new byte[4096];
      int l;
      int t = 0;
      int i = 1;
      IFSLog.w(TAG, "start write");
      while ((l = source.read(buf)) > 0){
        t = t + l;
        i = i + 1;
        if ((i % 32) == 0) {
          IFSLog.d(TAG, "total " + t);
        }
        target.write(buf, 0, l);
      }
      IFSLog.w(TAG, "extracted libvlcjni.so from apk");
      System.load(outFile);
      IFSLog.w(TAG, "libvlcjni.so loaded");
      source.close();
      file.close();
      target.close();
    }
    catch(Exception e)
    {
      IFSLog.w(BuildConfig.TAG, "extract libvlcjni failed ...");
      e.printStackTrace();
    }

  }

  /**
   * Only the sensor type and raw values cross to native code; the timestamp and accuracy are
   * dropped.
   */
  public void onSensorChanged(SensorEvent event)
  {
    JNIOnSensorEvent(event.sensor.getType() ,event.values);
  }

  public void onAccuracyChanged(Sensor sensor, int accuracy) {}

  /**
   * Runs on every layout pass. The keyboard height is estimated as the screen height minus the
   * visible frame height. Example: screen 1920, visible frame 1100, giving 820, sent with the
   * visible width.
   */
  @Override
  public void onGlobalLayout()
  {
    // Initialize size values
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

    Rect frame = new Rect();
    Point screenSize = new Point();
    View decor_view = getWindow().getDecorView();
    Display display = wm.getDefaultDisplay();

    // Display.getSize does not exist below API 13, so the older width and height getters are used
    // there.
    if (android.os.Build.VERSION.SDK_INT < 13) {
      screenSize = getSize(display);
    } else {
      display.getSize(screenSize);
    }

    decor_view.getWindowVisibleDisplayFrame(frame);
    JNIOnKeyboardLayoutChanged(frame.width(), screenSize.y - frame.height());
  }

  private Point getSize(Display display)
  {
    Point p = new Point();
    p.x = display.getWidth();
    p.y = display.getHeight();
    return p;
  }

  /**
   * Stops the debugger process and unregisters the receiver, logging the error if it was never
   * registered, then calls super. The process then exits, so no code runs after this and any other
   * activity in the process ends too.
   */
  @Override
  public void onDestroy()
  {
    // Stop debugger process if it have been instanciated
    if (m_debuggerProcess != null)
    {
      m_debuggerProcess.destroy();
    }
    if (m_BroadcastReceiver != null)
    {
      try{
        unregisterReceiver(m_BroadcastReceiver);
      }
      catch(Exception e)
      {
        IFSLog.e(TAG,"cannot unregisterReceiver " + e.toString());
      }
    }
    super.onDestroy();
    // Kill Application when Activity is not running anymore
    System.exit(0);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // Losing focus requests hiding; regaining it requests showing.
    setStatusBarVisibility(!hasFocus);
    super.onWindowFocusChanged(hasFocus);
  }

  /**
   * Acts on two product identifiers only; other devices are untouched. The first sets a system
   * property through a root shell, the second sends an extra to the system UI service. Both send
   * the negation of hide, so hiding sends false. Failures are logged only.
   */
  private void setStatusBarVisibility(boolean hide) {
    if ("g02ref".equals(android.os.Build.PRODUCT)) {
      try {
        Process process = Runtime.getRuntime().exec("su");
        DataOutputStream os = new DataOutputStream(process.getOutputStream());
        os.writeBytes("setprop mbx.hideStatusBar.enable " + (hide?false:true) + "\n");
        os.flush();
        os.writeBytes("exit\n");
        os.flush();
        os.writeBytes("exit\n");
        os.flush();
        process.waitFor();
      } catch (Exception e) {
        IFSLog.w(TAG, "Hide/Show amlogic statusbar fail ...");
        e.printStackTrace();
      }
    } else if ("px36".equals(android.os.Build.PRODUCT)) {
      try {
        // Try to hide/show status bar
        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(new ComponentName("com.android.systemui", "com.android.systemui.SystemUIService"));
        serviceIntent.putExtra("hide_system_ui", hide?false:true);
        startService(serviceIntent);
      } catch (Exception e) {
        IFSLog.w(TAG, "Hide/Show technicolor statusbar fail ...");
        e.printStackTrace();
      }
    }
  }

  /**
   * Forwarded to native code before the superclass sees the result.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    IFSLog.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
    JNIOnActivityResult(requestCode, resultCode, data);
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * If the intent's selector carries the music-app category, the intent is rewritten into a VIEW
   * of the media player URI, stopping at the first match. Every intent, rewritten or not, is then
   * forwarded to native code and the result is set to OK.
   */
  @Override
  public void onNewIntent(Intent intent) {
    if ( intent.getSelector() != null && intent.getSelector().getCategories() != null) {
      // Redirect music app launches to the media player
      final Iterator<String> iter =
          intent.getSelector().getCategories().iterator();

      while(iter.hasNext()){
        String name = iter.next();
        IFSLog.d(TAG, "onNewIntent : " + name);

        if ( name.equals(Intent.CATEGORY_APP_MUSIC) )
        {
          intent.setDataAndNormalize(Uri.parse("smartui://mediaplayer"));
          intent.setAction("android.intent.action.VIEW");
          break;
        }
      }

    }
    IFSLog.d(TAG, "onNewIntent");
    JNIOnNewIntent(intent);
    setResult(RESULT_OK);
    super.onNewIntent(intent);
  }

  /**
   * Only Object.equals is answered locally, because native code cannot compare proxies. hashCode,
   * toString and all interface methods go through JNIInvoke.
   */
  @Override
  public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws Throwable {
    if ( m.getDeclaringClass().getSimpleName().equals("Object"))
    {
      if ( m.getName().equals("equals"))
        return equalsInternal(proxy, args[0]);
    }
    return JNIInvoke(proxy, m, args);
  }

  /**
   * True for any non-null argument whose runtime class is the proxy's class. Two proxies sharing a
   * generated proxy class therefore compare equal whatever their handler is.
   */
  private boolean equalsInternal(Object proxy, Object obj){

    if (obj == null){
      return false;
    }

    if (obj.getClass() != proxy.getClass()) {
      IFSLog.d(TAG, "not the same class");
      return false;
    }

    return true;
  }

  /**
   * Registers one filter per action, all on the same receiver. Package-state actions use the
   * "package" scheme, since a filter with a data scheme only matches intents whose data uses that
   * scheme. Connectivity changes are always registered; every other group only when not a
   * companion.
   */
  private void registerAllIntentReceiver()
  {
    m_BroadcastReceiver = new IFSBroadcastReceiver2();

    String[] packageStateActions = {"android.intent.action.QUERY_PACKAGE_RESTART", "android.intent.action.PACKAGE_DATA_CLEARED"};
    for (String event : packageStateActions) {
      registerIntentReceiver(event, "package");
    }

    /* Standard intent     */
    // Network connectivity change
    registerIntentReceiver("android.net.conn.CONNECTIVITY_CHANGE");
    
    if(!isCompanion())
    {
      /* Special scheme data intent     */
      /* Application management         */
      String[] packageActions = {Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_CHANGED, "android.intent.action.PACKAGE_FIRST_LAUNCH", Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_REPLACED};
      registerIntentReceiver(packageActions, "package");

      /* Media management               */
      String[] mediaActions = {Intent.ACTION_MEDIA_BAD_REMOVAL, Intent.ACTION_MEDIA_CHECKING, Intent.ACTION_MEDIA_EJECT, Intent.ACTION_MEDIA_MOUNTED, Intent.ACTION_MEDIA_NOFS, Intent.ACTION_MEDIA_REMOVED, Intent.ACTION_MEDIA_SHARED, Intent.ACTION_MEDIA_UNMOUNTABLE, Intent.ACTION_MEDIA_UNMOUNTED};

      registerIntentReceiver(mediaActions, "file");
      /* Just  standard  intent */
      String[] standardActions = {
          "android.hardware.usb.action.USB_ACCESSORY_ATTACHED"
          , "android.hardware.usb.action.USB_ACCESSORY_DETACHED"
          , "android.hardware.usb.action.USB_DEVICE_ATTACHED"
          , "android.hardware.usb.action.USB_DEVICE_DETACHED"
          , "fr.bouyguestelecom.tv.NOTIFICATION"
          , "fr.bouyguestelecom.tv.eligibility.TV_PROFILE_CHANGE"
          , "fr.bouyguestelecom.tv.middleware.action.LOCK_UI"
          , "fr.bouyguestelecom.tv.middleware.action.UNLOCK_UI"
          , "fr.bouyguestelecom.tv.middleware.action.APPLY"
          , "com.rtrk.comedia.service.power_short_press"
          , "com.rtrk.comedia.service.power_long_press"
          , Intent.ACTION_DREAMING_STARTED
          , Intent.ACTION_DREAMING_STOPPED
      };

      for (String event : standardActions) {
        registerIntentReceiver(event);
      }

      /* Ecran/Systeme management       */
      String[] screenActions = {Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_SHUTDOWN};

      registerIntentReceiver(screenActions);

      /* Date/Time Management */
      String[] timeActions = {Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED};
      registerIntentReceiver(timeActions);
    }

  }

  /**
   * Null until onCreate has formatted it.
   */
  public String getBootTime()
  {
    return m_strBootTime;
  }

  /**
   * The exception is caught for each action, so one failed registration does not stop the rest.
   */
  public void registerIntentReceiver(String aIntent)
  {
    try{
      IntentFilter filter = new IntentFilter();
      filter.addAction(aIntent);
      this.registerReceiver(m_BroadcastReceiver, filter);
    }
    catch(Exception e)
    {
      IFSLog.e(TAG, e.toString() +" cannot registerIntent : " + aIntent);
    }
  }

  private void registerIntentReceiver(String[] actions) {
    for (String event : actions) {
      registerIntentReceiver(event);
    }
  }

  /**
   * Uses the caller's filter with the shared receiver; unlike the other register methods,
   * exceptions reach the caller.
   */
  public void registerReceiver(IntentFilter intentFilter)
  {
    this.registerReceiver(m_BroadcastReceiver, intentFilter);
  }

  /**
   * The filter matches only intents whose data URI has the given scheme, such as package or media
   * mount events.
   */
  private void registerIntentReceiver(String aIntent, String aScheme)
  {
    try{
      IntentFilter filter = new IntentFilter();
      filter.addAction(aIntent);
      filter.addDataScheme(aScheme);
      this.registerReceiver(m_BroadcastReceiver, filter);
    }
    catch(Exception e)
    {
      IFSLog.e(TAG, e.toString() + " cannot registerIntent : " + aIntent + " with Scheme : " + aScheme);
    }
  }

  private void registerIntentReceiver(String[] actions, String aScheme) {
    for (String event : actions) {
      registerIntentReceiver(event, aScheme);
    }
  }

  /**
   * An inner, non-static class, so it can call the activity's private native method; the whole
   * intent is forwarded after logging its action.
   */
  public class IFSBroadcastReceiver2 extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      IFSLog.d(BuildConfig.TAG, "AppReceiver receive broadcast: " + intent.getAction());
      JNIOnBroadcastReceived(intent);
    }

  }

  /**
   * The hidden text view is looked up on every key event. It gets first chance only while
   * selected, and only consumed events stop here. ACTION_MULTIPLE events carry a character string,
   * which goes to native code as text; everything else takes the default path.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    IFSLog.d(TAG, "dispatchKeyEvent");
    IFSTextViewHidden hiddenText = (IFSTextViewHidden) getInstance().findViewById(R.id.hiddentextview);
    if ((hiddenText.isSelected() == true) && hiddenText.dispatchKeyEvent(event))
    {
      IFSLog.d(TAG, "hidden text view catch the text !!!");
      return true;
    }
    else if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
    {
      String character = event.getCharacters();
      IFSLog.d(TAG, "dispatchKeyEvent " + character);
      JNIText(character);
      return true;
    }
    else
    {
      return super.dispatchKeyEvent(event);
    }
  }

  /**
   * The name is ignored, and releasing always reports success without touching the surface.
   */
  public Surface acquireVideoSurface(String name) {
    return mVideoSurface;
  }

  public boolean releaseVideoSurface(String name) {
    return true;
  }

  public IFSControllerManager getControllerManager()
  {
    return IFSControllerManager.getInstance();
  }

  /**
   * forName initialises the class, running its static block; only a missing class is caught and
   * logged.
   */
  private static void staticControllerInitilization(String aName)
  {
    try
    {
      Class.forName(aName);
    }
    catch(ClassNotFoundException e)
    {
      // Can happen if a controller is declared but not implemented
      IFSLog.d(TAG, "unknown controller " + aName);
    }
  }

  /**
   * Defaults the max time to 200.
   */
  public void IFSrunOnUiThread(String aCallStack, IFSRunnable IFSaction)
  {
    IFSrunOnUiThread(aCallStack, IFSaction, 200);
  }

  void IFSrunOnUiThread(String aCallStack, IFSRunnable IFSaction, long aMaxTime)
  {
    // Description and limit are stored on the runnable before it is queued; runOnUiThread runs it
    // at once when already on the UI thread.
    IFSaction.setDescription(aCallStack);
    IFSaction.setMaxTime(aMaxTime);
    runOnUiThread(IFSaction);
  }

  /**
   * The caller must pass an array of at least two ints. Any exception, such as a null overlay
   * between removeUIView and addUIView, yields 0,0.
   */
  public void getWindowPosition(int[] aPostition)
  {
    try
    {
      m_OverlaySurfaceView.getLocationOnScreen(aPostition);
    }
    catch(Exception e)
    {
      aPostition[0] = 0;
      aPostition[1] = 0;
    }
  }


  /**
   * Logs each line of a stream until it ends; an IOException only prints its trace and ends the
   * loop.
   */
  private class IFSShowOutputStream implements Runnable
  {
    private final InputStream inputStream;

    IFSShowOutputStream(InputStream inputStream) {
      this.inputStream = inputStream;
    }

    private BufferedReader getBufferedReader(InputStream inputStream) {
      return new BufferedReader(new InputStreamReader(inputStream));
    }

    public void run() {
      IFSLog.i("GDBServer init", "run started : IS : " + inputStream.toString());
      BufferedReader bufferedReader = getBufferedReader(inputStream);
      try {
        String line = "";
        while ((line = bufferedReader.readLine()) != null)  {
          IFSLog.i("GDBServer", line);
        }
      } catch (IOException e) {
        e.printStackTrace();
      }

    }
  }


  // Asynchronous permission callback
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    // Only request code 5151 is handled; any other code is ignored.
    switch (requestCode)
    {
      case 5151: // Location Request
      {
        // Access counts as granted only when the first result is granted; an empty array, as from
        // a cancelled request, is treated as denied.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          IFSLog.d(TAG, "permission grannted");
          // Notify the location controller that access was granted
          invokeBundle(IFSEventBundle.BuildBundle("LocationController", "AccessGranted"));
        }
        else
        {
          IFSLog.d(TAG, "permission not grannted");
          // Notify the location controller that access was denied
          invokeBundle(IFSEventBundle.BuildBundle("LocationController", "AccessDenied"));
        }
      }
    }

  }

  public final boolean isAmazonFireOrAmazonFire2()
  {
    // matches with a plain literal pattern means whole-string equality with the model; the system
    // feature check covers the other device generation.
    if (Build.MODEL.matches("AFTS")) {
      // Fire TV Gen 2
      IFSLog.v(TAG, "Yes, this is a Fire TV Gen 2 device.");
      return true;
    } else if(getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
      // Original Fire TV
      IFSLog.v(TAG, "Yes, this is a Fire TV device.");
      return true;
    } else {
      // Not a Fire TV device
      return false;
    }
  }

  /**
   * Reaches the hidden window manager service through reflection on ServiceManager and
   * IWindowManager.Stub and asks it directly. Any reflective failure leaves the default of true.
   */
  public final boolean hasNavigationBar() {
    boolean hasNavigationBar = true;
    try {
      Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
      Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
      IBinder windowManagerService = (IBinder) getServiceMethod.invoke(serviceManagerClass, "window");
      Class<?> windowManagerStubClass = Class.forName("android.view.IWindowManager$Stub");
      Method asInterface = windowManagerStubClass.getMethod("asInterface", IBinder.class);
      Object windowManagerServiceObj = asInterface.invoke(windowManagerStubClass, windowManagerService);
      Method hasNavigationBarMethod = windowManagerServiceObj.getClass().getMethod("hasNavigationBar");
      hasNavigationBar = (boolean) hasNavigationBarMethod.invoke(windowManagerServiceObj);
    } catch (Exception ex) {
      IFSLog.d(TAG, "Couldn't determine whether the device has a navigation bar -> assuming it has one by default");
    }
    return hasNavigationBar;
  }

  public FrameLayout m_RootLayout;
  /**
   * Null between removeUIView and addUIView; bringToFront and getWindowPosition allow for that.
   */
  private IFSSurfaceView m_OverlaySurfaceView;
  private FrameLayout m_parentLayout;

  /**
   * Drops the overlay and every child of the container, showing black until a new surface is
   * added.
   */
  public void removeUIView()
  {
    m_OverlaySurfaceView = null;
    m_parentLayout.removeAllViews();
    m_parentLayout.setBackgroundColor(Color.BLACK);
  }
  /**
   * Always clears the container first, so repeated calls replace the surface rather than stacking
   * surfaces. Init runs before the view is attached, and the transparent background lets the new
   * surface show through.
   */
  public void addUIView()
  {
    removeUIView();

    // Create surface and add it to layout
    m_OverlaySurfaceView = new IFSSurfaceView(this);
    m_OverlaySurfaceView.Init(this);
    m_parentLayout.addView(m_OverlaySurfaceView);

    // Switch background to transparent
    m_parentLayout.setBackgroundColor(Color.TRANSPARENT);
  }
}
