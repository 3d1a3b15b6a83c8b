/*
 * Process-wide settings read by the logger, the HTTP service and the beacon code, covering sync
 * timing and buffer size, enable and debug flags, HTTP timeout and retries, beacon scan periods,
 * the foreground-service notification, sync switches, scan mode and location permission type.
 * Defaults come from Constants and BeaconDefaults. Most members are plain accessors.
 * getSyncInterval derives its value from the sync switches when no explicit interval is set, and
 * the scan-mode and permission-type getters fall back to defaults when null is stored.
 */
package tech.galvero.sdk.location;

import android.app.Notification;

/**
 * Settings of the SDK, shared through a single instance.
 */

public class ZaptSDKOptions {
    /**
     * Created lazily by getInstance; ZaptSDKContext holds this same instance unless its setOptions
     * replaces its copy.
     */
    private static ZaptSDKOptions INSTANCE = null;

    //SYNC OPTIONS
    private Integer syncInterval = null;
    private int syncIntervalInBackground = Constants.DEFAULT_SYNC_BACKGROUND;
    private int bufferSize = Constants.DEFAULT_ITEMS_BUFFER_SIZE;

    //ZAPTSDK OPTIONS
    private Boolean enabled = Boolean.TRUE;
    private Boolean debug = Boolean.FALSE;

    //HTTP OPTIONS
    private int httpTimeout = Constants.HTTP_TIMEOUT;
    private int httpRetries = Constants.HTTP_RETRIES;  // number of http retries

    //BEACON OPTIONS
    private long backgroundScanPeriod = BeaconDefaults.MEDIUM_DELAY,
    backgroundBetweenScanPeriod = BeaconDefaults.LONG_DELAY,
    foregroundScanPeriod = BeaconDefaults.SHORT_DELAY,
    foregroundBetweenScanPeriod = BeaconDefaults.NO_DELAY;

    private long exitPeriod = Constants.EXIT_PERIOD;

    /**
     * Read through isForegroundServiceEnabled, which treats null as false.
     */
    private Boolean foregroundServiceEnabled = Boolean.FALSE;
    private Notification foregroundNotification;
    private Integer foregroundNotificationId;

    private Boolean disableSyncing = Boolean.FALSE;
    /**
     * Must not be null, because getSyncInterval unboxes it; ZaptSDK.setWebViewClient sets it to
     * true.
     */
    private Boolean disableSyncingForPositioning = Boolean.FALSE;
    /**
     * Also unboxed by getSyncInterval, but only once positioning sync is disabled and no explicit
     * interval is set.
     */
    private Boolean disableSyncingForAnalytics = Boolean.FALSE;

    /**
     * Null may be stored; the getter then reports LOCATION.
     */
    private BeaconScanMode beaconScanMode = BeaconScanMode.LOCATION;
    private LocationPermissionType locationPermissionType = LocationPermissionType.FINE;

