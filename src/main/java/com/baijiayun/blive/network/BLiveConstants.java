/*
 * Picks the host base URL by environment: 0 and 1 each have their own, any other value gets the
 * third, and the no-argument form uses 0.
 */
package com.baijiayun.blive.network;

public class BLiveConstants {

    public static String getHostUrl(int environment) {

        switch (environment) {
            case 0:
                return "https://api.example/";
            case 1:
                return "https://api-beta.example/";
            default:
                return "https://api-test.example/";
        }
    }

    public static String getHostUrl() {
        return getHostUrl(0);
    }
}
