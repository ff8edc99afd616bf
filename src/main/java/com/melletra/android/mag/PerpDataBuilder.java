package com.melletra.android.mag;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to build JSON;
 */
class PerpDataBuilder {
  private static final String PERP_JSON_KEY_ROOT_STATUS = "jailbroken";
  private static final String PERP_JSON_KEY_PKG_ID = "appPackageId";
  private static final String PERP_JSON_KEY_APPNAME = "appName";
  private static final String PERP_JSON_KEY_APPVERSION = "appVersion";
  private static final String PERP_JSON_KEY_REPORT = "report";
  private static final String PERP_JSON_KEY_MAC_ADDR = "macAddresses";
  private static final String PERP_JSON_KEY_OSTYPE = "osType";
  private static final String PERP_JSON_KEY_OSMETA_VERSION = "version";
  private static final String PERP_JSON_KEY_OSMETA_DEVICENAME = "deviceName";
  private static final String PERP_JSON_KEY_OSMETA_MODEL = "model";
  private static final String PERP_JSON_KEY_OSMETA_HARDWARE = "hardware";
  private static final String PERP_JSON_KEY_OSMETA_OS = "os";
  private static final String PERP_JSON_KEY_OSMETA_MAPBUILD = "androidMapBuild";
  private static final String PERP_JSON_KEY_REPORT_OSMETA = "osMeta";
  private static final String PERP_JSON_KEY_REPORT_CARRIER_NAME = "carrierName";
  private static final String PERP_JSON_KEY_REPORT_MOBILE_COUNTRY_CODE = "mobileCountryCode";
  private static final String PERP_JSON_KEY_REPORT_MOBILE_NETWORK_CODE = "mobileNetworkCode";
  private static final String PERP_JSON_KEY_FEDERATION = "federation";
  
  /**
   * Seed for the report object, so every report carries osType "android" even though no setter
   * writes that key.
   */
  private static final String DEFAULT_REPORT_JSON = "{\"osType\": \"android\"}";
  
  /**
   * Created lazily; the output shape is {"report": {"osType": "android", ..., "osMeta": {...}}}.
   * The base object holds only the report key.
   */
  private JSONObject mJsonBase;
  private JSONObject mJsonReport;
  private JSONObject mJsonReportOsMeta;
  
  public PerpDataBuilder() {
  }
  
  /**
   * Add an entry to the report JSON object.
   * @param key
   * @param value
   */
  private void addReportEntry(String key, String value) {
    // In org.json, putting a null value removes the key rather than storing JSON null, so fields
    // with no value are simply absent from the report.
    try {
      this.getReport().put(key, value);
    }
    catch (JSONException e) {
      ignoreWarning(e);
    }
  }
  
  /**
   * Add an entry to the report.osMeta JSON object.
   * @param key
   * @param value
   */
  private void addReportOsMetaEntry(String key, String value) {
    try {
      this.getReportOsMeta().put(key, value);
    }
    catch (JSONException e) {
      ignoreWarning(e);
    }
  }

  /**
   * Get the root JSON object. If it hasn't yet been initialized, do so.
   * @return Root JSON object.
   */
  private JSONObject getBase() {
    // Created on demand so build() still works if no setter ran; the result is then "{}".
    if (mJsonBase == null) {
      mJsonBase = new JSONObject(); 
    }
    return mJsonBase;
  }
  
  /**
   * Get the report JSON object. If it hasn't been initialized, do so.
   * @return Report JSON object.
   */
  private JSONObject getReport() {
    if (mJsonReport == null) {
      try {
        // The report is attached to the base only here, so the base stays empty until the first
        // report setter runs.
        mJsonReport = new JSONObject(DEFAULT_REPORT_JSON);
        // Attach the report to the root object.
        this.getBase().put(PERP_JSON_KEY_REPORT, mJsonReport);
      }
      catch (JSONException e) {
        ignoreWarning(e);
      }
    }
    return mJsonReport;
  }
  
  /**
   * Get the report.osMeta JSON object. If it hasn't been initialized, do so.
   * @return osMeta JSON object.
   */
  private JSONObject getReportOsMeta() {
    if (mJsonReportOsMeta == null) {
      // Nested into the report as soon as it is created. Later puts into this object appear in the
      // output because the report holds the same instance.
      mJsonReportOsMeta = new JSONObject();
      try {
        this.getReport().put(PERP_JSON_KEY_REPORT_OSMETA, mJsonReportOsMeta);
      }
      catch (JSONException e) {
        ignoreWarning(e);
      }
    }
    return mJsonReportOsMeta;
  }

  /**
   * Ignore warning about exception.
   * @param e
   */
  private static void ignoreWarning(Exception e) {
    // Ignore.
  }
  
  /**
   * Add the list of MAC address to JSON.
   * @param addressList
   * @return Builder object for chaining call.
   */
  public PerpDataBuilder addMacAddressList(List<String> addressList) {
    // Replaces any earlier macAddresses array rather than appending to it. The entries keep the
    // order of the list.
    JSONArray value = new JSONArray(addressList);
    try {
      this.getReport().put(PERP_JSON_KEY_MAC_ADDR, value);
    } catch (JSONException e) {
      ignoreWarning(e);
    }
    return this;
  }