    public static ZaptSDKOptions getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ZaptSDKOptions();
        }

        return INSTANCE;
    }

    public int getSyncInterval() {
        // An explicitly set interval always wins; otherwise the sync switches decide. Example:
        // with positioning sync disabled, as after attaching a WebView, and analytics sync still
        // on, the result is 27000; with both disabled it is Integer.MAX_VALUE.
        if (this.syncInterval != null) {
            return this.syncInterval;
        }

        if (!getDisableSyncingForPositioning()) {
            return Constants.DEFAULT_SYNC_INTERVAL;
        }

        if (!getDisableSyncingForAnalytics()) {
            return 27000;
        }

        return Integer.MAX_VALUE;
    }

    public void setSyncInterval(int syncInterval) {
        // Takes a primitive, so once an interval is set getSyncInterval no longer falls back to
        // the derived values.
        this.syncInterval = syncInterval;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public Boolean getDebug() {
        return debug;
    }

    public void setDebug(Boolean debug) {
        this.debug = debug;
    }

    public int getHttpRetries() {
        return httpRetries;
    }

    public void setHttpRetries(int httpRetries) {
        this.httpRetries = httpRetries;
    }

    public int getHttpTimeout() {
        return httpTimeout;
    }

    public void setHttpTimeout(int httpTimeout) {
        this.httpTimeout = httpTimeout;
    }

    public long getBackgroundScanPeriod() {
        return backgroundScanPeriod;

    }

    public void setBackgroundScanPeriod(long backgroundScanPeriod) {
        this.backgroundScanPeriod = backgroundScanPeriod;

    }

    public long getBackgroundBetweenScanPeriod() {
        return backgroundBetweenScanPeriod;
    }

    public void setBackgroundBetweenScanPeriod(long backgroundBetweenScanPeriod) {
        this.backgroundBetweenScanPeriod = backgroundBetweenScanPeriod;
    }

    public long getExitPeriod() {
        return exitPeriod;
    }

    public void setExitPeriod(long exitPeriod) {
        this.exitPeriod = exitPeriod;
    }

    public long getForegroundScanPeriod() {
        return foregroundScanPeriod;
    }

    public void setForegroundScanPeriod(long foregroundScanPeriod) {
        this.foregroundScanPeriod = foregroundScanPeriod;
    }

    public long getForegroundBetweenScanPeriod() {
        return foregroundBetweenScanPeriod;
    }

    public void setForegroundBetweenScanPeriod(long foregroundBetweenScanPeriod) {
        this.foregroundBetweenScanPeriod = foregroundBetweenScanPeriod;
    }

    /**
     * Enables beacon monitoring using a foreground service.
     * @param notification Notification to be taken for this service
     * @param notificationId ID attributed to the notification.
     */
    public void enableMonitoringUsingForegroundService(Notification notification, int notificationId) {
        // Sets the flag, notification and id together; ZaptSDK.stop checks
        // isForegroundServiceEnabled on the consumer's options to decide whether to disable
        // foreground-service scanning.
        this.foregroundServiceEnabled = Boolean.TRUE;
        this.foregroundNotification = notification;
        this.foregroundNotificationId = notificationId;
    }

    /**
     * Disable settings to run the SDK in foreground mode.
     */
    public void disableMonitoringUsingForegroundService() {
        // Clears the notification and id along with the flag, so their getters return null
        // afterwards.
        this.foregroundServiceEnabled = Boolean.FALSE;
        this.foregroundNotification = null;
        this.foregroundNotificationId = null;
    }

    public Boolean isForegroundServiceEnabled(){
        // Boolean.TRUE.equals returns false for null, so a null field reads as disabled.
        return Boolean.TRUE.equals(this.foregroundServiceEnabled);
    }

    public Notification getForegroundNotification() {
        return foregroundNotification;
    }

    public void setForegroundNotification(Notification foregroundNotification) {
        this.foregroundNotification = foregroundNotification;
    }

    public Integer getForegroundNotificationId() {
        return foregroundNotificationId;
    }

    public void setForegroundNotificationId(Integer foregroundNotificationId) {
        this.foregroundNotificationId = foregroundNotificationId;
    }

    public int getSyncIntervalInBackground() {
        return syncIntervalInBackground;
    }

    public void setSyncIntervalInBackground(int syncIntervalInBackground) {
        this.syncIntervalInBackground = syncIntervalInBackground;
    }

    public Boolean getDisableSyncing() {
        return disableSyncing;
    }

    public void setDisableSyncing(Boolean disableSyncing) {
        this.disableSyncing = disableSyncing;
    }

    public Boolean getDisableSyncingForPositioning() {
        return disableSyncingForPositioning;
    }

    public void setDisableSyncingForPositioning(Boolean disableSyncingForPositioning) {
        this.disableSyncingForPositioning = disableSyncingForPositioning;
    }

    public Boolean getDisableSyncingForAnalytics() {
        return disableSyncingForAnalytics;
    }

    public void setDisableSyncingForAnalytics(Boolean disableSyncingForAnalytics) {
        this.disableSyncingForAnalytics = disableSyncingForAnalytics;
    }

    public BeaconScanMode getBeaconScanMode() {
        // A stored null falls back to LOCATION, so passing null to the setter restores the
        // default.
        return this.beaconScanMode != null ? this.beaconScanMode : BeaconScanMode.LOCATION;
    }

    public void setBeaconScanMode(BeaconScanMode scanMode) {
        this.beaconScanMode = scanMode;
    }

    public LocationPermissionType getLocationPermissionType() {
        // A stored null falls back to FINE, so passing null to the setter restores the default.
        return this.locationPermissionType != null ? this.locationPermissionType : LocationPermissionType.FINE;
    }

    public void setLocationPermissionType(LocationPermissionType locationPermissionType) {
        this.locationPermissionType = locationPermissionType;
    }

}
