/*
 * Holds the custom C2D_MESSAGE permission name as a compile-time constant.
 */
package com.raltario.common;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "il.co.orange.mytv.permission.C2D_MESSAGE";
		
	}
}
