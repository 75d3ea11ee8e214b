/*
 * Stand-in for mDNS on this host, where no multicast is sent: the analytics library's discovery
 * runner starts no JmDNS (which would join 224.0.0.251 on 0.0.0.0). Its discovery listener, which
 * JmDNS would call with each service it resolves or loses, is kept so that a run hands it the
 * NanoCDN services as ServiceInfo objects.
 */
package tv.zenmetor.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import tv.zenmetor.analytics.network.InternalMdnsManager;

@Implements(className = "tv.zenmetor.analytics.network.InternalMdnsManager$InternalMdnsRunner")
public class ShadowInternalMdnsRunner {

	private static InternalMdnsManager.DiscoveryListener listener;

	@RealObject
	private Thread runner;

	@Implementation
	protected void startRunner() {
		listener = ReflectionHelpers.getField(runner, "listener");
		listener.onDiscoveryStarted(InternalMdnsManager.SERVICE_TYPE);
	}

	/** The listener of the last discovery started, as JmDNS would call it. */
	public static InternalMdnsManager.DiscoveryListener discoveryListener() {
		return listener;
	}

	@Resetter
	public static void reset() {
		listener = null;
	}
}
