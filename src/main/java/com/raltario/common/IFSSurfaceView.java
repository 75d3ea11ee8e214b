/*
 * A SurfaceView that registers itself as its own holder callback at construction. It forwards the
 * surface created, changed and destroyed events to the IFSNativeActivityImpl given to Init. Init
 * must run before the surface is created, because every callback uses that activity without a null
 * check.
 */
package com.raltario.common;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class IFSSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
	private IFSNativeActivityImpl m_activity;
	
	private String LOG_TAG = "IFSSurfaceView";
	
	public IFSSurfaceView(Context context)
	{
		super(context);
		IFSLog.d(LOG_TAG, "IFSSurfaceView no param");
		PrivateInit();
	}
	
	public IFSSurfaceView(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		IFSLog.d(LOG_TAG, "IFSSurfaceView param 1");
		PrivateInit();
	}

	private void PrivateInit()
	{
		// Register our interest in hearing about changes to our surface
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setFormat(PixelFormat.RGBA_8888);
		// Places this surface above another surface view in the window while it stays below the
		// window's regular views.
		setZOrderMediaOverlay(true);
	}

	public void Init(IFSNativeActivityImpl callback)
	{		
		IFSLog.d(LOG_TAG, "Init");
		m_activity = callback;
	}
	
	// SurfaceHolder.Callback methods
	  
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		IFSLog.d(LOG_TAG, "surfaceCreated");
		m_activity.surfaceCreated(this.getHolder());
	}
	  
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		IFSLog.d(LOG_TAG, "surfaceDestroyed");
		m_activity.surfaceDestroyed(this.getHolder());
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int iFormat, int iWidth, int iHeight)
	{
		IFSLog.d(LOG_TAG, "surfaceChanged size=" + iWidth + "x" + iHeight);
		// The format passed on is always RGBA_8888, the one set at construction, not the reported
		// iFormat.
		m_activity.surfaceChanged(this.getHolder(),PixelFormat.RGBA_8888,iWidth,iHeight);
	}	
}
