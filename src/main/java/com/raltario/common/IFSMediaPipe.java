package com.raltario.common;

import android.os.Bundle;

/**
 * Base class for media pipes. runCommand maps the "command" string to overridable methods. Every
 * default only logs and returns false, so a subclass overrides just what it supports.
 */
public abstract class IFSMediaPipe implements IFSIController
{
	private static final String TAG = "IFSMediaPipe";
	protected String	m_strName;
	public	static final long IFS_POLLING_CANCEL_DELAY = 200;

	/////////////////////////////////////////////////////////////
	//	Constructor
	/////////////////////////////////////////////////////////////
	public IFSMediaPipe( String strName )
	{
		m_strName = strName;
	}

	/////////////////////////////////////////////////////////////
	//	IFSIController Methods
	/////////////////////////////////////////////////////////////
	@Override
	public void init( IFSNativeActivityImpl activityImpl )
	{
	}

	@Override
	public void deinit(){
	}

	@Override
	public String getName()
	{
		return m_strName;
	}

	@Override
	public void setCustomData( String name, Object data )
	{
	}

	@Override
	public boolean runCommand( Bundle values, Bundle returnValue )
	{
		// "command" must be present. If it is missing, command is null and the first equals call
		// throws.
		String command = values.getString( "command" );
		if ( command.equals( "start" ))
		{
			return start( values.getString( "url" ), values, returnValue );
		}
		else if ( command.equals( "stop" ))
		{
			return stop( values, returnValue );
		}
		else if ( command.equals( "pause" ))
		{
			return pause( values, returnValue );
		}
		else if ( command.equals( "resume" ))
		{
			return resume( values, returnValue );
		}
		else if ( command.equals( "seek" ))
		{
			// A missing absoluteTimeMSec reads as 0, which seeks to the start.
			return seek( values.getInt( "absoluteTimeMSec" ), values, returnValue );
		}
		else if ( command.equals( "retrieveTimePosition" ))
		{
			return retrieveTimePosition( values, returnValue );
		}
		else if ( command.equals( "retrieveSeekableRange" ))
		{
			return retrieveSeekableRange( values, returnValue );
		}
		else if ( command.equals( "retrieveTimeDuration" ))
		{
			return retrieveTimeDuration( values, returnValue );
		}
		else if ( command.equals( "resizeView" ))
		{
			// Each edge is read separately, and any missing key becomes 0.
			int bottom = values.getInt( "rect_bottom" );
			int left = values.getInt( "rect_left" );
			int right = values.getInt( "rect_right" );
			int top = values.getInt( "rect_top" );
			return resizeView(left, top, right, bottom, values, returnValue );
		}
		else if ( command.equals( "video_mute" ))
		{
			// A missing mute_value reads as false, which unmutes.
			boolean mute = values.getBoolean( "mute_value" );
			IFSLog.d( m_strName, "mute " + mute );
			return muteVideo( mute, values, returnValue );
		}
		else if ( command.equals( "audio_mute" ))
		{
			boolean mute = values.getBoolean( "mute_value" );
			return muteAudio( mute, values, returnValue );
		}
		else if ( command.equals( "can_seek" ))
		{
			return canSeek( values, returnValue );
		}
		else if ( runPipeCommand( values, returnValue ))
			return true;
		else
		{
			IFSLog.d( m_strName, "command " + command + " not implemented !" );
			return false;
		}
	}

	/**
	 * Subclasses override this to add commands. It must return true only when it handled the
	 * command.
	 */
	public boolean runPipeCommand( Bundle values, Bundle returnValue )
	{
		IFSLog.d( m_strName, "runPipeCommand not implemented" );
		return false;
	}

