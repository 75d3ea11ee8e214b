/*
 * Stand-in for the native side of IFSNativeService (the data service's native library): it logs
 * each call with what it received under the native core's tag.
 */
package com.raltario.stubs;

import com.raltario.common.IFSNativeService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@Implements(IFSNativeService.class)
public class ShadowIFSNativeService extends ShadowService {

	@Implementation
	protected void onCreateNative(String libraryName, String function) {
		ShadowIFSNativeActivityImpl.log("onCreateNative", libraryName, function);
	}

	@Implementation
	protected void onDestroyNative() {
		ShadowIFSNativeActivityImpl.log("onDestroyNative");
	}
}
