package com.tornevex.scrambledegg;

import org.stellar.sdk.Asset;
import org.stellar.sdk.AssetTypeCreditAlphaNum4;
import org.stellar.sdk.Network;
import org.stellar.sdk.Server;

/**
 * The EGG asset and the network every Stellar call goes to. Each address is a Java system property
 * (horizon.main.url, horizon.test.url, friendbot.url), read when the network is chosen; the
 * defaults are the public addresses.
 */
public class EGGToken {
    /**
     * The issuer here must match the one StandIn accepts, or trustlines and payments of EGG are
     * refused there.
     */
    public static final Asset asset = new AssetTypeCreditAlphaNum4("EGG", "GCEYHMMJV4GKFG7CFLGO3DGNRSXN6LP6UXN7PSIL3JBPNKGPUVYE75LJ");
    public static Server server;
    public static Network network;
    public static String friendbotUrl;

    static {
        // Every new process starts on the test network, whatever was last chosen.
        changeNetWork("TEST NET");
    }

    /**
     * "MAIN NET" selects the public network; any other name selects the test network.
     */
    public static void changeNetWork(String name) {
        if ("MAIN NET".equals(name)) {
            network = Network.PUBLIC;
            server = new Server(System.getProperty("horizon.main.url", "https://horizon.stellar.org"));
        } else {
            network = Network.TESTNET;
            server = new Server(System.getProperty("horizon.test.url", "https://horizon-testnet.stellar.org"));
        }
        // Only one Friendbot address exists for both networks.
        friendbotUrl = System.getProperty("friendbot.url", "https://friendbot.stellar.org/");
    }
}
