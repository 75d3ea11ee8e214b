/*
 * Lazily creates a single shared instance and returns it; the private constructor blocks any other
 * construction.
 */
package com.raltario.common;

public class IFSMediaController
{
	private static IFSMediaController m_this = null;

	public static IFSMediaController getInstance()
	{
		if (m_this == null)
			m_this = new IFSMediaController();
		return m_this;
	}

	private IFSMediaController( )
	{
	}
}
