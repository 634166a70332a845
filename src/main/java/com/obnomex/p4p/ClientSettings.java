/*
 * Per-account settings store built on CacheFile, read and written through numbered string slots (1
 * language, 11 user id, 15 email, 16 secret, 17 unique id, 201 MAC). switchAccount builds the
 * single shared instance, naming its file by hashing the account name with the Android ID, and
 * starts AppDataCache for the same account; getInstance returns null until then. Static helpers
 * work out device identifiers: the Wi-Fi MAC comes from WifiManager, the sysfs file or the wlan0
 * interface, is cached in cachedMac, and has its casing matched against existing settings files.
 * The device hash, unique id and user agent are MD5 digests built from these identifiers.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.obnomex.p4p.catalog.AppDataCache;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.util.CacheFile;
import com.obnomex.util.HttpClient;
import pay.lib.PayLib;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class ClientSettings extends CacheFile {

  public static String DEFAULT_LANGUAGE = "de";
  public static String DEFAULT_LOCALE = "de_DE";

  private static ClientSettings instance;

  /**
   * detectLanguage returns the device language only if it appears in this list; any other language
   * falls back to fallbackLanguage.
   */
  private static String[] SUPPORTED_LANGUAGES = new String[]{"de", "en", "fr", "cs", "es", "pl", "tr"};
  private static String fallbackLanguage = "de";

  /**
   * Set to false when fetchWithTimeout starts polling, then to the ok flag of each poll attempt.
   */
  private static AtomicBoolean loading = new AtomicBoolean(true);

  /**
   * Clears the diagnostic log and rewrites it on every call. Returns true only when there is
   * active network info that reports both connected and available; with no active network the info
   * is null and the result is false.
   */
  public static boolean isNetworkAvailable()
  {
    ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo networkInfo = cm.getActiveNetworkInfo();

    boolean netResult = true;

    clearLog();

    log("NI: " + ((networkInfo != null) ? "OK" : "NULL"));
    if(networkInfo!=null)
    {
      log("Available: " + networkInfo.isAvailable() );
      log("isConnected: " + networkInfo.isConnected() );
      log("isConnecting: " + networkInfo.isConnectedOrConnecting() );
    }


    // The earlier true is overwritten here, so the result depends only on the check on the next
    // line.
    netResult = false;
    if(networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) netResult = true;

    log("netResult: " + netResult );

    return netResult;
  }

  /**
   * cachedMac lets resolveMac skip device lookups once a non-null MAC is stored. hashKey is set as
   * a side effect to the MD5 of the MAC in the opposite casing plus defaultAgent.
   */
  private static String cachedMac = null;
  private static String hashKey = null;

  /**
   * The buffer keeps growing until clearLog truncates it.
   */
  private static StringBuffer logBuffer = new StringBuffer();

  public static void log(String s)
  {
    logBuffer.append( s );
    logBuffer.append( '\n' );
  }

  // Returns the casing of the given MAC for which a settings file already exists, or null
  public static String resolveAccountName(String uid )
  {
    // Without a PayLib instance this literal is hashed into the file name, so only files created
    // under that placeholder can match.
    String accountUid = "NULL_ACCOUNT_UID";

    if( PayLib.getInstance() == null == false ) accountUid = PayLib.getInstance().getAccountUid();

    try
    {

      uid = uid.toLowerCase();

      String newAccount = hashedSettingsName( accountUid, uid );

      // openFileInput throws when the app-private file does not exist, and the catch moves on to
      // the uppercase attempt. Because lowercase is tried first, it wins when files exist for both
      // casings. A null uid throws in both blocks, so the method returns null.
      App.getInstance().openFileInput( newAccount ).close();
      // hashKey takes the opposite casing. Example: if a file exists for "aa:bb:cc:dd:ee:ff", the
      // method returns that string and hashKey = md5("AA:BB:CC:DD:EE:FF" + defaultAgent).
      hashKey = ClientSettings.md5(uid.toUpperCase() + AppConfig.instance.defaultAgent );

      return uid;
    }
    catch(Throwable t)
    {
    }

    try
    {
      uid = uid.toUpperCase();

      String newAccount = hashedSettingsName( accountUid, uid );

      App.getInstance().openFileInput( newAccount ).close();
      hashKey = ClientSettings.md5(uid.toLowerCase() + AppConfig.instance.defaultAgent );
      return uid;
    }
    catch(Throwable t)
    {

    }

    return null;
  }

  private static String hashedSettingsName( final String accountUid, String uid ) {
    // Example: accountUid "U1" and uid "aa:bb:cc:dd:ee:ff" hash the string
    // "U1aa:bb:cc:dd:ee:ff.settings".
    return ClientSettings.md5( accountUid + uid + ".settings");
  }

  public static String getDeviceId()
  {
    return ClientSettings.getAndroidId( App.getInstance() );
  }

  public static void fetchWithTimeout( final String url )
  {
    // A failure here makes the RetryPolicy retry every 10 seconds until a success returns -1.
    loading.set(false);
    HttpClient.startPolling( url, true, new HttpClient.RetryPolicy()
    {
      @Override
      public int nextDelay( boolean ok, int failures )
      {
        loading.set(ok);
        // Each failure schedules another attempt 10000 ms later, with no limit on the number of
        // failures.
        return ok ? -1 : ( 10 * 1000 );
      }
    });
  }

  /**
   * Hashes the bytes of s in the platform default charset and returns 32 lowercase hex characters.
   * Returns null only if MD5 is unavailable.
   */
  public static String md5( String s )
  {
    try {
      // Create MD5 Hash
      MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
      digest.update(s.getBytes());
      byte[] messageDigest = digest.digest();

      // Create Hex String
      StringBuffer hexString = new StringBuffer();
      for (int i=0; i<messageDigest.length; i++) {
        String h = Integer.toHexString(0xFF & messageDigest[i]);
        // Pads single-digit bytes so each byte gives exactly two characters, e.g. 0x0a becomes "a"
        // and then "0a".
        while (h.length() < 2)
          h = "0" + h;
        hexString.append(h);
      }
      return hexString.toString();

    } catch( NoSuchAlgorithmException e ) {
      if( AppConfig.instance.debug ) e.printStackTrace();
    }
    return null;
  }

  public static void clearLog()
  {
    logBuffer.setLength(0);
  }

  public static String hashedFileName( final String n, final String salt ) {
    // Mixing in the Android ID means the same account name maps to a different file name on each
    // device.
    String hashedFileName = md5(n + getDeviceId() + salt);

    return hashedFileName;
  }

  /**
   * Returns false and changes nothing when account n is already active and the MAC is unknown,
   * unchanged, or was never recorded. In every other case it replaces the shared instance and the
   * data cache and returns true.
   */
  public static boolean switchAccount(Context c, final String n ) {
    String uid = getWifiMacAddress(c);

    if( Build.VERSION.SDK_INT >= 30) {
      // From API 30 a missing MAC is replaced by the placeholder address. As a result uid is never
      // null below, and the MAC-based early exit depends only on the stored MAC.
      if( uid == null ) uid = "02:00:00:00:00:00";
    }

    final String deviceId = getDeviceId();

    if(instance != null && instance.account.equals(n) )
    {
      if(uid == null) return false;
      if( instance.wifiMac == null || instance.wifiMac.equals(uid) ) return false;
    }

    // Clears AppConfig's cached UDID before the per-account identifiers change.
    AppConfig.instance.resetUdidCache();

    String newSettingsAccount = hashedFileName( n, "settings" );

    // Both the settings file and the data cache are keyed from the same account name plus Android
    // ID. The encryption runs once for each of them.
    String passwordExtension = n + deviceId;
	  byte[] bb = AppConfig.instance.encryptWithCacheKey( passwordExtension );
    instance = new ClientSettings( newSettingsAccount, bb );
	  instance.account = n;

    instance.wifiMac = uid;
    instance.setString( 201, uid ); //MAC-Adresse

    String newCacheAccount = hashedFileName(  n, "p4pcache" );

	  bb = AppConfig.instance.encryptWithCacheKey( passwordExtension );
    // The data cache always starts with DEFAULT_LANGUAGE, not with the detected language.
    AppDataCache.initialize( newCacheAccount, DEFAULT_LANGUAGE, bb );

    return true;
  }

  private ClientSettings(final String n, byte[] bb )
  {
    super( App.getInstance().getApplicationContext(), n, bb  );

    System.currentTimeMillis();
    // load() is the override below, so a new account's settings fall back to the shared settings
    // cache when its own file does not load.
    if(this.load())
    {
      this.isEmpty();
    }
  }

  private String language = DEFAULT_LANGUAGE;

  private String deviceHash = null;
  private String endpoint = AppConfig.instance.serviceUrl;

  private Calendar calendar = Calendar.getInstance();

  /**
   * Saves first, then calls changeAppId(new, old) only when the new id is non-null and the old one
   * is missing or differs, ignoring case. Setting the id to null does not notify.
   */
  public void setUserId( String userId )
  {
    String old = getUserId();
    setString(11, userId);
    save();

    if (userId != null && old != null && !old.equalsIgnoreCase(userId) || userId != null && old == null) {
      App.getInstance().changeAppId( userId, old );
    }

  }

  /**
   * Saves, then calls changeSsoId when the email is cleared or changed; the comparison is
   * case-sensitive. Nothing is notified when the old and new values are both null.
   */
  public void setEmail( String email )
  {
    String eMail = getEmail();

    setString(15, email);
    save();

    if( email != null || eMail != null )
    {
      if( email == null || email.equals( eMail ) == false )
      {
        App.getInstance().changeSsoId( email );
      }
    }
  }

  public void setEndpoint( String endpoint )
  {
    this.endpoint = endpoint;
  }

  public void setSecret ( String secret )
  {
    setString( 16, secret );
    save();
  }

  /**
   * Example: "ca" is mapped to "es" and accepted, while "it" is not in the list and returns "de".
   */
  public static String detectLanguage()
  {
    String lang = Locale.getDefault().getLanguage();
    if( lang == null || lang.length() == 0 ) lang = fallbackLanguage;

    // replace unsupported catalonian by default spanish
    if( lang.equals( "ca" ) ) lang = "es";

    for( int i= 0; i < SUPPORTED_LANGUAGES.length; i++ )
    {
      if( SUPPORTED_LANGUAGES[i].equals(lang) )
        return lang;
    }

    return fallbackLanguage;
  }

  /**
   * The user id survives a clear only if it is exactly 10 characters long; any other value is
   * dropped with the rest of the settings.
   */
  @Override
  public synchronized void clear()
  {
    String userId = getString( 11, null );
    super.clear();

    if (userId != null && userId.length() == 10) {
      setString(11, userId);
    }
  }

  public static ClientSettings getInstance()
  {
    return instance;
  }

  public String getUserId()
  {
    return getString( 11, null );
  }

  public String getLanguage2()
  {
    return getString( 1, DEFAULT_LANGUAGE );
  }

  private String lastAccount;
  private String account;
  private String wifiMac;

  @Override
  public synchronized boolean load()
  {
    if( super.load() ) return true;
    
    CacheFile baseName = CacheFiles.getInstance().getSettingsCache();
    if( loadFrom(baseName) ) return true;

    return false;
  }

  /**
   * Maps the stored code in slot 1 to a locale. Codes without a branch, including "en", "fr" and
   * "cs", return DEFAULT_LOCALE.
   */
  public String getLocale() {
    final String config = getLanguage2();

    if(  config.equals("de" ) ) return "de_DE";
    if(  config.equals("ch" ) ) return "de_CH";
    if(  config.equals("at" ) ) return "de_AT";
    if(  config.equals("cz" ) ) return "cs_CZ";
    if(  config.equals("es" ) ) return "es_ES";
    if(  config.equals("pl" ) ) return "pl_PL";
    if(  config.equals("tr" ) ) return "tr_TR";

    return DEFAULT_LOCALE;
  }

  /**
   * Returns null in demo mode. A value already in slot 17 is returned as is. Otherwise md5(mac +
   * defaultAgent) is stored only when the MAC is real; with the placeholder MAC or no MAC it
   * returns null, stores nothing and tries again on the next call.
   */
  public String getUniqueId()
  {
    if(App.getInstance().isDemoMode()) return null;

    if(isSetString( 17 )) return getString( 17 );

    String mac = getWifiMac();

    if(mac != null)
    {
      String uid = ClientSettings.md5(mac + AppConfig.instance.defaultAgent );

      if(mac.equalsIgnoreCase( "02:00:00:00:00:00" ) == false)
      {
        setString(17, uid);
        save();

        return uid;
      }
    }

    return null;
  }

  public String getEmail()
  {
    return getString(15, null);
  }

  public String[] getHostOrder(ProductGroup group)
  {
    String countryCode = group.getProperties().getCountry();
    // The country comparison ignores case. Only "ch" puts secondaryUrl first; a null or any other
    // country keeps serviceUrl first.
    if ( countryCode != null && countryCode.equalsIgnoreCase("ch") ) {
      return new String[] { AppConfig.instance.secondaryUrl, AppConfig.instance.serviceUrl };
    }
    return new String[] { AppConfig.instance.serviceUrl, AppConfig.instance.secondaryUrl };
  }

  public Date getServerDate()
  {
    return App.getInstance().getCurrentDate();
  }


  public static String getAndroidId(Context context)
  {
    return Settings.Secure.getString(context.getContentResolver(),
      Settings.Secure.ANDROID_ID);
  }


  public String getDeviceHash()
  {
    if( App.getInstance().isDemoMode() )
    {
      // In demo mode the hash comes from the account name and is recomputed only when the account
      // changes. It relies on account being set, which switchAccount does right after
      // construction.
      if(account.equals(lastAccount) == false)
      {
        lastAccount = account;
        deviceHash = ClientSettings.md5(lastAccount + AppConfig.instance.defaultAgent);
      }

      return deviceHash;
    } else {

      if(deviceHash == null)
      {
        // Outside demo mode the hash is computed once per instance from the Android ID and then
        // reused.
        deviceHash = ClientSettings.md5(getAndroidId(App.getInstance().getApplicationContext()) + AppConfig.instance.defaultAgent);
      }

      return deviceHash;
    }
  }

  public String getUserAgent()
  {
    String devHash = this.getDeviceHash();

    String uniqueId = this.getUniqueId();

    if(uniqueId != null)
    {
      String wifi = this.getWifiMac();
      if(wifi != null)
      {
        // Format "hash ( uniqueId; md5(mac) )". Because the unique id can come from slot 17 while
        // the MAC now resolves to null, there is a second form without the MAC part.
        String newAgsent = devHash + " ( " + uniqueId + "; " + ClientSettings.md5(wifi) + " )";

        return newAgsent;
      }

      String uidAgent = devHash + " ( " + uniqueId + " )";

      return uidAgent;
    }
    return this.getDeviceHash();
  }

  public String getWifiMac()
  {

    return getWifiMacAddress(  App.getInstance().getApplicationContext() );
  }

  public static String getAppVersion( Context cx )
  {
    String s = "";
    PackageManager pm = cx.getPackageManager();
    PackageInfo pi;

    try {
      pi = pm.getPackageInfo(cx.getPackageName(), 0);
      s = pi.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return s;
  }

  public static String getWifiMacAddress(Context c) {
    try {
      WifiManager wifiMan = (WifiManager) c.getSystemService(
        Context.WIFI_SERVICE);

      String _mac = resolveMac(wifiMan);

      boolean _wifiState = wifiMan.isWifiEnabled();
      // When no MAC is found and Wi-Fi can be switched on, it polls up to 50 times at 50 ms each
      // (about 2.5 s). It then restores the Wi-Fi state that was recorded before enabling.
      if(_mac == null && wifiMan.setWifiEnabled(true) == true)
      {
        // temporarily enable wifi and poll for the address
        int maxCount = 50;
        do
        {
          maxCount--;
          try
          {
            Thread.sleep(50);
          }catch(Exception e) {}

          _mac = resolveMac(wifiMan);
        }while( _mac == null && maxCount > 0);

        wifiMan.setWifiEnabled(_wifiState);
      }

      return _mac;
    } catch(Throwable t) {
    }

    return null;
  }


  public static String getNetworkInterfaceMac()
  {
    try {
      List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

      for (NetworkInterface intf : interfaces)
      {
        // Only the wlan0 interface is considered. If it is not present the loop ends and the
        // method returns null.
        if (!intf.getName().equalsIgnoreCase("wlan0")) continue;

        byte[] mac = intf.getHardwareAddress();
        if (mac == null) return null;
        StringBuilder buf = new StringBuilder();
        for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
        if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);

        // Six bytes give "XX:" six times with the last colon removed, which is 17 characters.
        // These are lowercased and cut to 17.
        return buf.toString().toLowerCase().substring(0, 17);
      }
    }
    catch ( Exception ex )
    {
    }

    return null;
  }

  public static String readMacFromSys() {
    String uid = null;
    try {
      // Reads the first line of the sysfs address file and keeps its first 17 characters. A
      // missing file prints the stack trace and returns null.
      BufferedReader in = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
      String mac = in.readLine();
      uid = mac.substring(0, 17 );
      in.close();

    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return uid;
  }

  private static String resolveMac(WifiManager wifiMan) {

    // Once a non-null MAC is cached, the system is not asked again.
    if(cachedMac != null) return cachedMac;

    try
    {
      WifiInfo  wifiInf = wifiMan.getConnectionInfo();
      String macAddress = wifiInf.getMacAddress();
      // Above API 22, or when Wi-Fi reports the placeholder, the sysfs file is tried first and
      // then wlan0. Each candidate goes through resolveAccountName so that the casing of an
      // existing settings file is preferred. Up to API 22, a null MAC from WifiManager throws and
      // returns null.
      if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ||macAddress.equalsIgnoreCase( "02:00:00:00:00:00" ) == true)
      {
        String lastMacAddress = null;
        String accountName = readMacFromSys();
        if( accountName != null )
        {
          lastMacAddress = accountName;
          accountName = resolveAccountName( accountName );
        }

        if(accountName != null)
        {
          cachedMac = accountName;
          return accountName;
        }

        macAddress = getNetworkInterfaceMac();
        if( macAddress != null )
        {
          lastMacAddress = macAddress;
          macAddress = resolveAccountName( macAddress );
        }

        // If neither candidate matches a file, the last raw value is used: uppercase on Samsung
        // devices and lowercase elsewhere. hashKey is built from the opposite casing.
        if(macAddress == null && lastMacAddress != null )
        {
          String manufacturer = Build.MANUFACTURER;
          if( manufacturer != null && manufacturer.toLowerCase().contains("samsung"))
          {
            macAddress = lastMacAddress.toUpperCase();
            String str = macAddress.toLowerCase() + AppConfig.instance.defaultAgent;
            hashKey = ClientSettings.md5( str );
          } else {
            macAddress = lastMacAddress.toLowerCase();
            String str = macAddress.toUpperCase() + AppConfig.instance.defaultAgent;
            hashKey = ClientSettings.md5( str );
          }
        }
      }

      // A null result is also assigned here, but that still leaves the next call free to retry.
      // The exception path returns without touching the cache.
      cachedMac = macAddress;

      return macAddress;
    } catch( Exception e ) {
      return null;
    }
  }
}
