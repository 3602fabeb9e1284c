/*
 * A typed, read-only view over an SDK Configuration. Each getter reads one key and falls back to a
 * fixed default when the key is absent. Instances come only from the two static factories: one
 * wraps an existing Configuration, the other builds one from a raw map. A few getters return
 * constants and read no key at all.
 */
package com.vallera.podifi.android.client.whitelabel.lib.model;

import com.vallera.podifi.android.sdk.model.Configuration;

import java.util.Map;

public class AppConfiguration {
   
   /**
    * The keys read by isFacebookLoginEnabled and isLoginAtStartup.
    */
   public static final String 
         KEY_FACEBOOK_LOGIN = "facebookLogin",
         KEY_LOGIN_AT_STARTUP = "loginAtStartup";

   public static AppConfiguration get(Configuration configuration) {
      // A null argument is replaced by Configuration.get(null), so callers get a wrapper rather
      // than null.
      return (configuration != null ? new AppConfiguration(configuration) : new AppConfiguration(Configuration.get(null)));
   }
   
   /**
    * A null map goes through the same Configuration.get(null) call as the null branch above.
    */
   public static AppConfiguration get(Map<String, Object> config) {
      return new AppConfiguration(Configuration.get(config));
   }

   private final Configuration configuration;
   
   private AppConfiguration(Configuration config) {
      this.configuration = config;
   }
   
   public Configuration getConfiguration() {
      return configuration;
   }

   public String getBeaconUuid() {
      // Null when the key is absent, so callers must handle a missing beacon UUID.
      return configuration.getString("beaconUuid", null);
   }

   public String getHomeScreenLayout() {
      return configuration.getString("homeScreenLayout", "1fullsize");
   }

   /**
    * Zero when the key is absent.
    */
   public int getBeaconBlackoutPeriod() {
      return configuration.getInt("beaconBlackoutPeriod", 0);
   }
   
   public boolean getPodsEnabled() {
      return configuration.getBoolean("podsEnabled", false);
   }
   
   public boolean getShowLoyalty() {
      return configuration.getBoolean("showLoyalty", false);
   }

   /**
    * Unlike the other show flags, offers default to shown (true) when the key is absent.
    */
   public boolean getShowOffers() {
      return configuration.getBoolean("showOffers", true);
   }
   
   public int getPageSize() {
      return configuration.getInt("pageSize", 20);
   }

   /**
    * Falls back to 200.0 when the key is absent.
    */
   public double getSearchRadius() {
      return configuration.getDouble("searchRadius", 200.0);
   }

   public int getMinimumAge() {
      return configuration.getInt("minimumAge", 0);
   }

   public String getBarcodeType() {
      return configuration.getString("barcode", null);
   }

   public boolean isCombinedWallet() {
      return configuration.getBoolean("combinedWallet", false);
   }

   public String getTermsAndConditions() {
      return configuration.getString("termsAndConditions", null);
   }

   public String getPrivacy() {
      return configuration.getString("privacy", null);
   }

   public String getRegistrationFields() {
      return configuration.getString("registrationFields", null);
   }

   public String getMandatoryFields() {
      return configuration.getString("mandatoryFields", null);
   }

   /**
    * Constant true; no configuration key affects it.
    */
   public boolean shouldAutoExpandDescriptionFields() {
      return true;
   }

   public double getAspectRatio() {
      return configuration.getDouble("aspectRatio", 2.1333);

   }

   public String getFacebookAppId() {
      return configuration.getString("facebookAppId", null);
   }

   public boolean isFacebookLoginEnabled() {
      // Defaults to true when the key is absent, while loginAtStartup defaults to false.
      return configuration.getBoolean(KEY_FACEBOOK_LOGIN, true);
   }

   public String getFlurryKey() {
      return configuration.getString("flurryKey", null);
   }

   public String getUrbanAirshipGcmSender() {
      return configuration.getString("urbanAirshipGcmSender", null);
   }

   public String getUrbanAirshipAppKey() {
      return configuration.getString("urbanAirshipAppKey", null);
   }

   public String getUrbanAirshipAppSecret() {
      // The key read is urbanAirshipSecret, not a name ending in AppSecret.
      return configuration.getString("urbanAirshipSecret", null);
   }

   public boolean isLoginAtStartup() {
      return configuration.getBoolean(KEY_LOGIN_AT_STARTUP, false);
   }

   public boolean isSearchEnabled() {
      // Constant false; no configuration key affects it.
      return false;
   }
}
