package com.melletra.android.mag;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.melletra.appcontrol.vpn.Tools;
import com.melletra.commons.file.FileContent;
import com.melletra.commons.lang.StringUtils;
import com.melletra.example.app.SecurityManager.IGlobalMapState;
import com.melletra.security.app.IKeystoreManager;
import com.melletra.security.app.IKeystoreManagerException;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Controller that gathers environment information and generates a JSON data structure
 * to be given to the PERP. The data can be retrieved by using
 * {@link #generatePerpData(Context, IGlobalMapState, IKeystoreManager)}.
 */
public class PerpControl {
  private static final String PERP_STATE_ROOT = "perp.state.root";
  private static final String KEYSTORE_BLOB_DEVICE_WIFI_MAC = "perp.control.device.mac.address";

  /**
   * Compile-time constant; while it is false, debugLog produces no output, so the process-name
   * message is never logged.
   */
  private static final boolean ENABLE_DEBUG = false;
  
  private static PerpControl sPerpControl;
  
  private static void debugLog(String msg) {
    if (ENABLE_DEBUG) {
      Log.d("PerpControl", msg);
    }
  }
  
  /**
   * Convert MAC address byte array to usable string.
   * 
   * @param addr
   * @return Formatted string.
   */
  private String convertToMacAddrString(byte[] addr) {
    // Formats bytes as lowercase two-digit hex joined by colons, e.g. {0x0a, 0x1b, 0xff} gives
    // "0a:1b:ff". A null or empty array gives "".
    String macAddrStr;
    if (addr != null) {
      StringBuilder sb = new StringBuilder();
      int idx = 0;
      if (addr.length > 0) {
        // %02x on a negative byte prints its unsigned value, so (byte) 0xff becomes "ff". The
        // first byte has no leading colon, so colons appear only between bytes.
        sb.append(String.format("%02x", addr[0]));
        idx = 1;
      }
      for ( ; idx < addr.length; ++idx) {
        sb.append(String.format(":%02x", addr[idx]));
      }
      macAddrStr = sb.toString();
    }
    else {
      macAddrStr = "";
    }
    return macAddrStr;
  }

  /**
   * Find MAC address for generating PERP data.
   * @param context
   * @param appSec
   * @return MAC address.
   */
  private List<String> findMacAddress(Context context,
                                      IKeystoreManager appSec) {
    // Order matters: the live WiFi address wins, and the keystore copy is used only when none is
    // available. A missing blob or a failed keystore read falls through to the dummy address.
    String wifiMacAddr = getWifiMacAddress(context);
    
    // If there is no WiFi MAC address, try to load it from the keystore.
    if (wifiMacAddr == null || wifiMacAddr.length() == 0) {
      try {
        // Try to get WiFi address from keystore.
        byte[] macByteArray = appSec.loadPublicBlob(KEYSTORE_BLOB_DEVICE_WIFI_MAC);
        if (macByteArray != null) {
          wifiMacAddr = new String(macByteArray);
        }
      }
      catch (IKeystoreManagerException e) {
        // Error occurs. Just ignore.
        wifiMacAddr = null;
      }
    }
    
    // This covers both a live address and one just loaded from the keystore, so whatever was found
    // is written back for later calls. The dummy address is never saved, and save failures do not
    // change the returned value.
    if (wifiMacAddr != null && wifiMacAddr.length() > 0) {
      // Try to store the address in keystore if possible.
      try {
        appSec.savePublicBlob(KEYSTORE_BLOB_DEVICE_WIFI_MAC, wifiMacAddr.getBytes());
      }
      catch (IKeystoreManagerException e) {
        // Error occurs. Just ignore.
      }
    }
    else {
      // Cannot find WiFi MAC address. Try to use a dummy MAC address.
      wifiMacAddr = "00:00:00:00:00:00";
    }
    
    // Create and return the list for PERP data.
    List<String> addressList = new ArrayList<String>();
    // Locale.US keeps the case mapping independent of the device locale. The list always holds
    // exactly one entry.
    addressList.add(wifiMacAddr.toLowerCase(Locale.US));
    return addressList;
  }
  
  /**
   * Get the name of the application under package.
   * @param context
   * @return Application name.
   */
  private String getAppName(Context context) {
    PackageManager pm = context.getPackageManager();
    ApplicationInfo appInfo = context.getApplicationInfo();
    
    return pm.getApplicationLabel(appInfo).toString();
  }
  
  /**
   * Get the version of the application.
   * @param context
   * @return Application version.
   */
  private String getAppVersion(Context context) {
    String pkgName = context.getPackageName();
    // The placeholder is kept only when the package lookup fails.
    String versionName = "<unknown>";
    try {
      versionName = context.getPackageManager().getPackageInfo(pkgName, 0).versionName;
    }
    catch (PackageManager.NameNotFoundException nfe) {
      // Ignore.
    }
    return versionName;
  }
  
  /**
   * Get the name of the current network operator.
   * @param context
   * @return The carrier network name.
   */
  private String getCarrierName(Context context) {
    String networkOperator = getTelephonyManager(context).getNetworkOperatorName();
    return networkOperator;
  }
  
  /**
   * Get device model name.
   * @param context
   * @return Device model.
   */
  private String getDeviceModel(Context context) {
    String model = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
    return model;
  }
  
  /**
   * Get device name.
   * @param context
   * @return Device name.
   */
  private String getDeviceName(Context context) {
    return android.os.Build.MODEL;
  }
  
  /**
   * Get some device hardware info.
   * @param context
   * @return Hardware info.
   */
  private String getHardware(Context context){
    
    StringBuilder builder = new StringBuilder();
    builder.append(getDeviceModel(context));
    builder.append(" - ");
    builder.append(Build.PRODUCT);
    // Example result: "MANUFACTURER MODEL - PRODUCT - RADIO". The radio part and its separator are
    // dropped when Build.RADIO is null.
    builder.append(Build.RADIO == null ? "" : " - " + Build.RADIO);
    
    return builder.toString();
  }
  
  private byte[] getHardwareAddress(NetworkInterface intf) throws IOException {
    
    // The sysfs address file holds text such as "aa:bb:cc:dd:ee:ff" followed by a newline.
    String addrStr = FileContent.readFileToString("/sys/class/net/"+intf.getName()+"/address");
    // Each byte takes three characters: two hex digits plus a colon or the final newline. So 18
    // characters give 6 bytes.
    byte[] addrs = new byte[addrStr.length()/3];
    for (int i = 0; i < addrs.length; ++i) {
      addrs[i] = (byte)Integer.parseInt(addrStr.substring(3*i, 3*i+2), 16);
    }
    
    // Check to ensure that not all entries are 0x00 - 0x00.
    boolean zero = true;
    for (int i = 0 ; i < addrs.length; ++i) {
      if (addrs[i] != 0) {
        zero = false;
        break;
      }
    }
    // An all-zero or empty address counts as no address. Returning null makes
    // convertToMacAddrString return "".
    if (zero) {
      addrs = null;
    }

    return addrs;
  }

  /**
   * Singleton access method.
   * @return The PerpControl singleton.
   */
  public static PerpControl getInstance() {
    // Created on the first call and reused afterwards.
    if (sPerpControl == null) {
      sPerpControl = new PerpControl();
    }
    return sPerpControl;
  }
  
  private List<String> getMacAddressList(Context context) {
    List<String> addressList = new ArrayList<String>();
    try {
      for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        String addr = tryGetHardwareAddressString(intf);
        if (addr.length() > 0) {
          addressList.add(addr);
        }
        Log.d("getMacAddressList", "display name=["+intf.getDisplayName()+"], name=["+intf.getName()+"], mac=["+addr+"], ");
      }
    }
    catch (SocketException e) {
      // Fall back to WiFi MAC address.
      addressList.add(getWifiMacAddress(context));
    }
    Log.d("getMacAddressList", "name=[hardcoded-wifi], mac=["+getWifiMacAddress(context)+"]");
    return addressList;
  }

  /**
   * Get the build of the android map.
   * @param context
   * @return Map build.
   */
  private String getMapBuild(Context context) {
    return MapVersionProvider.getMapVersion();
  }
  
  /**
   * Get mobile country code.
   * @param context
   * @return Mobile country code.
   */
  private String getMobileCountryCode(Context context) {
    TelephonyManager tm = getTelephonyManager(context);
    String mcc = Tools.extractMobileCountryCode(tm.getNetworkOperator());
    return mcc;
  }
  
  /**
   * Get mobile network code.
   * @param context
   * @return Mobile network code.
   */
  private String getMobileNetworkCode(Context context) {
    TelephonyManager tm = getTelephonyManager(context);
    String mcc = Tools.extractMobileNetworkCode(tm.getNetworkOperator());
    return mcc;
  }
  
  /**
   * Get OS type.
   * @param context
   * @return OS type.
   */
  private String getOs(Context context) {
    StringBuilder os = new StringBuilder();
    
    os.append("Android ");
    
    // Maps SDK_INT to the name of its VERSION_CODES constant by reflection, e.g. SDK_INT 19 gives
    // "Android KITKAT". If no constant matches, only "Android " is returned.
    Field[] fields = Build.VERSION_CODES.class.getFields();
    for (Field field : fields) {
      String fieldName = field.getName();
      int fieldValue = -1;
      
      try {
        // The fields are static, so the object argument is ignored. If a field cannot be read,
        // fieldValue stays -1, which never equals SDK_INT.
        fieldValue = field.getInt(new Object());
      } catch (IllegalArgumentException exc) {
        exc.printStackTrace();
      } catch (IllegalAccessException exc) {
        exc.printStackTrace();
      } catch (NullPointerException exc) {
        exc.printStackTrace();
      }
      
      // Append the version code name matching the running SDK level.
      if (fieldValue == Build.VERSION.SDK_INT) {
        os.append(fieldName);
      }
    }
    return os.toString();
  }
  
  /**
   * Return OS release string.
   * @param context
   * @return OS release.
   */
  private String getOsRelease(Context context) {
    return Build.VERSION.RELEASE;
  }
  
  
  /**
   * Get package ID.
   * @param context
   * @return Package ID.
   */
  private String getPackageId(Context context) {
    return context.getPackageName();
  }

  /**
   * Get the process name as package ID.
   * @param context
   * @return Process name.
   */
  private String getPackageProcessId(Context context) {
    // Reports the process name rather than the package name, so a secondary process reports its
    // own name, e.g. "com.example.app:remote".
    int pid = android.os.Process.myPid();
    return getProcessName(context, pid);
  }
  
  /**
   * Get the process name for the specified process.
   * 
   * @param context
   *            Application context
   * @param pid
   *            The pid
   * @return {@code String} The process name of major application process
   */
  private String getProcessName(Context context, int pid) {
    ActivityManager manager = (ActivityManager) context
        .getSystemService(Context.ACTIVITY_SERVICE);

    List<ActivityManager.RunningAppProcessInfo> runningProcesses = manager
        .getRunningAppProcesses();

    // A null process list and null entries are skipped. When no entry has the pid, null is
    // returned and the builder leaves appPackageId out of the report.
    if (runningProcesses != null) {
      for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
        if (processInfo != null) {
          if (processInfo.pid == pid) {
            debugLog("ProcessName: " + processInfo.processName);
            return processInfo.processName;
          }
        }
      }
    }

    return null;
  }
  
  /**
   * Get the root state.
   * @param state
   * @return True for rooted.
   */
  private boolean getRootState(IGlobalMapState state) {
    // Reads the flag that registerRootDetected sets; nothing in this class clears it.
    return state.getCustom(PERP_STATE_ROOT);
  }
  
  /**
   * Get the telephonyManager instance.
   * @param context
   * @return TelephonyManager instance.
   */
  private TelephonyManager getTelephonyManager(Context context) {
    return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
  }

  /**
   * Get the WiFi MAC address of current device.
   * @param context
   * @return WiFi MAC address.
   */
  private String getWifiMacAddress(Context context) {
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    String mac = wifiInfo.getMacAddress();
    return mac;
  }
  
  private void setFederationName(PerpDataBuilder builder) {
    if (MapVersionProvider.hasFederationSSO()) {
      // We have federation SSO. Find the appropriate name and set.
      String federationId = MapVersionProvider.getFederationId();
      // The federation ID takes precedence over the friendly name. If both are empty or null, or
      // federation SSO is off, the report has no federation key.
      if (!StringUtils.isEmptyOrNull(federationId)) {
        // Federation ID found. Use it.
        builder.setFederationName(federationId);
      }
      else {
        // Try use federation name.
        String federationName = MapVersionProvider.getFederationName();
        if (!StringUtils.isEmptyOrNull(federationName)) {
          // Use the friendly service name if possible.
          builder.setFederationName(federationName);
        }
      }
    }
  }

  private String tryGetHardwareAddressString(NetworkInterface intf) {
    String addr;
    try {
      // An unreadable address file yields "" instead of an exception.
      addr = convertToMacAddrString(getHardwareAddress(intf));
    }
    catch (IOException e) {
      addr = "";
    }
    return addr;
  }
  
  /**
   * Generate the PERP data.
   * @param context
   * @param state
   * @param appSec 
   * @return PERP data.
   */
  public String generatePerpData(Context context, IGlobalMapState state,
                                 IKeystoreManager appSec) {
    debugLog("generatePerpData");
    
    // A fresh builder on every call, so values from earlier reports never carry over.
    PerpDataBuilder perpBuilder = new PerpDataBuilder();
    
    // setRootStatus runs first and creates the report object. The osMeta object is created and
    // nested at the first setReportOsMeta call.
    perpBuilder
    .setRootStatus(getRootState(state))
    .setPackageId(getPackageProcessId(context))
    .setAppName(getAppName(context))
    .setAppVersion(getAppVersion(context))
    .addMacAddressList(findMacAddress(context, appSec))
    .setReportOsMetaOs(getOs(context))
    .setReportOsMetaVersion(getOsRelease(context))
    .setReportOsMetaModel(getDeviceModel(context))
    .setReportOsMetaHardware(getHardware(context))
    .setReportOsMetaMapBuild(getMapBuild(context))
    .setReportCarrierName(getCarrierName(context))
    .setReportMobileCountryCode(getMobileCountryCode(context))
    .setReportMobileNetworkCode(getMobileNetworkCode(context))
    ;
    
    // Applied after the chain because it may set nothing.
    setFederationName(perpBuilder);
    
    // Use the builder to create the JSON string.
    return perpBuilder.build();
  }
  
  /**
   * Register that the root access has been detected.
   * @param state
   */
  public void registerRootDetected(IGlobalMapState state) {
    // Kept in the shared state, so every later generatePerpData call reports jailbroken as true.
    state.setCustom(PERP_STATE_ROOT, true);
  }
}
