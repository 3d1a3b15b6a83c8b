/*
 * Holds the process-wide options, logger, HTTP service and user info that ZaptSDK and other SDK
 * classes share. The constructor builds the logger from the options, then pushes logger and
 * options into the static fields of HttpService and ZaptUserInfo before obtaining those
 * singletons, so the settings are in place first. The logger and options setters keep those static
 * references in step with this holder.
 */
package tech.galvero.sdk.location;

import android.content.Context;

public class ZaptSDKContext {
    private static ZaptSDKContext INSTANCE = null;

    private Context context;
    private LogManager logManager;
    private ZaptSDKOptions options;
    private ZaptUserInfo userInfo;
    private HttpService httpService;

    public ZaptSDKContext(Context baseContext) {
        this.context = baseContext;
        this.options = ZaptSDKOptions.getInstance();
        this.logManager = new LogManager(this.options);

        HttpService.setLogManager(this.logManager);
        HttpService.setOptions(this.options);
        this.httpService = HttpService.getInstance(baseContext);

        ZaptUserInfo.setLogManager(logManager);
        this.userInfo = ZaptUserInfo.getInstance(baseContext);
    }

    public static ZaptSDKContext getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new ZaptSDKContext(context);
        }

        return INSTANCE;
    }

    public ZaptSDKOptions getOptions() {
        return options;
    }

    public void setOptions(ZaptSDKOptions options) {
        this.options = options;
        // The logger and HttpService's static options follow the new instance, but
        // ZaptSDKOptions.getInstance still returns the earlier one.
        this.logManager.setOptions(options);

        HttpService.options = options;
    }

    public LogManager getLogManager() {
        return logManager;
    }

    public void setLogManager(LogManager logManager) {
        this.logManager = logManager;
        // Also pushes the new logger into HttpService and ZaptUserInfo so their logging follows
        // the replacement.
        HttpService.logManager = logManager;
        ZaptUserInfo.setLogManager(logManager);
    }
    public HttpService getHttpService() {
        return httpService;
    }

    public void setHttpService(HttpService httpService) {
        // Only replaces the held reference; a ZaptSDK already constructed keeps the instance it
        // copied.
        this.httpService = httpService;
    }

    public ZaptUserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(ZaptUserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
