/*
 * Chooses the server base URL by build flavor: the "ceshi" flavor gets TEST_NETWORK, and every
 * other flavor gets EXTERNAL_NETWORK. NetState lists the connectivity levels that App tracks.
 */
package com.welmetra.screenplay;

public final class Constant {
    public static final String CESHI_FLAVOR = "ceshi";

    public static String getUrl() {
        if (atTestPhase()) return getUrl(Net.TEST_NETWORK);
        return getUrl(Net.EXTERNAL_NETWORK);
    }

    public static String getUrl(Net net) {
        return net.url;
    }

    public static boolean atTestPhase() {
        return CESHI_FLAVOR.equals(BuildConfig.FLAVOR);
    }

    public enum Net {
        EXTERNAL_NETWORK("www.vendor.example", ""),
        TEST_NETWORK("192.168.100.231", ":8080"),
        INTERFACE_NETWORK("192.168.100.166", ":8080");

        /**
         * url is SCHEME plus host plus port; port carries its own colon or is empty, so no
         * separator is added.
         */
        Net(String host, String port) {
            this.host = host;
            url = SCHEME + host + port;
        }

        public String host;
        private final String SCHEME = "http://";
        public String url;
    }

    public enum NetState {
        NOT_NET, OUTER_NET, INNER_NET;
    }
}
