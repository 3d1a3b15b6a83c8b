/*
 * Shared settings for the beacon SDK. The region id and UUID below are combined into one Region by
 * BeaconConsumer and RangingManager. The tracking and sample timings are applied when the beacon
 * service connects. The rest are preference, endpoint, buffer and HTTP values.
 */
package tech.galvero.sdk.location;

public interface Constants {

    static final String ZAPT_SDK_PREFERENCES = "ZAPT_SDK_PREFERENCES";

    static final int DEFAULT_SYNC_INTERVAL = 900;
    static final int DEFAULT_SYNC_BACKGROUND = -1;


    static final String ZAPT_WEB_ENDPOINT = "https://webmap.example/#/map";

    static final String MEASUREMENTS_ENDPOINT = "https://publish-service.example/publish";

    static final String SDK_INIT_ENDPOINT = "https://visits-service.example/initializeSDK";

    static final String EXIT_REGION_ENDPOINT = "https://visits-service.example/visitExit";

    static final int DEFAULT_ITEMS_BUFFER_SIZE = 60;

    static final Long FOREGROUND_SCAN_PERIOD = 1000L;
    static final Long FOREGROUND_BTW_SCAN_PERIOD = 0L;
    static final Long BACKGROUND_SCAN_PERIOD = 5000L;
    static final Long BACKGROUND_BTW_SCAN_PERIOD = 30000L;
    static final Boolean USE_TRACKING_CACHE = true;
    static final int MAX_TRACKING_AGE = 5000;
    /**
     * Passed to both RunningAverageRssiFilter and RangedBeacon, so RSSI averaging and ranged
     * samples expire on the same 7000 ms window.
     */
    static final Long SAMPLE_EXPIRATION_MILLI = 7000L;
    static final String UUID = "0428c59e-25b7-4e9d-b3cd-d126a46e6e9d";

    static final int HTTP_TIMEOUT = 900;
    static final int HTTP_RETRIES = 3;

    static final long EXIT_PERIOD = 20000L;

    static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

    static final String ZAPT_REGION_ID = "tech.galvero.sdk.location.DefaultBeaconRegion";
}
