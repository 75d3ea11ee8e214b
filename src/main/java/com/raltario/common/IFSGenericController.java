/*
 * Answers string commands through runCommand: the input Bundle's "command" entry selects one
 * branch, which either writes device facts (telephony identifiers, display geometry, proxy,
 * roaming, foreground package, codec and DRM support) into the output Bundle under keys like
 * "strResult" and "bResult", or performs an action such as hiding the splash screen, changing
 * system UI flags, injecting key events or creating another controller by reflection. A static
 * initializer registers one instance with IFSControllerManager when the class loads. Most branches
 * use m_activity, so init must come before runCommand. HEVC and Widevine results are cached in
 * static fields shared by all instances, and window changes are posted to the UI thread.
 */
package com.raltario.common;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.media.MediaCodecList;
import android.media.MediaDrm;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.ProxySelector;
import java.util.List;
import java.util.UUID;

public class IFSGenericController implements IFSIController
{
	//CLASS MEMBER
	static
	{
		// Runs once at class initialization, so this controller is registered without any explicit
		// call; the instance added here has a null m_activity until init is called on it.
		IFSControllerManager lControllerManager = IFSControllerManager.getInstance();
		lControllerManager.addController(new IFSGenericController()) ;
		
	}
	
	
	//CLASS VARIABLES
	public static final String PREFS_GUID_PREF = "MyTv";
	/**
	 * Name of the private preferences file and the key within it that getPartnerGUID reads; when
	 * the key is absent the command returns an empty string.
	 */
	public static final String PREFS_GUID ="Guid";
	
	IFSNativeActivityImpl m_activity;
	static private String TAG = "IFSGenericController";
	/**
	 * Cached HEVC probe result: -1 means not probed yet, 0 means no decoder was found or the probe
	 * threw, 1 means a decoder was found. Because the field is static, one probe serves every
	 * instance for the life of the process.
	 */
	static private int miIsHEVCAvalable = -1;
	/**
	 * Same three-state cache as miIsHEVCAvalable, filled by isDRML1Available.
	 */
	static private int miIsWidevineL1Available = -1;
	@Override
	public void init(IFSNativeActivityImpl activity)
	{
		m_activity=activity;
	}
	@Override
	public String getName()
	{
		return "GenericController";
	}
	
	@Override
	public void setCustomData(String key,Object data)
	{
	}
	@Override
	public void deinit()
	{
	}
	