	/////////////////////////////////////////////////////////////
	//	Command Implementation
	/////////////////////////////////////////////////////////////
	/**
	 * Start this pipe
	 * @param url url of the media
	 * @param values parameters of the call (may contain overriding of the created pipe)
	 * @param returnValue return bundle
	 * @return false if error
	 */
	public boolean start( String url, Bundle values, Bundle returnValue )
	{
		IFSLog.e( m_strName, "start not implemented" );
		return false;
	}
	/**
	 * Stop this pipe
	 * @param values parameters of the call (may contain overriding of the created pipe)
	 * @param returnValue return bundle
	 * @return false if error
	 */
	protected boolean stop( Bundle values, Bundle returnValue )
	{
		IFSLog.e( m_strName, "stop not implemented" );
		return false;
	}
	/**
	 * Pause a running pipe
	 * @param values parameters of the call (may contain overriding of the created pipe)
	 * @param returnValue return bundle
	 * @return false if error
	 */
	public boolean pause( Bundle values, Bundle returnValue )
	{
		IFSLog.e( m_strName, "pause not implemented" );
		return false;
	}
	/**
	 * Resume a paused pipe
	 * @param values parameters of the call (may contain overriding of the created pipe)
	 * @param returnValue return bundle
	 * @return false if error
	 */
	public boolean resume( Bundle values, Bundle returnValue )
	{
		IFSLog.e( m_strName, "resume not implemented" );
		return false;
	}
	/**
	 * Launch a seek operation on a running pipe
	 * @param absoluteTimeMSec the point to seek in millisecond
	 * @param values parameters of the call (may contain overriding of the created pipe)
	 * @param returnValue return bundle
	 * @return false if error
	 */
	public boolean seek( int absoluteTimeMSec, Bundle values, Bundle returnValue)
	{
		IFSLog.e( m_strName, "seek not implemented" );
		return false;
	}
	/**
	 * Can the pipe be seek
	 * @param values parameters of the call (may contain overriding of the created pipe)
	 * @param returnValue return bundle
	 * @return false if error
	 */
	public boolean canSeek( Bundle values, Bundle returnValue )
	{
		IFSLog.e( m_strName, "canSeek not implemented" );
		return false;
	}
	/**
	 * Retrieve the seekable range of the pipe
	 * @param values parameters of the call (may contain overriding of the created pipe)
	 * @param returnValue return bundle
	 * @return false if error
	 */
	public boolean retrieveSeekableRange( Bundle values, Bundle returnValue )
	{
		IFSLog.e( m_strName, "retrieveSeekableRange not implemented" );
		return false;
	}
	/**
	 * Retrieve the time position of the pipe
	 * @param values parameters of the call (may contain overriding of the created pipe)
	 * @param returnValue return bundle
	 * @return false if error
	 */
	public boolean retrieveTimePosition( Bundle values, Bundle returnValue )
	{
		IFSLog.e( m_strName, "retrieveTimePosition not implemented" );
		return false;
	}
	/**
	 * Retrieve the time duration of the content of the pipe
	 * @param values parameters of the call (may contain overriding of the created pipe)
	 * @param returnValue return bundle
	 * @return false if error
	 */
	public boolean retrieveTimeDuration( Bundle values, Bundle returnValue)
	{
		IFSLog.e( m_strName, "retrieveTimeDuration not implemented" );
		return false;
	}
	/**
	 * Resize the media view of this pipe
	 * @param left left position of the view
	 * @param top top position of the view
	 * @param right right position of the view
	 * @param bottom bottom position of the view
	 * @param values parameters of the call (may contain overriding of the created pipe)
	 * @param returnValue return bundle
	 * @return false if error
	 */
	public boolean resizeView(int left, int top, int right, int bottom, Bundle values, Bundle returnValue)
	{
		IFSLog.e( m_strName, "resizeView not implemented" );
		return false;
	}

	public boolean muteVideo(boolean value, Bundle values, Bundle returnValue)
	{
		IFSLog.e( m_strName, "muteVideo not implemented" );
		return false;
	}

	public boolean muteAudio(boolean value, Bundle values, Bundle returnValue)
	{
		IFSLog.e( m_strName, "muteAudio not implemented" );
		return false;
	}
	/****************************/
	/*	Notifications			*/
	/****************************/
	public void handleSurfaceCreated()
	{
		IFSLog.e(m_strName, "handleSurfaceCreated not implemented");
	}
	public void handleSurfaceDestroyed()
	{
		IFSLog.e(m_strName, "handleSurfaceDestroyed not implemented");
	}

}
