/*
 * Entry point an app keeps as one process-wide instance to start and stop beacon scanning and to
 * build map links. initialize stores the place id, posts an init request through the shared
 * HttpService, then schedules a permission check on the main thread. Once permissions are granted
 * and the app is not in background, init creates the ZaptBeaconConsumer and sets the beacon
 * library's RSSI filter. stop tears that consumer down and clears the initialized flag so init can
 * run again. The logger, user info, HTTP service and options all come from the shared
 * ZaptSDKContext, and all beacon listeners, including an optional WebView listener, are kept in
 * one set.
 */
package tech.galvero.sdk.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.webkit.WebView;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tech.galvero.sdk.location.beacon.BeaconListener;

public class ZaptSDK {
    private static final String TAG = "tech.galvero.sdk.ZaptSDK";

    /**
     * Created lazily by getInstance; the Context passed on the first call is the one kept, and
     * later contexts are ignored.
     */
    private static ZaptSDK INSTANCE = null;

    /**
     * Set only by the permission listener built in initialize; init returns early while it is
     * false.
     */
    protected boolean hasAllPermissions = false;
    /**
     * Unboxed in onGranted, so setting it to null would throw there.
     */
    protected Boolean isRunningInBackground = false;
    private ZaptSDKContext sdkContext;

    private Context context;
    private String visitableId;

    /**
     * Guards init against running twice; stop resets it to false.
     */
    private Boolean initialized = false;

    /**
     * Holds listeners registered by the app plus the WebView listener when one is set;
     * addBeaconListener never adds a null.
     */
    private Set<BeaconListener> beaconListeners;
    private WebViewBeaconListener webViewBeaconListener;

    private HttpService httpService;
    private ZaptUserInfo userInfo;
    private LocationPermissionHelper permissionManager;
    private LogManager logManager;
    private PermissionRegistry permissionRegistry;
    private ZaptBackgroundManager zaptBackgroundManager;
    private BackgroundPowerSaver backgroundPowerSaver;

    /**
     * Created by init and read by stop; stop does not clear it, and the next init replaces it.
     */
    private ZaptBeaconConsumer monitoringConsumer;

    public ZaptSDK(Context context) {
        this.context = context;
        // Logger, user info and HTTP service are copied from the shared ZaptSDKContext here, so
        // replacing them on that context later does not reach this object.
        this.sdkContext = ZaptSDKContext.getInstance(context);
        this.logManager = sdkContext.getLogManager();
        this.userInfo = sdkContext.getUserInfo();
        this.httpService = sdkContext.getHttpService();
        this.beaconListeners = new HashSet<>();
        this.permissionManager = new LocationPermissionHelper(context);
        this.permissionRegistry = new PermissionRegistry(); 
    }

