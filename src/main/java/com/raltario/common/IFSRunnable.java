/*
 * Wraps a task so each run is timed: run() calls the subclass's IFSrun and logs a warning when it
 * takes longer than the limit, which is 500 ms unless setMaxTime changes it.
 */
package com.raltario.common;

public abstract class IFSRunnable implements Runnable
{
	private static String TAG = "IFSRunnable";
	private String strDescription = "";
	private long iMaxTimeout = 500;
	
	public abstract void IFSrun();
	public void setDescription(String strDesc) { strDescription = strDesc; }
	public void setMaxTime(long iMaxMiliSec) { iMaxTimeout = iMaxMiliSec; }
	
	@Override
	public void run()
	{
		long currentTimeMillis = System.currentTimeMillis();
		IFSrun();
		long iDiffTime = System.currentTimeMillis() - currentTimeMillis;
		if(iDiffTime > iMaxTimeout)
			IFSLog.w(TAG, "Runnable took too much time " + iDiffTime + " ms " + strDescription);		
	}
}
