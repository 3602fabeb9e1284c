/*
 * Base for commands whose result is the logged-in Consumer. Each instance holds either a
 * ConsumerResource or an AccessTokenResource, with the other left null, plus the platform client
 * used to reach the server. Because it passes false to BaseCommand, call() neither loads nor
 * requires a stored consumer, so these commands can run before anyone is logged in. Subclasses get
 * helpers to decode an error body into a LoginRegistrationErrorResource and to fill a
 * DeviceResource from the Android context.
 */
package com.vallera.podifi.android.lib.command.impl;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.platform.comms.PlatformClientUtils;
import com.vallera.podifi.android.lib.platform.comms.response.DefaultResponseInfo;
import com.vallera.podifi.android.lib.platform.comms.response.ResponseInfo;
import com.vallera.podifi.android.lib.resource.core.AccessTokenResource;
import com.vallera.podifi.android.lib.resource.core.ConsumerResource;
import com.vallera.podifi.android.lib.resource.core.DeviceResource;
import com.vallera.podifi.android.lib.resource.incentifi.LoginRegistrationErrorResource;
import com.vallera.podifi.android.sdk.model.Consumer;

public abstract class BaseLoginRegisterCommand<T> extends BaseCommand<T, Consumer> {
    
    private static final String TAG = BaseLoginRegisterCommand.class.getSimpleName();
    
    protected final ConsumerResource consumerRes;
    
    protected final AccessTokenResource accessTokenRes;
    
    protected final PlatformClientUtils podifiClientUtil;
    
    /**
     * These error codes are strings rather than numbers, so comparing them against other codes
     * needs equals() and not ==.
     */
    protected final String ERROR_DEVICE_OWNERSHIP_CONFIRMATION_DISALLOWED = "10";
    
    protected final String ERROR_DEVICE_OWNERSHIP_CONFIRMATION_FAILED = "20";
    
    protected final String ERROR_DEVICE_OWNERSHIP_CONFIRMATION_NEEDED = "30";
    
    protected final String ERROR_INVALID_ACCESS_TOKEN = "40";
    
    private final Context context;
    
    /**
     * Only the two public constructors call this one, and each passes null for whichever of
     * consumer or accessTokenResource it does not take.
     */
    private BaseLoginRegisterCommand(Context context, ConsumerResource consumer, AccessTokenResource accessTokenResource, PlatformClientUtils podifiClientUtil, DatabaseHandler dbHandler, boolean isLogin) {
        super(dbHandler, false);
        this.consumerRes = consumer;
        this.accessTokenRes = accessTokenResource;
        this.podifiClientUtil = podifiClientUtil;
        this.context = context;
    }
    
    /**
     * Builds a command from consumer details; getAccessTokenResource() will return null.
     */
    public BaseLoginRegisterCommand(Context context, ConsumerResource consumer, PlatformClientUtils podifiClientUtil, DatabaseHandler dbHandler, boolean isLogin) {
        this(context, consumer, null, podifiClientUtil, dbHandler, isLogin);
    }
    

    /**
     * Builds a command from an access token; getConsumerResource() will return null.
     */
    public BaseLoginRegisterCommand(Context context, AccessTokenResource accessTokenResource, PlatformClientUtils podifiClientUtil, DatabaseHandler dbHandler, boolean isLogin) {
        this(context, null, accessTokenResource, podifiClientUtil, dbHandler, isLogin);
    }

    public ConsumerResource getConsumerResource() {
        return consumerRes;
    }
    
    public AccessTokenResource getAccessTokenResource() {
        return accessTokenRes;
    }
    
    /**
     * Returns null in three cases: the response info fails the DefaultResponseInfo class check,
     * the body is null, or Jackson cannot map the body. A parse failure is logged here and never
     * thrown, so callers must check for null.
     */
    public LoginRegistrationErrorResource parseErrorResponse(ResponseInfo respInfo) {
        LoginRegistrationErrorResource resource = null;
        if (respInfo.getClass().isAssignableFrom(DefaultResponseInfo.class)) {
            DefaultResponseInfo defRespInfo = (DefaultResponseInfo) respInfo;
            byte[] body = defRespInfo.getBody();
            if (body != null) {
                // Uses the shared mapper configured for UTC, so any date fields in the error body
                // are read in UTC.
                ObjectMapper mapper = ResourceUtils.getUTCTimezoneMapper();
                try {
                    resource = mapper.readValue(body, LoginRegistrationErrorResource.class);
                }
                catch (Exception exp) {
                    Log.e(TAG, "Failed to parse error response", exp);
                }
            }
        }
        return resource;
    }
    
    /**
     * Builds a fresh device description from the stored Context each time it is called.
     */
    protected DeviceResource getDefaultDeviceResource() {
        DeviceResource device = new DeviceResource();
        ResourceUtils.populateDeviceResource(device, context);
        return device;
    }
    
    /**
     * Fills in an existing DeviceResource in place and returns the same instance, so the caller's
     * fields are overwritten wherever populateDeviceResource sets them.
     */
    protected DeviceResource repopulateDeviceResource(DeviceResource dr) {
        ResourceUtils.populateDeviceResource(dr, context);
        return dr;
    }
}