    public static ZaptSDK getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new ZaptSDK(context);
        }

        return INSTANCE;
    }

    private void createInitRequest() {
        // Builds a one-element JSON array with context "sdk", the current time in epoch
        // milliseconds, the device and user ids and the place id. visitableId must already be set,
        // which initialize does first; org.json drops a key whose value is null, so an unset id is
        // left out of the payload.
        try {
            JSONArray requests = new JSONArray();

            JSONObject initRequest = new JSONObject();

            initRequest.put("context", "sdk");
            initRequest.put("timestamp", new Date().getTime());

            initRequest.put("deviceId", this.userInfo.getDeviceId());
            initRequest.put("userId", this.userInfo.getUserId());
            initRequest.put("visitable", this.visitableId);

            requests.put(initRequest);

            HttpService.logManager.d("tech.galvero.sdk.HTTPService", "Sending initializeSDKRequest");
            httpService.sendRequest("https://functions.mapsdk.example/initializeSDK", requests, null);
        } catch (JSONException error) {
            logManager.e(TAG, "Error when sending createInitRequest", error);
            error.printStackTrace();
        }
    }

    /**
     * Initializes SDK and send required info to the API
     * @param visitableId Id of the place to visit
     */
    public void initialize(String visitableId){
        // The place id is stored before createInitRequest because the request payload reads it.
        setVisitableId(visitableId);
        createInitRequest();

        this.zaptBackgroundManager = new ZaptBackgroundManager(context);

        // onGranted always records the grant but starts init only while the app is in the
        // foreground, so a later init call can still proceed in background mode. onDenied does
        // nothing, which leaves the SDK uninitialized.
        PermissionRegistry.PermissionResultListener resultListener = new PermissionRegistry.PermissionResultListener() {
            @Override
            public void onGranted() {
                hasAllPermissions = true;
                if(!isRunningInBackground) {
                    init();
                }
            }

            @Override
            public void onDenied() {
            }
        };

        // Checks the permissions on the main thread after a short delay
        LocationPermissionHelper permissionHelper = new LocationPermissionHelper(context);
        // The poller gets the main-thread handler and the listener, and its first run is 500 ms
        // after initialize returns, so init is never reached inside initialize itself.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new PermissionPoller(permissionHelper, context, resultListener, handler), 500L);
    }

    /**
     * This method will create the necessary objects for this SDK work.
     */
    public void init() {
        // Returns silently when already running or before permissions are granted; for example,
        // init called right after initialize does nothing until onGranted sets hasAllPermissions.
        if (initialized || !hasAllPermissions) {
            return;
        }

        logManager.d("tech.galvero.sdk.location.ZaptSDK", "Initializing Zapt SDK");

        monitoringConsumer = new ZaptBeaconConsumer(context);

        // The RSSI filter class is a static setting of the beacon library, so it applies
        // process-wide.
        BeaconManager.setRssiFilterImplClass(RunningAverageRssiFilter.class);
        // Set last, after the consumer exists, so isInitialized reports true only once setup is
        // done.
        initialized = Boolean.TRUE;
    }

    public void initializeRequestingPermissions(String visitableId, Activity activity) {
        // Permissions are requested first; a null activity throws there, so initialize is not
        // reached.
        requestPermissions(activity);
        initialize(visitableId);
    }

    /**
     * Stops monitoring and ranging beacons
     */
    public void stop() {
        if (monitoringConsumer != null) {
            try {
                // Monitoring and ranging are both stopped for the consumer's region before it is
                // unbound from the beacon service.
                monitoringConsumer.beaconManager.stopMonitoringBeaconsInRegion(monitoringConsumer.region);
                monitoringConsumer.beaconManager.stopRangingBeaconsInRegion(monitoringConsumer.region);
                monitoringConsumer.logManager.d("tech.galvero.sdk",
                        "stopped monitoring and ranging beacons in region " + monitoringConsumer.region);
                monitoringConsumer.beaconManager.unbind(monitoringConsumer);
                // Foreground-service scanning is switched off only when the options enabled it; an
                // IllegalStateException there is logged and the teardown continues.
                if (monitoringConsumer.options.isForegroundServiceEnabled()) {
                    try {
                        monitoringConsumer.beaconManager.disableForegroundServiceScanning();
                    } catch (IllegalStateException error) {
                        monitoringConsumer.logManager.e("tech.galvero.sdk", "Error stopping monitoring region", error);
                    }
                }
            } catch (RemoteException error) {
                // A RemoteException skips the remaining steps in the try block, but the flags
                // below are still reset.
                monitoringConsumer.logManager.e("tech.galvero.sdk", "Error stopping monitoring region", error);
            }
            // Reset even when teardown failed, together with initialized below, so a later init
            // starts from a stopped state.
            ZaptBeaconConsumer.started = Boolean.FALSE;
        }
        this.initialized = false;
    }

    public String getMapLink(){
        // Requires initialize or setVisitableId first; example: place id abc and user id u1 give
        // the base map URL ending in placeId=abc&userId=u1.
        if(getVisitableId() != null) {
            return "https://app.mapsdk.example/#/map?placeId=" + getVisitableId() + "&userId=" + userInfo.getUserId();
        }
        throw new IllegalStateException("Method initialize must me called before");
    }

    public String getInterestLink(String interestId){
        if(getVisitableId() != null) {
            // Adds the interest id as one more query parameter to the plain map link.
            return getMapLink() +
                    "&interestIdId="
                    + interestId;
        }
        throw new IllegalStateException("Method initialize must me called before");
    }

    public boolean requestPermissions(Activity activity) {
        if(activity != null) {
            // Returns whatever the permission helper reports; a null activity is an error rather
            // than a no-op.
            return this.permissionManager.requestRequiredPermissions(activity);
        }

        throw new IllegalStateException("Activity must not be null");
    }

    /**
     * Asks the user for the permissions needed to collect location data in the background.
     * @param activity Activity used to show the dialogs.
     * @param dialogAllBuilder Dialog shown to the user
     * @param dialogCheckBuilder Dialog shown to the user
     */
    public void requestPermissionsBackground(Activity activity, AlertDialog.Builder dialogAllBuilder, AlertDialog.Builder dialogCheckBuilder){
        if(activity != null) {
            this.permissionManager.maybeShowBackgroundLocationDialog(activity, dialogAllBuilder, dialogCheckBuilder);
        }else {
            throw new IllegalStateException("Activity must not be null");
        }
    }

    @Deprecated
    public void verifyBluetooth(String title, String message){
        // Passes no activity to the dialog helper; verifyBluetoothAndCreateAlert is the variant
        // that supplies one.
        permissionManager.showBluetoothDisabledDialog(null, title, message);
    }

    /**
     * Method to show the user that the cellphone Bluetooth is off
     */
    public void verifyBluetoothAndCreateAlert(String title, String message, Activity activity){
        permissionManager.showBluetoothDisabledDialog(activity,title,message);
    }

    /**
     * Check whether the "Bluetooth" function of the phone is enabled.
     */
    public boolean isBluetoothEnabled(){
        // Reaches the application's BeaconManager through the context held by the permission
        // helper.
        BeaconManager manager = BeaconManager.getInstanceForApplication(this.permissionManager.context);
        return manager.checkAvailability();
    }

    public String getVisitableId() {
        return visitableId;
    }

    public void setVisitableId(String visitableId) {
        this.visitableId = visitableId;
    }

    /**
     * Builds the map link with the given extra query parameters.
     */
    public String getMapLink(Map<String, String> params) {
        if(getVisitableId() != null) {
            // Starts from the same base as getMapLink() and appends each entry verbatim as
            // key=value in the map's iteration order; example: {floor=2} adds &floor=2, and a null
            // map gives the plain link.
            String url = "https://app.mapsdk.example/#/map?placeId=" + getVisitableId() + "&userId=" + userInfo.getUserId();

            if (params != null) {
                for (String key : params.keySet()) {

                    url += "&" + key + "=" + params.get(key);
                }
            }

            return url;
        }

        throw new IllegalStateException("Method initialize must me called before");
    }

    public Boolean isInitialized() {
        return initialized;
    }

    public ZaptSDKContext getSdkContext() {
        return sdkContext;
    }

    public void setSdkContext(ZaptSDKContext sdkContext) {
        this.sdkContext = sdkContext;
    }

    public void addBeaconListener(BeaconListener listener) {
        if (listener != null) {
            this.beaconListeners.add(listener);
        }
    }

    public void removeBeaconListeners(){
        // Removes every listener at once, including the WebView listener if one is registered.
        if(this.beaconListeners.size() > 0){
            this.beaconListeners.clear();
        }
    }

    /**
     * Returns the field itself, so changes made through it change the listeners kept here.
     */
    public Set<BeaconListener> getBeaconListeners() {
        return beaconListeners;
    }

    public void setWebViewClient(WebView webView) {
        // A null WebView unregisters the WebView listener and forgets it.
        if (webView == null) {
            this.beaconListeners.remove(webViewBeaconListener);
            this.webViewBeaconListener = null;
            return;
        }

        // Attaching a WebView turns off positioning sync in the shared options, which changes the
        // default that ZaptSDKOptions.getSyncInterval derives.
        sdkContext.getOptions().setDisableSyncingForPositioning(Boolean.TRUE);

        // The listener is created and registered only once; later WebViews are swapped into the
        // same listener instead of adding another.
        if (this.webViewBeaconListener == null) {
            this.webViewBeaconListener = new WebViewBeaconListener(this.context, webView);
            this.beaconListeners.add(webViewBeaconListener);
            return;
        }

        this.webViewBeaconListener.setWebView(webView);
    }

    /**
     * Switches beacon scanning between background and foreground mode.
     * @param isEnabled Parameter to identify the status of the app (foreground=false and background=true)
     */
    public void setBackground(boolean isEnabled){
        try {
            // Looks up the beacon library's manager through the application context; any exception
            // is logged and swallowed, so the caller gets no signal of failure.
            BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this.context.getApplicationContext());
            beaconManager.setBackgroundMode(isEnabled);
        } catch (Exception error) {
            logManager.e(TAG, "Could not setBackground", error);
        }
    }
    
    /**
     * Enables the beacon library's BackgroundPowerSaver.
     */
    public void enablePowerSaver() {
        // Each call builds a new power saver for the held context and replaces the previous
        // reference.
        this.backgroundPowerSaver = new BackgroundPowerSaver(this.context);
    }
}
