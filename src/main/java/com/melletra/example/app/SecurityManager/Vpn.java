/*
 * Holds VPN configuration types: a process-wide static list of named server addresses and several
 * enums that translate between stored integer codes, display strings and constants. HostServerList
 * is filled once from JSON by initMultiVpnHostList, then read by index, address or label, and
 * written back by toJSON using the same "label" and "address" keys. Lookups by address, label,
 * code or string that miss return a fallback instead of null or an exception: a blank Server for
 * the list, and a per-enum default constant for fromCode and fromString. In each enum, toString
 * and getName return the display text, and fromString matches that text, not the constant name.
 */
package com.melletra.example.app.SecurityManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vpn {

  /**
   * All state is static, so every caller in the process shares one list and one ordinal counter.
   */
  public static class HostServerList {

    /**
     * Next ordinal to assign; it starts at 0 and rises by one per add, so after two adds the
     * servers have ordinals 0 and 1 and cnt is 2.
     */
    private static int                cnt   = 0;
    private static ArrayList<Server>  mList = new ArrayList<Server>();

    /**
     * Index follows insertion order; an index outside 0 to size-1 throws
     * IndexOutOfBoundsException.
     */
    public static Server get (int index) {
      return mList.get(index);
    }

    public static void add (String label, String addr) {
      mList.add(new Server(cnt, label, addr));
      cnt++;
    }
    
    /**
     * Returns the labels in insertion order, so position j matches get(j); the runtime type is
     * String[] even though the declared type is Object[].
     */
    public static Object [] values() {
      String [] names = new String [mList.size()];
      for (int j=0; j<mList.size(); j++)
        names[j] = new String (mList.get(j).getLabel());
      
      return names;
    }

    public static boolean notEmpty() {
      if (mList.size()!=0)
        return true;

      return false;
    }

    private static void silentlyIgnore(String str) {
    }

    /**
     * Parses only while the list is empty, so later calls are ignored once servers are loaded,
     * even with different JSON. Expected input is an object with a "servers" array of objects
     * holding "label" and "address"; optString turns a missing key into an empty string.
     */
    public static void initMultiVpnHostList(String inString) {
      JSONObject servers;
      JSONObject server;
      JSONArray  serverList;

      if (mList.size()==0) {
        servers = new JSONObject ();
        try {
          // Malformed text or a missing "servers" array throws JSONException, caught below;
          // servers added before the failure stay in the list.
          servers = new JSONObject(inString);

          serverList = servers.getJSONArray("servers");

          for (int j=0; j<serverList.length(); j++) {
            server = (JSONObject) serverList.get(j);

            HostServerList.add(server.optString("label"), server.optString("address"));
          } // end-for
        }
        catch (JSONException e) {
          // for debugging only
          silentlyIgnore ("Server list not exist.  Not required.");
        }
      }
    }

    /**
     * Returns the first server whose address equals addr; on a miss it returns a new Server with
     * ordinal 0 and empty strings that is not added to the list, so test for an empty address,
     * since the first added server also has ordinal 0.
     */
    public static Server fromAddr(String addr) {
      int mCode = 0;              // Default code value
      Server mSelected = null;

      for (int j=0; j<mList.size(); j++) {
        if (mList.get(j).getAddr().equals(addr)) {
          mSelected = mList.get(j);
          return mSelected;
        }
      }

      return new Server(mCode, "", "");
    }

    /**
     * Same search by label; with duplicate labels the earliest added server wins.
     */
    public static Server fromLabel(String label) {
      int mCode = 0;              // Default code value
      Server mSelected = null;

      for (int j=0; j<mList.size(); j++) {
        if (mList.get(j).getLabel().equals(label)) {
          mSelected = mList.get(j);
          return mSelected;
        }
      }

      return new Server (mCode, "", "");
    }

    // print values to JSON array
    public static JSONArray toJSON () throws JSONException {
      Server s;
      // Emits a bare array whose "address" comes from Server.toString, which returns the address;
      // to feed it back to initMultiVpnHostList, wrap it in an object under "servers".
      JSONArray servers = new JSONArray();

      for (int j=0; j<mList.size(); j++) {
        s = mList.get(j);
        JSONObject json = new JSONObject();
        json.put("address", s.toString());
        json.put("label", s.getLabel());
        servers.put(json);
      }

      return servers;
    }
  }

  /**
   * Immutable value: the three fields are set only in the constructor and have no setters;
   * toString returns the address, which toJSON relies on.
   */
  public static class Server {
    private int     mOrdinal  = 0;
    private String  mLabel    = null;
    private String  mAddr     = null;

    /**
     * @param ordinal ordinal value
     * @param label label value
     * @param addr address value
     */
    public Server (int ordinal, String label, String addr) {
      mOrdinal = ordinal;
      mLabel = label;
      mAddr = addr;
    }

    public int ordinal() {
      return mOrdinal;
    }

    public String getLabel () {
      return mLabel;
    }

    public String getAddr() {
      return mAddr;
    }

    public String toString () {
      return getAddr();
    }
  };

  /**
   * Codes equal declaration positions 0 to 2, so fromIndex and fromCode agree here; fromString
   * matches the display text, so "map" gives VpncMelletra while "VpncMelletra" falls back to
   * VpncGatewayTypeUnsupported.
   */
  public static enum GatewayType {
    VpncIPsec       (0, "ipsec"),
    VpncMelletra      (1, "map"),
    VpncGatewayTypeUnsupported (2, "unsupported_gateway_type");

    private int     mCode = -1;
    private String  mName = null;

    private GatewayType (int code, String name) {
      mCode = code;
      mName = name;
    }

    /**
     * Indexes values() by declaration position; an index outside the constants throws
     * ArrayIndexOutOfBoundsException.
     */
    public static GatewayType fromIndex (int index) {
      return values()[index];
    }

    public static GatewayType fromCode (int code) {
      // default value
      GatewayType vType = VpncGatewayTypeUnsupported;
      // Any code without a constant, such as 7, yields VpncGatewayTypeUnsupported.
      for (GatewayType v : values()) {
        if (v.getCode()==code) {
          vType = v;
          break;
        }
      }

      return vType;
    }

    public static GatewayType fromString (String name) {
      // default value
      GatewayType vType = VpncGatewayTypeUnsupported;
      for (GatewayType v : values()) {
        if (v.toString().equals(name)) {
          vType = v;
          break;
        }
      }

      return vType;
    }

    public int getCode () {
      return mCode;
    }

    /**
     * Returns the display text, not Enum.name(); for example, VpncMelletra.getName() is "map".
     */
    public String getName () {
      return toString();
    }

    public String toString () {
      return mName;
    }
  }

  /**
   * Default ("Disabled") is both code 0 and the fallback, so an unknown code or text reads as
   * disabled; fromString("GCM-256") gives T2.
   */
  public static enum SuiteB {
    Default     (0, "Disabled"),
    T1          (1, "GCM-128"),
    T2          (2, "GCM-256"),
    T3          (3, "GMAC-128"),
    T4          (4, "GMAC-256");

    private int     mCode = -1;
    private String  mName = null;

    private SuiteB (int code, String name) {
      mCode = code;
      mName = name;
    }

    public static SuiteB fromIndex (int index) {
      return values()[index];
    }

    public static SuiteB fromCode (int code) {
      // default value
      SuiteB vType = Default;
      for (SuiteB v : values()) {
        if (v.getCode()==code) {
          vType = v;
          break;
        }
      }

      return vType;
    }

    public static SuiteB fromString (String name) {
      // default value
      SuiteB vType = Default;
      for (SuiteB v : values()) {
        if (v.toString().equals(name)) {
          vType = v;
          break;
        }
      }

      return vType;
    }

    public int getCode () {
      return mCode;
    }

    public String getName () {
      return toString();
    }

    public String toString () {
      return mName;
    }
  }

  /**
   * Codes equal positions 0 to 3; unmatched codes and strings give
   * VpncCertProvisioningUnsupported, and fromString("SCEP") misses because equals is
   * case-sensitive.
   */
  public static enum CertProvisioning {
    VpncAuto        (0, "auto"),
    VpncManual      (1, "manual"),
    VpncScep        (2, "scep"),
    VpncCertProvisioningUnsupported (3, "unsupported_cert_provisioning");

    private int     mCode = -1;
    private String  mName = null;

    private CertProvisioning (int code, String name) {
      mCode = code;
      mName = name;
    }

    public static CertProvisioning fromIndex (int index) {
      return values()[index];
    }

    public static CertProvisioning fromCode (int code) {
      // default value
      CertProvisioning vType = VpncCertProvisioningUnsupported;
      for (CertProvisioning v : values()) {
        if (v.getCode()==code) {
          vType = v;
          break;
        }
      }

      return vType;
    }

    public static CertProvisioning fromString (String name) {
      // default value
      CertProvisioning vType = VpncCertProvisioningUnsupported;
      for (CertProvisioning v : values()) {
        if (v.toString().equals(name)) {
          vType = v;
          break;
        }
      }

      return vType;
    }

    public int getCode () {
      return mCode;
    }

    public String getName () {
      return toString();
    }

    public String toString () {
      return mName;
    }
  }

  /**
   * Codes 2 and 4 differ from positions 0 and 1, so do not mix them: fromIndex(1) is Aggressive,
   * but fromCode(1) finds no match and falls back to Main.
   */
  public static enum IkePhase1Mode {
    Main (2, "Main"),
    Aggressive (4, "Aggressive");

    private int     mCode = -1;
    private String  mName = null;

    private IkePhase1Mode (int code, String name) {
      mCode = code;
      mName = name;
    }

    public static IkePhase1Mode fromIndex (int index) {
      return values()[index];
    }

    public static IkePhase1Mode fromCode (int code) {
      // default value
      IkePhase1Mode vType = Main;
      for (IkePhase1Mode v : values()) {
        if (v.getCode()==code) {
          vType = v;
          break;
        }
      }

      return vType;
    }

    public static IkePhase1Mode fromString (String name) {
      // default value
      IkePhase1Mode vType = Main;
      for (IkePhase1Mode v : values()) {
        if (v.toString().equals(name)) {
          vType = v;
          break;
        }
      }

      return vType;
    }

    public int getCode () {
      return mCode;
    }

    public String getName () {
      return toString();
    }

    public String toString () {
      return mName;
    }
  }

  /**
   * Codes are the group numbers, not positions: fromIndex(3) is V5 with code 5, while fromCode(3)
   * has no match and returns Default; fromString takes the number as text, so "14" gives V14.
   */
  public static enum DhGroup {
    Default     (0, "Default"),
    V1          (1, "1"),
    V2          (2, "2"),
    V5          (5, "5"),
    V14         (14, "14"),
    V15         (15, "15"),
    V16         (16, "16"),
    V17         (17, "17"),
    V18         (18, "18");

    private int     mCode = -1;
    private String  mName = null;

    private DhGroup (int code, String name) {
      mCode = code;
      mName = name;
    }

    public static DhGroup fromIndex (int index) {
      return values()[index];
    }

    public static DhGroup fromCode (int code) {
      // default value
      DhGroup vType = Default;
      for (DhGroup v : values()) {
        if (v.getCode()==code) {
          vType = v;
          break;
        }
      }

      return vType;
    }

    public static DhGroup fromString (String name) {
      // default value
      DhGroup vType = Default;
      for (DhGroup v : values()) {
        if (v.toString().equals(name)) {
          vType = v;
          break;
        }
      }

      return vType;
    }

    public int getCode () {
      return mCode;
    }

    public String getName () {
      return toString();
    }

    public String toString () {
      return mName;
    }
  }

  /**
   * KeyIdentifier has code 11 at position 4, so fromIndex(4) and fromCode(11) both give it, but
   * fromCode(4) returns the fallback Automatic.
   */
  public static enum IkeIdentityType {
    Automatic       (0, "Automatic"),
    IpAddress       (1, "IP Address"),
    DomainName      (2, "Domain Name (FQDN)"),
    EmailAddress    (3, "Email Address (UFQDN)"),
    KeyIdentifier   (11, "Key Identifier / VPN Group");

    private int     mCode = -1;
    private String  mName = null;

    private IkeIdentityType (int codeToPut, String nameToPut) {
      mCode = codeToPut;
      mName = nameToPut;
    }

    public static IkeIdentityType fromIndex (int index) {
      return values()[index];
    }

    public static IkeIdentityType fromCode (int codeToFind) {
      // default value
      IkeIdentityType foundType = Automatic;
      for (IkeIdentityType t : values()) {
        if (t.getCode() ==  codeToFind) {
          foundType = t;
          break;
        }
      }

      return foundType;
    }

    public static IkeIdentityType fromString (String nameToFind) {
      // default value
      IkeIdentityType foundType = Automatic;
      for (IkeIdentityType t : values()) {
        if (t.toString().equals(nameToFind)) {
          foundType = t;
          break;
        }
      }

      return foundType;
    }

    public int getCode () {
      return mCode;
    }

    public String getName () {
      return toString();
    }

    public String toString () {
      return mName;
    }
  }

  /**
   * fromCode always finds a match because both boolean values have a constant; fromString is
   * case-sensitive, so "off" falls back to On while "Off" gives Off.
   */
  public static enum Toggle {
    On  (true, "On"),
    Off (false, "Off");

    private boolean  mCode = false;
    private String  mName = null;

    private Toggle (boolean codeToPut, String nameToPut) {
      mCode = codeToPut;
      mName = nameToPut;
    }

    public static Toggle fromIndex (int index) {
      return values()[index];
    }

    public static Toggle fromCode (boolean codeToFind) {
      // default value
      Toggle foundType = On;
      for (Toggle t : values()) {
        if (t.getCode() ==  codeToFind) {
          foundType = t;
          break;
        }
      }

      return foundType;
    }

    public static Toggle fromString (String nameToFind) {
      // default value
      Toggle foundType = On;
      for (Toggle t : values()) {
        if (t.toString().equals(nameToFind)) {
          foundType = t;
          break;
        }
      }

      return foundType;
    }

    public boolean getCode () {
      return mCode;
    }

    public String getName () {
      return toString();
    }

    public String toString () {
      return mName;
    }
  }

}
