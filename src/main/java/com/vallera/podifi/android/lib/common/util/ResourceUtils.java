package com.vallera.podifi.android.lib.common.util;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodProtocol;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodProtocolMessage;
import com.vallera.podifi.android.lib.resource.core.ConsumerResource;
import com.vallera.podifi.android.lib.resource.core.DeviceResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeBalanceResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferDeliveryResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferDeliveryValidationResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferPrivate;
import com.vallera.podifi.android.lib.resource.incentifi.OfferResource;
import com.vallera.podifi.android.sdk.model.Blackout;
import com.vallera.podifi.android.sdk.model.Consumer;
import com.vallera.podifi.android.sdk.model.Offer;
import com.vallera.podifi.android.sdk.model.OfferAvailabilities;
import com.vallera.podifi.android.sdk.model.OfferStatus;
import com.vallera.podifi.android.sdk.model.Rating;
import com.vallera.podifi.android.sdk.model.Sex;
import com.vallera.podifi.android.sdk.model.Site;
import com.vallera.podifi.android.sdk.model.Tag;
import com.vallera.podifi.android.sdk.model.TermsAndConditions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ResourceUtils {

  // Tag:
  private static final String TAG = ResourceUtils.class.getSimpleName();

  // Timezone object mapper
  private static ObjectMapper utcTimezoneMapper = null;

  /**
   * Helper to get preconfigured object mapper.
   * @return Object mapper.
   */
  public static ObjectMapper getUTCTimezoneMapper() {
    // The mapper is built lazily on first use and then shared. The null check is not synchronized,
    // so two threads arriving together may each build one, and the later one replaces the earlier.
    if (utcTimezoneMapper == null) {
      utcTimezoneMapper = new ObjectMapper();
      // Dates are written and read as, for example, "2015-03-07T14:05:09Z". The format is set to
      // UTC, so the literal 'Z' matches the zone that gets applied.
      DateFormat dateFormat = new SimpleDateFormat(
              "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

      utcTimezoneMapper.setDateFormat(dateFormat);
      DeserializationConfig config = utcTimezoneMapper.getDeserializationConfig();
      config = config.without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
      // Unknown JSON properties are skipped instead of failing, so newer server fields do not
      // break parsing of older model classes.
      utcTimezoneMapper.setConfig(config);
    }
    return utcTimezoneMapper;
  }

  /**
   * Use the UTC timezone mapper as default mapper.
   * @return Default mapper
   */
  public static ObjectMapper getDefaultMapper() {
    return getUTCTimezoneMapper();
  }

  /**
   * Use the UTC timezone mapper as timezone mapper.
   * @return Timezone mapper
   */
  public static ObjectMapper getTimezoneMapper() {
    return getUTCTimezoneMapper();
  }

  /**
   * Create empty or array list from potential null object.
   * @param list List to copy if not null
   * @param <T>  List type to return
   * @return List
   */
  public static <T> List<T> emptyOrList(List<T> list) {
    return list == null
            ? Collections.<T>emptyList()
            : list;
  }

  /**
   * Create empty or array list from potential null object.
   * @param list  List to copy if not null
   * @param clazz Class type for return value
   * @param <T>   List type to return
   * @param <V>   List type to return
   * @return List
   */
  @SuppressWarnings("unchecked")
  public static <T, V> List<V> emptyOrList(List<T> list, Class<V> clazz) {
    List<V> empty = Collections.emptyList();
    return (list == null
            ? empty
            : (List<V>) list);
  }

  /**
   * Checks that nothing has changed.
   *
   * @param device where changed details should be written
   * @param ctx    application context
   * @return true if there has been changes in device that requires update to server
   */
  public static boolean populateDeviceResource(DeviceResource device, Context ctx) {

    boolean anythingChanged = false;

    // model
    String value = DeviceUtils.getDeviceModel();
    if (hasChanged(device.getModel(), value)) {
      device.setModel(value);
      anythingChanged = true;
    }

    // mac address
    // -- not allowed to change this
    if (TextUtils.isEmpty(device.getMacAddress())) {
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        value = DeviceUtils.getWifiMac(wifiManager);
        device.setMacAddress(value);
        anythingChanged = true;
        Log.d(TAG, "Changed: mac");
    }

    // os
    value = "Android " + DeviceUtils.getDeviceBuildVersionRelease();
    if (hasChanged(device.getOs(), value)) {
      device.setOs(value);
      anythingChanged = true;
      Log.d(TAG, "Changed: os");
    }

    // model
    value = android.os.Build.MODEL;
    if (hasChanged(device.getModel(), value)) {
      device.setModel(value);
      anythingChanged = true;
      Log.d(TAG, "Changed: model");
    }

    // appName
    value = ApplicationUtils.getPackageName(ctx);
    if (hasChanged(device.getAppName(), value)) {
      device.setAppName(value);
      anythingChanged = true;
      Log.d(TAG, "Changed: packagename");
    }

    // appVersion
    value = ApplicationUtils.getVersionName(ctx);
    if (hasChanged(device.getAppVersion(), value)) {
      device.setAppVersion(value);
      anythingChanged = true;
      Log.d(TAG, "Changed: appversion");
    }

    // sdkVersion
    value = ApplicationUtils.getSdkVersion(ctx);
    if (hasChanged(device.getSdkVersion(), value)) {
      device.setSdkVersion(value);
      anythingChanged = true;
      Log.d(TAG, "Changed: sdkversion");
    }

    return anythingChanged;
  }

  /**
   * Determine if there has been changes.
   * @param e Existing object
   * @param n New object
   * @return true if object has changed
   */
  private static boolean hasChanged(Object e, Object n) {
    // Two nulls count as unchanged. A null existing value with a non-null new value counts as a
    // change, and so does a non-null existing value with a null new value.
    boolean value = e != null
            ? !e.equals(n)
            : n != null;
    if (value) {
      Log.d(TAG, "Detected change, existing:" + e + " new:" + n);
    }
    return value;
  }

  /**
   * Set all object fields optionally copy from one consumer to another.
   * @param consumerPrivate Consumer to copy to
   * @param ignoreNullFields If true, null values will be ignored
   * @param consumerData Consumer to copy from
   */
  public static void copyTo(ConsumerResource consumerPrivate, boolean ignoreNullFields,
                            Consumer consumerData) {

    String value = consumerData.getUserName();
    if (!ignoreNullFields || value != null) {
      consumerPrivate.setUserName(value);
    }

    value = consumerData.getPassword();
    if (!ignoreNullFields || value != null) {
      consumerPrivate.setPassword(value);
    }

    value = consumerData.getFirstName();
    if (!ignoreNullFields || value != null) {
      consumerPrivate.setFirstName(value);
    }

    value = consumerData.getLastName();
    if (!ignoreNullFields || value != null) {
      consumerPrivate.setLastName(value);
    }

    value = consumerData.getEmail();
    if (!ignoreNullFields || value != null) {
      consumerPrivate.setEmail(value);
    }

    value = consumerData.getMonthYearOfBirth();
    if (!ignoreNullFields || value != null) {
      consumerPrivate.setMonthYearOfBirth(value);
    }

    value = consumerData.getDob();
    if (!ignoreNullFields || value != null) {
      consumerPrivate.setDob(value);
    }

    value = consumerData.getPhoneNumber();
    if (!ignoreNullFields || value != null) {
      consumerPrivate.setPhoneNumber(value);
    }

    value = consumerData.getPostcode();
    if (!ignoreNullFields || value != null) {
      consumerPrivate.setPostcode(value);
    }

    Sex gender = consumerData.getSex();
    if (!ignoreNullFields || gender != null) {
      consumerPrivate.setSex(gender);
    }

    Map<String, String> attributes = consumerData.getAttributes();
    if (!ignoreNullFields || attributes != null) {
      consumerPrivate.setAttributes(attributes);
    }
  }

  /**
   * Copy the validation details into the offer delivery.
   * @param privateResource Object to copy to
   * @param validationData Object to copy from
   * @return The updated offer delivery
   */
  public static OfferDeliveryResource copyTo(OfferDeliveryResource privateResource,
                                             OfferDeliveryValidationResource validationData) {
    privateResource.setAttributes(validationData.getAttributes());
    // The error code is stored as its string form. A null code therefore becomes the text "null".
    privateResource.setErrorCode("" + validationData.getErrorCode());
    // The validation's pod MAC address is what gets stored as the delivery's pod key.
    privateResource.setPodKey(validationData.getPodMacAddress());
    privateResource.setSiteGroupKey(validationData.getSiteGroupKey());
    privateResource.setStatus(validationData.getStatus());
    privateResource.setValidatedOn(validationData.getValidatedOn());
    return privateResource;
  }

  /**
   * Deserialize module object from byte in UTF-8 string format.
   * @param data  UTF-8 string byte array
   * @param clazz Class instance
   * @param <T>   Type to return
   * @return empty or filled object
   */
  @SuppressWarnings("unchecked")
  public static <T> T deserialize(byte[] data, Class<T> clazz) {
    ObjectMapper mapper = getDefaultMapper();
    Object value = null;
    // Elapsed time is logged in whole milliseconds. For example, 2,500,000 ns is logged as 2 ms.
    long ts = System.nanoTime();
    try {
      value = mapper.readValue(data, clazz);
      Log.d(TAG, "Deserialize success");
    } catch (Exception exp) {
      Log.e(TAG, "Could not deserialize", exp);
    }
    Log.d(TAG, "Deserialization time:" + ((System.nanoTime() - ts) / 1000000) + " ms");
    return (T) value;
  }

  /**
   * Deserialize module object from byte in UTF-8 string format.
   * @param data     UTF-8 string byte array
   * @param clazzRef Class instance
   * @param <T>      Type to return
   * @return empty or filled object
   */
  public static <T> T deserialize(byte[] data, TypeReference<T> clazzRef) {
    ObjectMapper mapper = getDefaultMapper();
    Object value = null;
    long ts = System.nanoTime();
    try {
      value = mapper.readValue(data, clazzRef);
      Log.d(TAG, "Deserialize success");
    } catch (Exception exp) {
      Log.e(TAG, "Could not deserialize", exp);
    }
    Log.d(TAG, "Deserialization time:" + ((System.nanoTime() - ts) / 1000000) + " ms");
    return (T) value;
  }

  /**
   * Serialize module object to bytes as UTF-8 string format.
   * @param data Data to serialize
   * @return module object as bytes in UTF-8 string format
   */
  public static byte[] serialize(Object data) {
    ObjectMapper mapper = getDefaultMapper();
    byte[] result = null;
    long ts = System.nanoTime();
    try {
      result = mapper.writeValueAsBytes(data);
    } catch (Exception exp) {
      Log.e(TAG, "Could not serialize:" + data, exp);
    }
    Log.d(TAG, "Serialization took:" + ((System.nanoTime() - ts) / 1000000) + " ms");
    return result;
  }

  /**
   * Create offer wrapper out of offer resource.
   * @param or Resource to wrap
   * @return Wrapper
   */
  public static Offer asOffer(OfferResource or) {
    return or == null
            ? null
            : new OfferResourceWrapper(or);
  }

  /**
   * Create offer wrapper out of offer resource.
   * @param dr Resource to wrap
   * @return Wrapper
   */
  public static Offer asOffer(OfferDeliveryResource dr) {
    return dr == null
            ? null
            : new OfferDeliveryResourceWrapper(dr);
  }

  /**
   * Create offer wrapper out of offer resource.
   * @param op Resource to wrap
   * @return Wrapper
   */
  public static Offer asOffer(OfferPrivate op) {
    return op == null
            ? null
            : asOffer((OfferDeliveryResource)op);
  }
  /**
   * Always returns a list, never null. A null input gives an empty list, and a null element stays
   * as a null entry in the result.
   */
  public static List<Offer> asOfferList(List<OfferResource> orl) {
    List<Offer> result = new ArrayList<Offer>();
    if (orl != null) {
      for (OfferResource or : orl) {
        result.add(asOffer(or));
      }
    }
    return result;
  }


  /**
   * Flatten the object to string json format.
   * Escape string if needed for protocol.
   * @param message Message to serialize
   * @return String version of json
   */
  public static String flattenToEscapedJsonString(PodProtocolMessage message) {
    String value = null;
    if (message != null) {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      try {
        PodProtocol.serialize(message, bout);
        // The bytes are decoded with the platform default charset before escaping.
        value = escapeJsonString(new String(bout.toByteArray()));
        Log.d(TAG, "Got:" + value);
      } catch (IOException ioe) {
        Log.e(TAG, "Was not able to serialize", ioe);
      }
    }
    return value;
  }

  /**
   * Pass each character of the json string through the escape map.
   * @param json JSON string to escape
   * @return Escaped string
   */
  private static String escapeJsonString(String json) {
    String value = null;
    if (json != null) {
      SparseArray<String> escapeMap = new SparseArray<String>();
      escapeMap.put((int)'\n', "\n");
      escapeMap.put((int)'\t', "\t");
      escapeMap.put((int)'\b', "\b");
      escapeMap.put((int)'\r', "\r");
      escapeMap.put((int)'\f', "\f");
      escapeMap.put((int)'\'', "\'");
      escapeMap.put((int)'\"', "\"");

      // Look through the input string
      StringBuilder out = new StringBuilder();
      StringReader sin = new StringReader(json);
      int c;
      try {
        // read() returns -1 only at the end of the string. A StringReader does not fail in
        // practice, so the catch is only a formality.
        while ((c = sin.read()) != -1) {
          // Characters found in the map are replaced by their mapped string. Since each mapped
          // string is the same single character, the output equals the input.
          if (escapeMap.indexOfKey(c) >= 0) {
            out.append(escapeMap.get(c));
          } else {
            out.append((char)c);
          }
        }
      } catch (IOException ioe) {
        Log.e(TAG, "Very strange - Failed to escape json string", ioe);
      }
      // Even if reading fails part way, whatever was copied so far is still returned.
      value = out.toString();
    }
    return value;
  }

  /**
   * Location wrapper from string
   * @param locationStr Location string in simple comma separated format
   * @return Location or null
   */
  public static Location getLocation(String locationStr) {
    Location location = null;
    if (locationStr != null) {
      // Expects exactly "lat,lon", for example "51.5,-0.12". Any other number of parts, or a part
      // that does not parse as a double, yields null.
      String[] parts = locationStr.split(",");
      if (parts.length == 2) {
        boolean errors = false;
        double latitude = 0;
        double longitude = 0;
        try {
          latitude = Double.parseDouble(parts[0]);
        } catch (Exception exp) {
          Log.w(TAG, "failed to parse latitude", exp);
          errors = true;
        }
        try {
          longitude = Double.parseDouble(parts[1]);
        } catch (Exception exp) {
          Log.w(TAG, "failed to parse longitude", exp);
          errors = true;
        }
        if (!errors) {
          // The provider name is only a label on the Location.
          location = new Location("podifi");
          location.setLatitude(latitude);
          location.setLongitude(longitude);
        }
      }
    }
    return location;
  }

  /**
   * Wrapper to get scheme resource.
   * @param balance Balance to get the scheme from
   * @return Resource of specified balance
   */
  public static LoyaltySchemeResource asScheme(LoyaltySchemeBalanceResource balance) {
    // Turns the balance-to-scheme link around: the scheme receives the balance, and the balance's
    // link back to the scheme is cleared. This likely avoids a reference cycle when serializing.
    // The balance is modified in place, and a balance with no scheme throws NullPointerException.
    LoyaltySchemeResource scheme = balance.getLoyaltyScheme();
    scheme.setLoyaltyPoints(balance);
    balance.setLoyaltyScheme(null);
    return scheme;
  }

  private static final class OfferResourceWrapper implements Offer {

    // Internal data
    private final OfferResource offerResource;

    // Blackout map
    private Map<String, Blackout> blackoutsMap;

    public OfferResourceWrapper(OfferResource offer) {
      offerResource = offer;
      // Blackouts are copied into a map owned by the wrapper, so a null source still gives an
      // empty map. Later edits to the resource's map are not reflected here.
      blackoutsMap = new HashMap<>();
      if (offerResource.getBlackouts() != null) {
        blackoutsMap.putAll(offerResource.getBlackouts());
      }
    }

    /**
     * A bare offer resource has no delivery behind it, so the transaction id, status, created date
     * and rating are always null.
     */
    @Override
    public String getTransactionId() {
      return null;
    }

    @Override
    public List<String> getSiteGroups() {
      return offerResource.getSiteGroupKeys();
    }

    @Override
    public String getDescription() {
      return offerResource.getDescription();
    }

    @Override
    public Double getAmount() {
      return offerResource.getAmount();
    }

    @Override
    public String getTimeZone() { return offerResource.getTimeZone(); }

    @Override
    public OfferStatus getStatus() {
      return null;
    }

    @Override
    public Date getCreatedOn() {
      return null;
    }

    @Override
    public Date getStart() {
      return offerResource.getStart();
    }

    @Override
    public Date getEnd() {
      return offerResource.getEnd();
    }

    @Override
    public String getImageUri() {
      return offerResource.getImageUrl();
    }

    @Override
    public String getName() {
      return offerResource.getName();
    }

    @Override
    public boolean isMultiple() {
      return offerResource.isMultiple();
    }
    @Override

    public String getOfferKey() {
      return offerResource.getOfferKey();
    }

    @Override
    public TermsAndConditions getTermsAndConditions() {
      return offerResource.getTermsAndConditions();
    }

    @Override
    public boolean isWithdrawn() {
      // Unboxing fails with NullPointerException if the resource's withdrawn flag is null.
      return offerResource.getWithdrawn();
    }

    @Override
    public Map<String, Blackout> getBlackouts() {
      return blackoutsMap;
    }

    @Override
    public Rating getOfferRating() {
      return null;
    }

    @Override
    public Location getLocation() {
      return ResourceUtils.getLocation(offerResource.getLocation());
    }

    @Override
    public List<Tag> getTags() {
      // A null tag list is returned as an empty list. The cast does not check the element types.
      return emptyOrList(offerResource.getTags(), Tag.class);
    }

    @Override
    public Site getSite() {
      return offerResource.getSite();
    }

    @Override
    public OfferAvailabilities getAvailability() {
      return offerResource.getAvailability();
    }

    @Override
    public String getCode() {
      return offerResource.getCode();
    }

    @Override
    public boolean isRewardOffer() {
      return offerResource.isRewardOffer();
    }

    @Override
    public Date getPublishedOn() {
      return offerResource.getPublishedOn();
    }
  }

  private static class OfferDeliveryResourceWrapper implements Offer {

    private final OfferDeliveryResource deliveryResource;

    // Blackout map
    private final Map<String, Blackout> blackoutsMap;

    public OfferDeliveryResourceWrapper(OfferDeliveryResource deliveryResource) {
      this.deliveryResource = deliveryResource;
      blackoutsMap = new HashMap<>();
      // The delivery must carry an offer. Every accessor below reads through getOffer() and throws
      // NullPointerException if it is null.
      if (deliveryResource.getOffer().getBlackouts() != null) {
        blackoutsMap.putAll(deliveryResource.getOffer().getBlackouts());
      }
    }

    @Override
    public String getTransactionId() {
      return deliveryResource.getTransactionId();
    }

    @Override
    public List<String> getSiteGroups() {
      return deliveryResource.getOffer().getSiteGroupKeys();
    }

    @Override
    public String getDescription() {
      return deliveryResource.getOffer().getDescription();
    }

    @Override
    public Double getAmount() {
      return deliveryResource.getOffer().getAmount();
    }

    @Override
    public String getTimeZone() { return deliveryResource.getOffer().getTimeZone(); }

    @Override
    public OfferStatus getStatus() {
      return deliveryResource.getStatus();
    }

    @Override
    public Date getStart() {
      return deliveryResource.getOffer().getStart();
    }

    @Override
    public Date getEnd() {
      return deliveryResource.getOffer().getEnd();
    }

    @Override
    public Date getCreatedOn() {
      return deliveryResource.getCreatedOn();
    }

    @Override
    public String getImageUri() {
      return deliveryResource.getOffer().getImageUrl();
    }

    @Override
    public String getName() {
      return deliveryResource.getOffer().getName();
    }

    @Override
    public boolean isMultiple() {
      return deliveryResource.getOffer().isMultiple();
    }

    @Override
    public String getOfferKey() {
      return deliveryResource.getOffer().getOfferKey();
    }

    @Override
    public TermsAndConditions getTermsAndConditions() {
      return deliveryResource.getOffer().getTermsAndConditions();
    }

    @Override
    public boolean isWithdrawn() {
      return deliveryResource.getOffer().getWithdrawn();
    }

    @Override
    public Map<String, Blackout> getBlackouts() {
      return blackoutsMap;
    }

    @Override
    public Rating getOfferRating() {
      return deliveryResource.getOfferRating();
    }

    @Override
    public Location getLocation() {
      return ResourceUtils.getLocation(deliveryResource.getOffer().getLocation());
    }

    @Override
    public List<Tag> getTags() {
      return emptyOrList(deliveryResource.getOffer().getTags(),
                         Tag.class);
    }

    @Override
    public Site getSite() {
      return deliveryResource.getOffer().getSite();
    }

    @Override
    public OfferAvailabilities getAvailability() {
      return deliveryResource.getOffer().getAvailability();
    }

    @Override
    public String getCode() {
      return deliveryResource.getOffer().getCode();
    }

    @Override
    public boolean isRewardOffer() {
      return deliveryResource.getOffer().isRewardOffer();
    }

    @Override
    public Date getPublishedOn() {
      return deliveryResource.getOffer().getPublishedOn();
    }
  }
}
