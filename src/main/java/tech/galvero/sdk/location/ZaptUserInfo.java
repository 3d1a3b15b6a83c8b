/*
 * Holds the SDK's user identity and a free-form string map, stored as one JSON string in the SDK's
 * private SharedPreferences. getInstance restores the saved copy through recover and fromJSON. If
 * nothing is saved, it builds a fresh instance whose user id defaults to the ANDROID_ID and whose
 * device id defaults to a manufacturer, model and OS string. commit writes toJSON back, and clear
 * wipes the whole preferences file. setLogManager must be called before getInstance and commit,
 * because recover, commit and the category fallback in fromJSON log through the static logger.
 */
package tech.galvero.sdk.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ZaptUserInfo {
    /**
     * Returned as a live reference by getCategories and getData, so callers' edits are what commit
     * saves.
     */
    private Map<String, String> categories;
    private String visitableId;
    private String deviceId;
    private Context context;
    private String userName;
    private static ZaptUserInfo INSTANCE;
    private static LogManager logManager;
    private String userId;
    private static final String ZAPT_USER_INFO_KEY = "ZAPT_USER_INFO_KEY";
    private static final String ANDROID_PLATFORM = "Android";

    /**
     * The getters fill userId from the ANDROID_ID and deviceId from Build fields right away, so a
     * fresh instance already has both; the categories map starts empty.
     */
    public ZaptUserInfo(Context context){
        this.context = context;
        this.userId = this.getUserId();
        this.deviceId = this.getDeviceId();
        this.categories = new HashMap<>();
    }

    private String getManufacturer(){
        return Build.MANUFACTURER;
    }

    private String getModel(){
        return Build.MODEL;
    }

    private String getOSVersion(){
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns null when nothing has been saved or when the saved text cannot be parsed, so
     * getInstance falls back to a fresh instance.
     */
    public static ZaptUserInfo recover(Context context, LogManager logger){
        logger.d("tech.galvero.sdk.location.ZaptUserInfo", "Recovering user locally");

        // commit and clear use the same file name.
        SharedPreferences preferences = context.getSharedPreferences(Constants.ZAPT_SDK_PREFERENCES, Context.MODE_PRIVATE);
        String jsonUserInfo = preferences.getString(ZAPT_USER_INFO_KEY, null);

        ZaptUserInfo userInfo = null;
        if(jsonUserInfo != null) {
            userInfo = ZaptUserInfo.fromJSON(jsonUserInfo, context);

            logger.d("tech.galvero.sdk.location.ZaptUserInfo", "Recovered user locally");
        }

        return userInfo;

    }

    /**
     * userId, deviceId and visitableId are required: if any one is missing, getString throws and
     * the whole result is null. userName and categories are optional. Category values are read
     * with getString, so a stored number 3 comes back as "3".
     */
    public static ZaptUserInfo fromJSON(String jsonStr, Context context){
        ZaptUserInfo userInfo;

        try {
            JSONTokener jsonTokener = new JSONTokener(jsonStr);
            JSONObject jsonObject = new JSONObject(jsonTokener);

            // The constructor has already filled userId and deviceId from the device; the saved
            // values overwrite them.
            userInfo = new ZaptUserInfo(context);
            userInfo.userId = jsonObject.getString("userId");
            userInfo.deviceId = jsonObject.getString("deviceId");
            userInfo.visitableId = jsonObject.getString("visitableId");

            try {
                userInfo.userName = jsonObject.getString("userName");
            } catch(JSONException e) {}

            try {
                JSONObject categories = jsonObject.getJSONObject("categories");
                if(categories != null){
                    Iterator<String> keysIter = categories.keys();
                    if(keysIter != null){
                        while(keysIter.hasNext()){
                            String key = keysIter.next();
                            userInfo.categories.put(key, categories.getString(key));
                        }
                    }
                }
            } catch(JSONException e) {
                logManager.d("tech.galvero.sdk.location.ZaptUserInfo", "Could not get user categories");
            }

        } catch (JSONException e){
            userInfo = null;
        }

        return userInfo;
    }

    /**
     * Recovery runs only on the first call; later calls return the cached instance whatever
     * context they pass.
     */
    public static ZaptUserInfo getInstance(Context context){
        if(ZaptUserInfo.INSTANCE == null){
            ZaptUserInfo.INSTANCE = ZaptUserInfo.recover(context, ZaptUserInfo.logManager);

            if(ZaptUserInfo.INSTANCE == null){
                ZaptUserInfo.INSTANCE = new ZaptUserInfo(context);
            }
        }

        return ZaptUserInfo.INSTANCE;
    }

    public static void setLogManager(LogManager logManager){
        ZaptUserInfo.logManager = logManager;
    }

    /**
     * The ANDROID_ID is read only while no user id is held; once it is set, the id sticks for this
     * instance.
     */
    public String getUserId(){
        if(this.userId == null) {
            this.userId = this.getUuid(this.context);
        }

        return this.userId;
    }

    public String getUserName(){
        return this.userName;
    }

    public void setUserName(String userName){
        this.userName = userName;
    }

    public String getDeviceId(){
        if(this.deviceId == null){
            // Built lazily; for example, manufacturer M, model X1 and release 14 give
            // "M_X1_Android_14".
            this.deviceId = this.getManufacturer() + "_" + this.getModel() + "_" + ZaptUserInfo.ANDROID_PLATFORM + "_" + this.getOSVersion();
        }

        return this.deviceId;
    }

    public String getUuid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Same live map as getData; both return the field itself.
     */
    @Deprecated
    public Map<String, String> getCategories(){
        return this.categories;
    }

    public Map<String, String> getData(){
        return this.categories;
    }

    public void setCategories(Map<String, String> categories){
        this.categories = categories;
    }

    /**
     * apply writes asynchronously. If toJSON fails, the literal "null" is stored; fromJSON cannot
     * parse that as an object, so recover then returns null.
     */
    public void commit(){
        SharedPreferences preferences = context.getSharedPreferences(Constants.ZAPT_SDK_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        logManager.d("tech.galvero.sdk.location.ZaptUserInfo", "Saving user locally");

        editor.putString(ZaptUserInfo.ZAPT_USER_INFO_KEY, this.toJSON());
        editor.apply();

        logManager.d("tech.galvero.sdk.location.ZaptUserInfo", "Saved user locally");
    }

    /**
     * JSONObject.put with a null value removes the key, so null fields are absent from the output
     * instead of being written as JSON null.
     */
    public String toJSON(){
        String jsonStr = "null";

        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", this.userId);
            jsonObject.put("deviceId", this.deviceId);
            jsonObject.put("visitableId", this.visitableId);

            try {
                jsonObject.put("userName", this.userName);
            } catch(JSONException e){}

            if(this.categories != null) {
                jsonObject.put("categories", new JSONObject(this.categories));
            }

            jsonStr = jsonObject.toString();
        } catch(JSONException e){
            jsonStr = "null";
        }

        return jsonStr;
    }

    /**
     * commit writes synchronously and removes every key in the SDK preferences file, not only this
     * user's entry. In memory, only categories and userName are reset; the user id, device id and
     * visitable id are kept.
     */
    public void clear(){
        SharedPreferences preferences = context.getSharedPreferences(Constants.ZAPT_SDK_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();

        this.setCategories(new HashMap<String, String>());
        this.setUserName(null);
    }

    public String getVisitableId() {
        return visitableId;
    }

    public void setVisitableId(String id) {
        this.visitableId = id;
    }
}
