/*
 * Parses a nanoCDN status XML response into a descriptor holding the host address, the current and
 * maximum session counts, a JSON string built from the access-token attributes, and a capacity
 * ratio. The static parser creates the descriptor and walks the pull-parser events, filling it
 * from the sessions and access-token tags. It calls processRatio last, because the ratio depends
 * on both session counts. The host manager keeps its descriptors ordered by that ratio, highest
 * first, so the descriptor with the most spare capacity becomes the default current host.
 */
package tv.zenmetor.analytics.network;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.zenmetor.logger.LoggerManager;

public class NanoCDNDescr {

    /////////////////////////////////////////////////////////////////////////
    //intermediate class used to store nanoCDN status information from discovery response
    //////////////////////////////////////////////////////////////////////////

    public static final String NANOCDNDESCR_NANOCDN_TAG = "nanocdn";
    public static final String NANOCDNDESCR_SESSIONS_TAG = "sessions";
    public static final String NANOCDNDESCR_MULTICAST_TAG = "multicasts";
    public static final String NANOCDNDESCR_ACCESSTOKEN_TAG = "access-token";
    /**
     * Used both as the constructor default and as the limit when a sessions tag has no limit
     * attribute.
     */
    public static final int NANOCDNDESCR_DEFAULT_MAX_SESSION = 50;

    public static final String NANOCDNDESCR_SESSIONS_NUMBER_PARAMETER = "number";
    public static final String NANOCDNDESCR_SESSIONS_LIMIT_PARAMETER = "limit";

    private String hostIP;
    public int nbSessions;
    public int maxNbSessions;
    /**
     * Spare-capacity score, written only by processRatio; addNanoCDN in the host manager inserts a
     * descriptor before the first one with a lower ratio, which keeps its list in descending
     * order.
     */
    public float ratio;
    /**
     * Stays empty until an access-token tag is parsed, then holds a flat JSON object of that tag's
     * attributes.
     */
    private String jsonAccountId;

    public NanoCDNDescr(String hostIP) {

        this.hostIP = hostIP;
        nbSessions = 0;
        maxNbSessions = NANOCDNDESCR_DEFAULT_MAX_SESSION;
        jsonAccountId = "";
    }

    /**
     * Returns null if an exception is thrown before the descriptor is created. Any later
     * exception, such as a non-numeric number attribute, is logged and the partly filled
     * descriptor is returned without processRatio having run, so its ratio stays 0.
     */
    public static NanoCDNDescr parseNanoCDNStatusResponse(InputStream inputStream, String hostIP) {

        // Parse XML and create NanoCDNDescr object containing information
        //           <nanocdn>
        //<sessions number="#nb_sessions" limit="#max_nb_sessions">
        //   </sessions>
        //<access-token c=”#customer_id” a=”#account_id” s=”#site_id” />
        //<multicasts>
        //  &lt;multicast name=”channel 1 profile 1” hls=”/urn:mpeg:dash:profile:isoff-main:2011/ch-1-p-1/index.m3u8” dash=”/urn:mpeg:dash:profile:isoff-main:2011/ch-1-p-1/index.mpd” rtmp=”/ch-1-p-1”  />
        //  &lt;multicast name=”channel 1 profile 2” hls=”/urn:mpeg:dash:profile:isoff-main:2011/ch-1-p-2/index.m3u8” dash=”/urn:mpeg:dash:profile:isoff-main:2011/ch-1-p-2/index.mpd” rtmp=”/ch-1-p-2”  />
        //  &lt;multicast name=”channel 2 profile 1” hls=”/profile_isoff-main_2011/ch-2-p-1/index.m3u8” dash=”/profile_isoff-main_2011/ch-2-p-1/index.mpd” rtmp=”/ch-2-p-1”  />

        //</multicasts>
        //</nanocdn>

        NanoCDNDescr nanoCDNDescr = null;
        try {
            // initialize XML parser
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            //turn off namespace-aware settings
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, null);

            // parse bpk metadata
            String namespace = parser.getNamespace();
            int eventType = parser.getEventType();

            nanoCDNDescr = new NanoCDNDescr(hostIP);

            while (eventType != XmlPullParser.END_DOCUMENT) {

                String tagName;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:

                        tagName = parser.getName();
                        if (tagName.equals(NANOCDNDESCR_SESSIONS_TAG)) {
                            String value;
                            int nbSessions = 0;
                            // A missing attribute keeps its default: no number gives 0 sessions,
                            // and no limit gives 50.
                            int limit = NANOCDNDESCR_DEFAULT_MAX_SESSION;

                            value = parser.getAttributeValue(namespace, NANOCDNDESCR_SESSIONS_NUMBER_PARAMETER);
                            if (value != null) {
                                nbSessions = Integer.parseInt(value);
                            }

                            value = parser.getAttributeValue(namespace, NANOCDNDESCR_SESSIONS_LIMIT_PARAMETER);
                            if (value != null) {
                                limit = Integer.parseInt(value);
                            }

                            // A later sessions tag overwrites these values, so the last one in the
                            // document wins.
                            nanoCDNDescr.setNbSessions(nbSessions);
                            nanoCDNDescr.setMaxNbSessions(limit);

                        } else if (tagName.equals(NANOCDNDESCR_ACCESSTOKEN_TAG)) {

                            // Builds the JSON by hand: attributes c="1" and a="2" give
                            // {"c":"1","a":"2"}, and a tag with no attributes gives {}.
                            String jsonAccountId = "{";
                            int numberAttributes = parser.getAttributeCount();

                            for (int i = 0; i < numberAttributes; i++) {
                                String attrName = parser.getAttributeName(i);
                                String attrValue = parser.getAttributeValue(i);
                                if (i != 0)
                                    jsonAccountId += ",";

                                jsonAccountId += "\"" + attrName + "\":\"" + attrValue + "\"";
                            }
                            jsonAccountId += "}";
                            nanoCDNDescr.setJsonAccountId(jsonAccountId);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tagName = parser.getName();
                        if (tagName.equals(NANOCDNDESCR_NANOCDN_TAG))
                            break;
                }
                // Advancing here for every event type, matched or not, moves the loop toward
                // END_DOCUMENT.
                eventType = parser.next();
            }
            // Runs after the loop so that the ratio uses the final session counts rather than the
            // constructor defaults.
            nanoCDNDescr.processRatio();

        } catch (Exception e) {
            LoggerManager.getInstance().printMetricsInfoLogs("Error while parsing nanoCDN " + hostIP + " response. Error:" + e.toString());
        }

        return nanoCDNDescr;
    }

    public String getHostIP() {
        return hostIP;
    }

    public String getJsonAccountId() {
        return jsonAccountId;
    }

    public int getMaxNbSessions() {
        return maxNbSessions;
    }

    public int getNbSessions() {
        return nbSessions;
    }

    public float getRatio() {
        return ratio;
    }

    public void processRatio() {
        // The division is done on integers before widening to float. With 50 sessions allowed and
        // 9 in use it gives 50/10 = 5.0, and with 7 in use 50/8 truncates to 6.0. The +1 keeps a
        // host with 0 sessions from dividing by zero and scores it 50.0.
        ratio = maxNbSessions / (nbSessions + 1);
    }

    public void setJsonAccountId(String jsonAccountId) {
        this.jsonAccountId = jsonAccountId;
    }

    public void setMaxNbSessions(int maxNbSessions) {
        this.maxNbSessions = maxNbSessions;
    }

    public void setNbSessions(int nbSessions) {
        this.nbSessions = nbSessions;
    }

}