  /**
   * Generate the JSON string.
   * @return The JSON string.
   */
  public String build() {
    // Serializes on each call without clearing state, so setters may be called again before
    // another build.
    return this.getBase().toString();
  }

  /**
   * Set the application name.
   * @param fieldValue App name.
   * @return Builder object for chaining call.
   */
  public PerpDataBuilder setAppName(String fieldValue) {
    this.addReportEntry(PERP_JSON_KEY_APPNAME, fieldValue);
    return this;
  }

  /**
   * Set the application version.
   * @param fieldValue App version.
   * @return Builder object for chaining call.
   */
  public PerpDataBuilder setAppVersion(String fieldValue) {
    this.addReportEntry(PERP_JSON_KEY_APPVERSION, fieldValue);
    return this;
  }
  
  /**
   * Set the federation name.
   * @param name Federation name.
   * @return Builder object for chaining call.
   */
  public PerpDataBuilder setFederationName(String name) {
    this.addReportEntry(PERP_JSON_KEY_FEDERATION, name);
    return this;
  }

  /**
   * Set the package ID.
   * @param fieldValue Package ID.
   * @return Builder object for chaining call.
   */
  public PerpDataBuilder setPackageId(String fieldValue) {
    this.addReportEntry(PERP_JSON_KEY_PKG_ID, fieldValue);
    return this;
  }
  
  /**
   * Set the report carrier name.
   * @param carrierName Carrier name;
   * @return Builder object for chaining call.
   */
  public PerpDataBuilder setReportCarrierName(String carrierName) {
    this.addReportEntry(PERP_JSON_KEY_REPORT_CARRIER_NAME, carrierName);
    return this;
  }
  
  /**
   * Set the report carrier mobile country code.
   * @param mobileCountryCode Mobile country code.
   * @return Builder object for chaining call.
   */
  public PerpDataBuilder setReportMobileCountryCode(String mobileCountryCode) {
    this.addReportEntry(PERP_JSON_KEY_REPORT_MOBILE_COUNTRY_CODE, mobileCountryCode);
    return this;
  }
  
  /**
   * Set the report carrier mobile network code.
   * @param mobileNetworkCode Mobile network code.
   * @return Builder object for chaining call.
   */
  public PerpDataBuilder setReportMobileNetworkCode(String mobileNetworkCode) {
    this.addReportEntry(PERP_JSON_KEY_REPORT_MOBILE_NETWORK_CODE, mobileNetworkCode);
    return this;
  }
  
  /**
   * Set the device name.
   * @param deviceName Device name.
   * @return Builder object for chaining.
   */
  public PerpDataBuilder setReportOsMetaDeviceName(String deviceName) {
    this.addReportOsMetaEntry(PERP_JSON_KEY_OSMETA_DEVICENAME, deviceName);
    return this;
  }
  
  /**
   * Set the android map build.
   * @param mapBuild Android map build.
   * @return Builder object for chaining.
   */
  public PerpDataBuilder setReportOsMetaMapBuild(String mapBuild) {
    this.addReportOsMetaEntry(PERP_JSON_KEY_OSMETA_MAPBUILD, mapBuild);
    return this;
  }
  
  /**
   * Set the model name.
   * @param model Model name.
   * @return Builder object for chaining.
   */
  public PerpDataBuilder setReportOsMetaModel(String model) {
    this.addReportOsMetaEntry(PERP_JSON_KEY_OSMETA_MODEL, model);
    return this;
  }
  
  /**
   * Set the hardware description.
   * @param hardware Hardware description.
   * @return Builder object for chaining.
   */
  public PerpDataBuilder setReportOsMetaHardware(String hardware) {
    this.addReportOsMetaEntry(PERP_JSON_KEY_OSMETA_HARDWARE, hardware);
    return this;
  }

  /**
   * Set the OS type.
   * @param os OS type.
   * @return Builder object for chaining.
   */
  public PerpDataBuilder setReportOsMetaOs(String os) {
    this.addReportOsMetaEntry(PERP_JSON_KEY_OSMETA_OS, os);
    return this;
  }

  /**
   * Set the OS version.
   * @param version OS version.
   * @return Builder object for call chaining.
   */
  public PerpDataBuilder setReportOsMetaVersion(String version) {
    this.addReportOsMetaEntry(PERP_JSON_KEY_OSMETA_VERSION, version);
    return this;
  }

  /**
   * Set the root status.
   * @param rootStatus Root status.
   * @return Builder object for chaining.
   */
  public PerpDataBuilder setRootStatus(boolean rootStatus) {
    try {
      // Stored as a JSON boolean, not a string, under the key "jailbroken".
      this.getReport().put(PERP_JSON_KEY_ROOT_STATUS, rootStatus);
    }
    catch (JSONException e) {
      ignoreWarning(e);
    }
    return this;
  }

}
