/*
 * Gives the IFSNativeService base class, through three overrides, the ordered native library list,
 * the main library and the entry function name.
 */
package com.raltario.common;

public class IFSDataService extends IFSNativeService {
	
    @Override
	protected String[] getLibrariesToLoad() {
		return new String[] {"gnustl_shared", "Qt5Core", "Qt5Network", "Qt5Concurrent", "Qt5Gui", "Qt5Sql", "qjson", "IFSToolbox", "IFSDataProfilesAndSettings", "IFSDataLiveTv", "IFSDataVOD", "IFSDataTVReplay", "IFSDataManager" };
	}

	@Override
	protected String getMainLibrary() {
		return "IFSDataManager";
	}
	
	@Override
	protected String getFunction() {
		return "main";
	}
}
