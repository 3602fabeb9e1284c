// Stand-in for Urban Airship's AirshipConfigOptions: the settings the app takes off with (analytics,
// production flag, sender id, production key and secret); UAirship.takeOff checks that the key and
// secret of the chosen mode are set.
package com.urbanairship;

public class AirshipConfigOptions {

    public boolean analyticsEnabled = true;
    public boolean inProduction;
    public String gcmSender;
    public String productionAppKey;
    public String productionAppSecret;

    public AirshipConfigOptions() {
    }

    boolean isValid() {
        return !this.inProduction || (!isEmpty(this.productionAppKey) && !isEmpty(this.productionAppSecret));
    }

    private static boolean isEmpty(final String value) {
        return value == null || value.length() == 0;
    }
}
