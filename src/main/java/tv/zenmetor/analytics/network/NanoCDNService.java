/*
 * Holds one nanoCDN found by mDNS discovery: its service record and the JSON account id taken from
 * its access token.
 */
package tv.zenmetor.analytics.network;

import javax.jmdns.ServiceInfo;

import tv.zenmetor.logger.LoggerManager;

public class NanoCDNService {

    //////////////////////////////////////////////////////////////////////////
    //class used to store data about nanoCDN from mdns discovery
    //////////////////////////////////////////////////////////////////////////

    private String jsonAccountId;
    private ServiceInfo service;

    public NanoCDNService(String jsonAccountId, ServiceInfo service) {
        // A null account id becomes empty, so getJsonAccountId never returns null.
        if (jsonAccountId == null) this.jsonAccountId = "";
        else this.jsonAccountId = jsonAccountId;

        // A missing service is only logged and still stored, so getService can return null and
        // toString prints it as null.
        if (service == null) {
            LoggerManager.getInstance().printMetricsErrorLogs("mdns: Error while creating NanoCDNService, missing 'service' parameter");
        }

        this.service = service;
    }

    public String getJsonAccountId() {
        return jsonAccountId;
    }

    public ServiceInfo getService() {
        return service;
    }

    @Override
    public String toString() {
        return "NanoCDNService: jsonAccountId=" + jsonAccountId + " service=" + service;
    }
}
