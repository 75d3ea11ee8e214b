/*
 * Methods every controller implements: activity binding, naming, custom data, Bundle commands and
 * teardown.
 */
package com.raltario.common;

import android.os.Bundle;

public interface IFSIController
{
	void init(IFSNativeActivityImpl activity);
	String getName();
	void setCustomData(String key,Object data);
	boolean runCommand(Bundle input,Bundle output);
	void deinit();
}