	/**
	 * Reads the system default proxy, which needs API 23, so runCommand calls this only from that
	 * level on. With no proxy set the result is host "" and port -1; if the connectivity service
	 * is unavailable, the field defaults (host "" and port 0) come back unchanged.
	 */
	@TargetApi(23) 
	IFSProxyInfo getProxyInfo()
	{
		   IFSProxyInfo lProxyInfo = new IFSProxyInfo();
		   ConnectivityManager lConnectivityManager =(ConnectivityManager)m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		   ProxySelector lProxySelector = ProxySelector.getDefault();
		   if (lConnectivityManager != null) 
		   {
		       ProxyInfo proxyInfo = lConnectivityManager.getDefaultProxy();
		       if(proxyInfo != null)
		       {
		    	   lProxyInfo.strHost = proxyInfo.getHost();
		    	   lProxyInfo.iPort = proxyInfo.getPort();
		     
		       }
		       else
		       {
		    	   lProxyInfo.strHost = "";
		    	   lProxyInfo.iPort  = -1;
		       }
		   }
		   return lProxyInfo;
	}
	
	
	/**
	 * The caller must supply a "command" string, because it is compared with equals straight away.
	 * Branches are checked in order and the first match runs; an unknown command leaves output
	 * untouched. When the method returns normally the result is true, except for
	 * checkLaunchedIntent with a bound activity.
	 */
	@Override
	public boolean runCommand(Bundle input,Bundle output)
	{
		boolean lResult=true;
		String lCommand = input.getString("command");
		IFSLog.d(TAG,"command received " + lCommand);
		if(lCommand.equals("closeSplashScreen"))
		{
			try 
			{
				IFSNativeActivity.hideSplashScreen(true);
			} 
			catch(Exception exception)
			{
				IFSLog.e(TAG,"we should never have exception here");
			}
		}
		else if(lCommand.equals("getSTBKind"))
		{
			// Passes the activity's isAmazonFireOrAmazonFire2 check back as "bResult".
			output.putBoolean("bResult", m_activity.isAmazonFireOrAmazonFire2());
		}
		else if(lCommand.equals("closeDream"))
		{
			// A full key press needs both events, so the F11 down and up pair is injected through
			// sendKeyEvent in that order.
			sendKeyEvent(KeyEvent.KEYCODE_F11, KeyEvent.ACTION_DOWN);
			sendKeyEvent(KeyEvent.KEYCODE_F11, KeyEvent.ACTION_UP);
		}
		else if(lCommand.equals("getIMSI"))
		{
			try
			{  
			   // Without phone-state permission the call throws and the empty catch leaves
			   // strResult unset; a null subscriber id is sent as an empty string. getIMEI and
			   // getNetworkOperator follow the same pattern.
			   TelephonyManager telemamanger = (TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE);
			   String imsi = telemamanger.getSubscriberId();
			   output.putString("strResult",imsi!=null?imsi:"");
			}
			catch(Exception e)
			{}
		}
		else if(lCommand.equals("getIMEI"))
		{
			try
			{  
			   TelephonyManager telemamanger = (TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE);
			   String getIMEI = telemamanger.getDeviceId();
			   output.putString("strResult",getIMEI!=null?getIMEI:"");
			}
			catch(Exception e)
			{}
		}
		else if(lCommand.equals("getPartnerGUID"))
		{
	         String GUID = "";
	         try 
	         {
	        	 // Mode 0 is MODE_PRIVATE; a read failure is printed and GUID keeps its empty
	        	 // default.
	        	 SharedPreferences pref =  m_activity.getSharedPreferences(PREFS_GUID_PREF, 0);
	        	 GUID = pref.getString(PREFS_GUID, "");
	         } 
	         catch (Exception e) 
	         {
	        	 e.printStackTrace();
	         }
			 output.putString("strResult", GUID!=null?GUID:"");
        }
		
		else if(lCommand.equals("getNetworkOperator"))
		{
			try
			{  
			   TelephonyManager telemamanger = (TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE);
			   String getOperator = telemamanger.getNetworkOperatorName();
			   output.putString("strResult",getOperator!=null?getOperator:"");
			}
			catch(Exception e)
			{}
		}
		else if(lCommand.equals("getSecureDeviceId"))
		{
			try
			{  
			   String android_id = Secure.getString(m_activity.getContentResolver(),Secure.ANDROID_ID);
			   // Unlike the telephony branches, this value is stored without mapping null to an
			   // empty string.
			   output.putString("strResult",android_id);
			}
			catch(Exception e)
			{}
		}
		else if(lCommand.equals("getDeviceNickName"))
		{
			String nickName="";
			try 
			{
				// On a device without Bluetooth the default adapter is null, the resulting
				// exception is caught, and nickName keeps its empty starting value.
				BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
				nickName=bta.getName();
				nickName = new String( nickName.getBytes("UTF-8"), "UTF-8");
			} 
			catch (Exception e)
			{
				IFSLog.e(TAG,"cannot get device nickname");
				e.printStackTrace();
			}

			output.putString("strResult", nickName);
		}
		else if(lCommand.equals("getScreenConfig"))
		{
			
		    // The sizes come from the default display, while left and top come from the activity's
		    // window position, written into a two-slot array; an undefined or portrait orientation
		    // is reported as bIsLandscape false.
		    DisplayMetrics metrics = new DisplayMetrics();
		    m_activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		    int mWidthPixels = metrics.widthPixels;
		    int mHeightPixels = metrics.heightPixels;
			if(m_activity.getResources().getConfiguration().orientation==Configuration.ORIENTATION_UNDEFINED)
			{
				IFSLog.e(TAG,"unknown orientation");
			}
		    boolean bIsInLandscape = false;
			if(m_activity.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
			{
				bIsInLandscape = true;
			}
		    int iWindowPosition[] = new int[2] ;
		    m_activity.getWindowPosition(iWindowPosition);
			output.putInt("iWindowLeft", iWindowPosition[0]);
			output.putInt("iWindowTop", iWindowPosition[1]);
			output.putInt("iScreenWidth", mWidthPixels);
		    output.putInt("iScreenHeight", mHeightPixels);
		    output.putBoolean("bIsLandscape", bIsInLandscape);
			IFSLog.d(TAG," iWindowLeft "+iWindowPosition[0]+" iWindowTop "+iWindowPosition[1]+" iScreenWidth "+mWidthPixels+" iScreenHeight "+mHeightPixels+" bLandscape "+bIsInLandscape);

		}
		else if(lCommand.equals("moveTaskToBack"))
		{
            // Starting the home screen intent brings the launcher to the front, which leaves this
            // app's task in the background without finishing it.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            m_activity.startActivity(intent);
		}
		else if(lCommand.equals("finish"))
		{
			// The two singletons are checked separately, so whichever exists is finished, and both
			// are if both exist.
			if(IFSNativeActivity.getInstance()!=null)
			{
				IFSNativeActivity.getInstance().finish();
			}
			if(IFSNativeActivityImpl.getInstance()!=null)
			{
				IFSNativeActivityImpl.getInstance().finish();
			}
		}
		else if(lCommand.equals("setSplashScreenUrl"))
		{
			if(IFSNativeActivity.getInstance()!=null)
			{
				IFSNativeActivity.getInstance().setSplashScreen(input.getString("url"));
			}

		}
		else if(lCommand.equals("getIsDeviceRooted"))
		{
			 boolean lbIsRooted = IFSRootUtil.isDeviceRooted();
			 output.putBoolean("bResult", lbIsRooted);
		}
		else if(lCommand.equals("registerHDMIEvent"))
		{
			// Assumes an IFSNativeActivityImpl instance exists; the receiver is registered for the
			// HDMI audio plug broadcast action.
			IFSNativeActivityImpl.getInstance().registerIntentReceiver("android.media.action.HDMI_AUDIO_PLUG");

		}
		else if(lCommand.equals("getIsDeviceInRoaming"))
		{
			boolean lbIsInRoaming = false;
			// Roaming is asked of the telephony service only when Wi-Fi is not connected; on
			// Wi-Fi, or if the query throws, bResult is false.
			if(!isConnectedViaWifi())
			{
				try
				{
					TelephonyManager lTm =(TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE);
					lbIsInRoaming = lTm.isNetworkRoaming();
				}
				catch(Exception e)
				{
				}
			}
			 output.putBoolean("bResult", lbIsInRoaming);
		}
		else if(lCommand.equals("getProxyConfiguration"))
		{
			try
			{
				// Below API 23 the proxy is not read and host "" with port 0 is reported; from API
				// 23 on, a missing proxy gives port -1, so the "no proxy" port differs by platform
				// level.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					IFSProxyInfo lProxyInfo  = getProxyInfo();
					output.putString("strHost", lProxyInfo.strHost);
					output.putInt("iPort", lProxyInfo.iPort);
				}
				else
				{

					   output.putString("strHost", "");
					   output.putInt("iPort", 0);
				}	
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
		else if(lCommand.equals("createController"))
		{
			
			try
			{
				 // Gives the calling thread a Looper so controllers built below can create
				 // Handlers on it. Looper.prepare throws if the thread already has one; that
				 // exception is swallowed, so repeated createController calls on the same thread
				 // carry on past it.
				 Looper.prepare();
			}
			catch(Exception e)
			{
				
			}
			String lClassName = input.getString("className");
			String lObjectName = input.getString("objectName");
			try 
			{
				IFSIController  lController;
				IFSControllerManager lControllerManager =  IFSControllerManager.getInstance() ; 
				// An existing controller with the same object name is reused and only logged.
				// Otherwise className must name an IFSIController with a public constructor taking
				// one String, which receives the object name. The new controller is added to the
				// manager before init binds it to this activity.
				lController = lControllerManager.findController(lObjectName);
				if(lController==null)
				{
					Constructor lconstToUse =null;
					Class lCurrentClass;
					
					IFSLog.d(TAG,"creating Controller "+ lObjectName+" of type "+lClassName);
					lCurrentClass = Class.forName(lClassName);
					lconstToUse = lCurrentClass.getConstructor(Class.forName("java.lang.String"));
					lController = (IFSIController ) lconstToUse.newInstance(lObjectName);
					lControllerManager.addController(lController);
					lController.init(m_activity);
				}
				else
				{
					IFSLog.d(TAG,"controller "+ lObjectName+" already added ");
				}
			} 
	        catch (ClassNotFoundException e) 
	        {
	        	IFSLog.e(TAG, "class "+lClassName+" not found");
				e.printStackTrace();
	        }
	        catch (NoSuchMethodException e)
	        {
	        	IFSLog.e(TAG, "contructor with string as argument for "+lClassName+" not found");
				e.printStackTrace();
	        }
		    catch (InstantiationException e)
		    {
		        	IFSLog.e(TAG, "impossible to instanciate an object from class "+lClassName);
					e.printStackTrace();
			}
	        catch (IllegalAccessException e)
	        {
			        	IFSLog.e(TAG, "class "+lClassName+" is not accessible");
						e.printStackTrace();
		    }
	        catch (InvocationTargetException e)
	        {
			        	IFSLog.e(TAG, "class "+lClassName+"  construction triggered an exception");
						e.printStackTrace();
		        	
		    } 
	        catch (IllegalArgumentException e)
	        {
				        	IFSLog.e(TAG, "class "+lClassName+"  construction triggered an wrong argument exception");
							e.printStackTrace();
			        	
		     }

		}
		else if(lCommand.equals("getTopPackageName"))
		{
			ActivityManager am = (ActivityManager) m_activity.getSystemService(Context.ACTIVITY_SERVICE);

			try {
			// processState is read by reflection from RunningAppProcessInfo. The first process
			// with foreground or stronger importance, an importanceReasonCode of 0 and a
			// processState of 2 supplies its first package name.
			Field processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
			for(ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses())
			{
			if ((p.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) && (p.importanceReasonCode == 0))
			{
			int state = processStateField.getInt(p);
			if(state == 2 && p.pkgList.length>0)
			{
			output.putString("strResult",p.pkgList[0]);
			break;
			}
			}
			}
			} catch (NoSuchFieldException | IllegalAccessException e)
			{
			IFSLog.e(TAG,"cannot get forground app : "+e.toString());
			}
			// Guarantees strResult is present: when no process matched or reflection failed, it is
			// set to an empty string.
			if(output.getString("strResult")==null)
			{
				output.putString("strResult","");
			}
		}
		else if(lCommand.equals("removeSurface"))
		{
			IFSNativeActivityImpl.getInstance().removeUIView();
		}
		else if(lCommand.equals("addSurface"))
		{
			IFSNativeActivityImpl.getInstance().addUIView();
		}
		else if(lCommand.equals("getActivityBootUpTime"))
		{
			 output.putLong("lUptime", IFSNativeActivity.getBootUptime());
		}
		else if(lCommand.equals("getTopPackageName"))
		{
			ActivityManager am = (ActivityManager) m_activity.getSystemService(Context.ACTIVITY_SERVICE);

			try {
				Field processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");

				List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
				for(ActivityManager.RunningAppProcessInfo p : list)
				{
					if ((p.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) && (p.importanceReasonCode == 0))
					{
						int state = processStateField.getInt(p);
						if(state == 2 && p.pkgList.length>0)
						{
							output.putString("strResult",p.pkgList[0]);
							break;
						}
					}
				}
			}
			catch (NoSuchFieldException | IllegalAccessException e)
			{
				IFSLog.e(TAG,"cannot get forground app : "+e.toString());
			}
			if(output.getString("strResult")==null)
			{
				output.putString("strResult","");
			}
		}
		else if(lCommand.equals("setScreenSaverTimeout"))
		{
			int iTimeout = input.getInt("iValue");
			// A missing iValue reads as 0. SCREEN_OFF_TIMEOUT is in milliseconds, and writing
			// system settings needs the WRITE_SETTINGS permission, otherwise putInt throws.
			Settings.System.putInt(m_activity.getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT, iTimeout);
		}
		else if(lCommand.equals("getScreenSaverTimeout"))
		{

			// Returns 0 when the setting has no value.
			int iTimeout=Settings.System.getInt(m_activity.getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT,0);
			output.putInt("iResult",iTimeout);
		}
		else if(lCommand.equals("isScreenOn"))
		{
			boolean lbIsScreenOn = isScreenOn();
			output.putBoolean("bResult",lbIsScreenOn);
			
		}
		else if(lCommand.equals("FullScreen"))
		{
			// System UI flags must be changed on the thread that owns the window's views, so the
			// work is posted through IFSrunOnUiThread and runCommand returns before it runs. The
			// flags accumulate by platform level, and any failure is only printed.
			IFSNativeActivityImpl.getInstance().IFSrunOnUiThread("Fullscreen", new IFSRunnable()
			{
				@Override
				public void IFSrun() 
				{
					try
					{
						View decorView = m_activity.getWindow().getDecorView();
						// Hide the navigation bar.
						int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						{
							// Hide the status bar and lay the content out behind the system bars.
							uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
							{
								// Keep the bars hidden after user interaction
								uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
							}
						}
						decorView.setSystemUiVisibility(uiOptions);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}

				}
			});
		}
		else if(lCommand.equals("NormalScreen"))
		{
			IFSNativeActivityImpl.getInstance().IFSrunOnUiThread("NormalScreen", new IFSRunnable()
			{
				@Override
				public void IFSrun() 
				{
						try
						{
							View decorView = m_activity.getWindow().getDecorView();
							// SYSTEM_UI_FLAG_VISIBLE is 0, so this clears every flag that
							// FullScreen set, including immersive mode.
							int uiOptions= View.SYSTEM_UI_FLAG_VISIBLE;
							decorView.setSystemUiVisibility(uiOptions);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}

				}
			});
		}
		else if(lCommand.equals("setKeepScreenOn"))
		{
			
			IFSNativeActivityImpl.getInstance().IFSrunOnUiThread("KeepScreenOn", new IFSRunnable()
			{
				@Override
				public void IFSrun() 
				{
					try
					{
						// The flag keeps the display awake only while this window is visible;
						// unsetKeepScreenOn clears it the same way on the UI thread.
						m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
					catch(Exception e)
					{
						IFSLog.w(TAG,"cannot set Keep Screen On");
					}

				}
			});
		
		}
		else if(lCommand.equals("unsetKeepScreenOn"))
		{
			IFSNativeActivityImpl.getInstance().IFSrunOnUiThread("unsetKeepScreenOn", new IFSRunnable()
			{
				@Override
				public void IFSrun() 
				{
					try
					{
						m_activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
					catch(Exception e)
					{
						IFSLog.w(TAG,"cannot unset Keep Screen On");
					}

				}
			});
			
		}
		else if(lCommand.equals("goToSleep"))
		{
			// Injects a power key press, down then up, through sendKeyEvent.
			sendKeyEvent(KeyEvent.KEYCODE_POWER, KeyEvent.ACTION_DOWN);
			sendKeyEvent(KeyEvent.KEYCODE_POWER, KeyEvent.ACTION_UP);
		}
		else if(lCommand.equals("clearApplicationData"))
		{
			clearApplicationData();
		}
		else if(lCommand.equals("isWidevineL1Available"))
		{	
			boolean lbIsAvailable = isDRML1Available();
			output.putBoolean("bResult", lbIsAvailable);
		}
		else if(lCommand.equals("isHEVCAllowed"))
		{
			// The first call probes for a decoder that can handle 1920x1080 HEVC and caches the
			// answer. The cache is set to 0 before probing, so if the probe throws, every later
			// call reports false without probing again.
			if(miIsHEVCAvalable == -1)
			{
				miIsHEVCAvalable = 0;
				try
				{
					MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
					MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080);
					String name = mediaCodecList.findDecoderForFormat(format);
					if(name == null)
					{
						IFSLog.d(TAG,"hevc not supported");
					}
					else
					{
						IFSLog.d(TAG,"hevc supported : codec: "+name);
						miIsHEVCAvalable = 1;
					}	
				}
				catch(Exception e)
				{ 
					IFSLog.w(TAG," hevc content forced");
					e.printStackTrace();
				}
			}
			output.putBoolean("bResult", miIsHEVCAvalable==1);
		}
		else if(lCommand.equals("isA2DPAudioConnected"))
		{
		
			AudioManager lAudioManager = (AudioManager) m_activity.getSystemService(Context.AUDIO_SERVICE);
			// bResult reflects whether audio routing to a Bluetooth A2DP device is currently on.
			boolean lbResult = lAudioManager.isBluetoothA2dpOn();
			output.putBoolean("bResult",lbResult);
		}
		else if(lCommand.equals("checkLaunchedIntent"))
		{
			// The launch intent is passed to JNIOnNewIntent only when it carries a non-empty data
			// URI. With a bound activity the command returns false whether or not the intent was
			// passed on; with none it returns true.
			if(m_activity!=null)
			{
				Intent lIntent = m_activity.getIntent();
				if(lIntent.getData() != null && !lIntent.getData().toString().isEmpty())
				{
					m_activity.JNIOnNewIntent(lIntent);
				}
				lResult = false;
			}
		}
		else if(lCommand.equals("terminateActivity"))
		{
			 // killBackgroundProcesses affects a package only while its processes are in the
			 // background, and it requires the KILL_BACKGROUND_PROCESSES permission.
			 ActivityManager am = (ActivityManager) IFSNativeActivityImpl.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
			 am.killBackgroundProcesses("il.co.orange.mytv");

		}
		else if(lCommand.equals("hasNavigationBar"))
		{
			boolean lbHasNavigationBar = IFSNativeActivityImpl.getInstance().hasNavigationBar();
			output.putBoolean("bResult", lbHasNavigationBar);
		}	
		
		return lResult;
	}
	
	/**
	 * From API 19 on, a single system call wipes all of the app's data directories. On earlier
	 * levels the app data directory is taken as the parent of the cache directory, and every entry
	 * except "lib" is removed through deleteFile.
	 */
	public void clearApplicationData() 
	{
		if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) 
		{
			// קיימת API מוכנה
			ActivityManager am = (ActivityManager) IFSNativeActivityImpl.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
			am.clearApplicationUserData(); // // קריאה ל-API שמנקה את כל התיקיות שבתוך data/data/<application packagename>

		}
		else 
		{

			File cacheDirectory = IFSNativeActivityImpl.getInstance().getCacheDir();
			File applicationDirectory = new File(cacheDirectory.getParent());
			if (applicationDirectory.exists()) 
			{
    			String[] fileNames = applicationDirectory.list();
    			for (String fileName : fileNames) 
    			{
    				if (!fileName.equals("lib")) 
    				{
    					deleteFile(new File(applicationDirectory, fileName));
    				}
    			}
			}
		}
	}
			
	/**
	 * Recursively removes a file tree and returns false if any plain file could not be deleted.
	 * Directories are emptied but not deleted themselves; a null argument returns true.
	 */
	public static boolean deleteFile(File file)
	{
		boolean result =true;
		if(file!=null)
		{
			if (file.isDirectory()) 
			{
				String[] children = file.list();
				for (int i = 0; i < children.length; i++) 
				{
					// Once result is false it stays false, so one failure anywhere below marks the
					// whole call as failed.
					if(!(deleteFile(new File(file, children[i])))||!result)
					{
						result=false;
					}
				}
			}
			else
			{
				result=file.delete();
			}
		}
		return result;
	}
	
	/**
	 * Builds a KeyEvent stamped with the current uptime as both down time and event time, with no
	 * repeat, meta state or flags and a device id of -1, then injects it by reflection through
	 * InputManager.getInstance and injectInputEvent. Each call sends one event, so callers pair
	 * ACTION_DOWN with ACTION_UP. Reflection failures, including an exception thrown by the
	 * injection itself and wrapped in InvocationTargetException, are only printed.
	 */
	void sendKeyEvent(int keyCode,int action) 
	{
	    long eventTime = SystemClock.uptimeMillis();
	    KeyEvent downEvent = new KeyEvent(eventTime, eventTime,
	        action, keyCode, 0, 0, -1, 0, 0, 0);
	  
	    try
	    {
	        InputManager im =(InputManager) InputManager.class.getMethod("getInstance").invoke(InputManager.class);
	        InputManager.class.getMethod("injectInputEvent", new Class[] {InputEvent.class, int.class}).invoke(im, downEvent,2);
	    } 
	    catch (IllegalAccessException e) 
	    {
	        e.printStackTrace();
	    } 
	    catch (IllegalArgumentException e) 
	    {
	        e.printStackTrace();
	    } 
	    catch (NoSuchMethodException e) 
	    {
	    e.printStackTrace();
	    } 
	    catch (InvocationTargetException e) 
	    {
	    e.printStackTrace();
	    }
	}

	     
	/**
	 * Holds the host and port returned by getProxyInfo; a fresh instance has host "" and port 0.
	 */
	private class IFSProxyInfo
	{
		public String strHost =  new String();
		Integer iPort=0;
	}	
	// Caches whether the Widevine DRM reports hardware security level L1.
	public static boolean isDRML1Available()
	{
		// Only the first call queries MediaDrm. The cache is set to 0 beforehand, so an
		// unsupported scheme or any other exception fixes the answer at false for later calls; any
		// securityLevel other than "L1" also yields false.
		if(miIsWidevineL1Available == -1)
		{
			miIsWidevineL1Available = 0;
			try
			{
				UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0XA3C827DCD51D21EDL);
				MediaDrm mediaDrm = new MediaDrm(WIDEVINE_UUID);

				// Check for L1 or L3 security level
				String securityLevel = mediaDrm.getPropertyString("securityLevel");
				// The MediaDrm object is released as soon as the property has been read.
				mediaDrm.release();
				IFSLog.d(TAG, "drm security level: " + securityLevel);

				if("L1".equals(securityLevel))
					miIsWidevineL1Available = 1;
			}
			catch(Exception e)
			{
				IFSLog.w(TAG, "SD content forced");
				e.printStackTrace();
			}
		}
		return (miIsWidevineL1Available==1);
	}
    
	/**
	 * Falls back to the IFSNativeActivity singleton when init has not bound an activity. From API
	 * 20 on, isInteractive replaces the older isScreenOn, and any exception makes the method
	 * report the screen as on.
	 */
	@Deprecated
	boolean isScreenOn() 
	{
		try
		{
			PowerManager powerManager = null;
			if(m_activity!=null)
			{
				powerManager = (PowerManager)m_activity.getSystemService(Context.POWER_SERVICE);
			}
			else
			{
				powerManager = (PowerManager)IFSNativeActivity.getInstance().getSystemService(Context.POWER_SERVICE);
			}
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT_WATCH)//build 20: KITKAT_WATCH
			{
				return (powerManager.isInteractive());
			}
			else
			{
				return (powerManager.isScreenOn());
			}
		}
		catch(Exception e)
		{
			return true;
		}
	}
	
	 private boolean isConnectedViaWifi() 
     {
          // Checks only the Wi-Fi network's connection state, not which network carries the
          // default route.
          ConnectivityManager connectivityManager = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
          // A device without Wi-Fi has no NetworkInfo for it.
          NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
          return networkInfo != null && networkInfo.isConnected();
     }
	 
    
}
