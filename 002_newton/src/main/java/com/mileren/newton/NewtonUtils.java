/*
 * Gathers the device, app, time and crypto helpers the SDK uses. Static methods format and parse
 * UTC timestamps, hash strings, and read screen, locale, SIM and package details. Instance methods
 * need the Context passed to the package-private constructor, which backs permission and
 * connectivity checks, manifest meta-data lookup, preference access through PreferenceManager, and
 * starting activities for URL pushes. getDeviceId hashes ANDROID_ID once and caches it in the
 * deviceId field, and createUniqueSessionId and getPrefixedDeviceId build on that cached value.
 * buildReceiptJson assembles the purchase receipt object that PaymentManager sends.
 */
package com.mileren.newton;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.mileren.newton.configurations.PreferenceManager;
import com.mileren.newton.logger.Log;
import com.mileren.newton.oauth.flows.LoginActivity;
import com.mileren.newton.push.UrlPushObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class NewtonUtils {
	
	public static final String SANDBOX					 = "SANDBOX";
	public static final String RELEASE					 = "RELEASE";
	public static final String DEV						 = "DEV";
	public static final String PROD						 = "PROD";
	public static final String PLATFORM_OS				 = "Android";
	/**
	 * These names are looked up through getMetadataFromManifest, so each must match a meta-data
	 * name declared in the host app's manifest.
	 */
	public static final String NEWTON_METADATA_PUSH_ICON = "newton_notification_icon";
	public static final String NEWTON_METADATA_SECRET_NAME = "newton_secret";
	public static final String NEWTON_METADATA_SENDER_ID_NAME = "newton_sender_id";
	public static final String NEWTON_METADATA_DISTRIBUTION_GROUP_NAME = "distribution_group";
	public static final String APPLICATION_JSON_MIMETYPE = "application/json";
	public static final String TEXT_HTML_MIMETYPE = "text/html";
	/**
	 * createAndSendIntentForExternalBrowser stores the push object under this extra name for the
	 * in-app viewer, so the receiving activity must read the same name.
	 */
	public static final String PUSH_OBJ_IN_BUNDLE_EXTRA_NAME = "pushObj";
	
	private static final String logTag = NewtonUtils.class.getCanonicalName();
	/**
	 * getDeviceId fills this on first use and then reuses it, so the hash is computed at most once
	 * per instance.
	 */
	private String deviceId	 	= null;
	private Context context 	= null;	
	
	NewtonUtils(Context ctx) {
		context = ctx;
	}

	/**
	 * Returns the lowercase hex SHA-256 digest (64 characters) of the string's default-charset
	 * bytes, or an empty string when the digest algorithm lookup fails.
	 */
	public static String sha256(String base) {
        try{
            MessageDigest digest = MessageDigest.getInstance("SHA256");
            digest.update(base.getBytes());
            byte[] hash = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xff turns a negative byte into 0..255, and the zero pad keeps
                // every byte at two digits; for example, 0x0A gives "a", which becomes "0a".
                String hex = Integer.toHexString(0xff & hash[i]);
                if(hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch(NoSuchAlgorithmException ex){
        	 Log.e(logTag,ex.getMessage());
        }
	    return "";
    }
	
	/**
	 * Formats the current instant, because the overload treats 0 as "now".
	 */
	public static String   GetUTCdatetimeAsString() {
		return GetUTCdatetimeAsString(0);
	}
	
	public static String   GetUTCdatetimeAsString(long milliSeconds)
	{
	    // A new formatter is built per call because SimpleDateFormat is not thread-safe. The
	    // literal Z in the pattern is only correct because the zone is forced to UTC on the next
	    // line.
	    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.UK);
	    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	    Date date=null;
	    // Zero means "now", so this method can never format the epoch instant itself.
	    if( milliSeconds ==0)
	    	date = new Date();
	    else
	    	date = new Date(milliSeconds);
	    final String utcTime = sdf.format(date);
	    return utcTime;
	}
	
    /**
     * Parses the exact format written by GetUTCdatetimeAsString back to epoch milliseconds. A
     * ParseException is printed and rethrown as a plain Exception that carries only its message.
     */
    public static long convertDateToLong(String dateStr) throws Exception{
    	final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.UK);
	    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	    Date date=null;
	    try {
	    	date = sdf.parse(dateStr);
	    	return date.getTime();
	    } catch (ParseException e) {
	    	e.printStackTrace();
	    	throw new Exception(e.getMessage());
	    }	    
    }
	
	/**
	 * RSA-encrypts the SIM subscriber id with a public key read from the app assets and returns it
	 * as Base64 without line breaks. Returns null when there is no subscriber id or one of the
	 * caught errors occurs; unchecked exceptions propagate to the caller.
	 */
	public String getEncriptedImsi() {
		String ecriptedImsi=null;		
		byte imsi[] = getSubscriberIdBytes(context);
		if(imsi!=null) {
			try {
				PublicKey pub = loadPublicKey("keys/", "buongiorno_rsa_imsi_webapp_public.key");
				// "RSA" alone selects the provider's default mode and padding. The subscriber id
				// must fit in one RSA block, otherwise doFinal throws IllegalBlockSizeException,
				// which is logged.
				Cipher cipher = Cipher.getInstance("RSA");
				cipher.init(Cipher.ENCRYPT_MODE, pub);
				byte[] bytes=cipher.doFinal(imsi);
				ecriptedImsi=Base64.encodeToString(bytes, Base64.NO_WRAP);
				
			} catch (IOException e) {
				Log.e(logTag,e.getMessage());				
			} catch (NoSuchAlgorithmException e) {
				Log.e(logTag,e.getMessage());
			} catch (InvalidKeySpecException e) {
				Log.e(logTag,e.getMessage());
			} catch (IllegalBlockSizeException e) {
				Log.e(logTag,e.getMessage());
			} catch (InvalidKeyException e) {
				Log.e(logTag,e.getMessage());
			} catch (BadPaddingException e) {
				Log.e(logTag,e.getMessage());
			} catch (NoSuchPaddingException e) {
				Log.e(logTag,e.getMessage());
			} catch (ClassNotFoundException e) {
				Log.e(logTag,e.getMessage());
			}
		}
		return ecriptedImsi;
	}

	/**
	 * Checks the permission for the calling process or this app, and returns false both when it is
	 * denied and when no context was supplied.
	 */
	public boolean checkPermission(String pname){
		boolean res=false;
		if(context!=null&&context instanceof Context) {				
			res= (context.checkCallingOrSelfPermission(pname) ==PackageManager.PERMISSION_GRANTED);
		} else {
	  		Log.e(logTag, "checkPermission: invalid context!");
	  	}
		return res;
	} 
	
	/**
	 * True when an active network exists and is connected or connecting; false when the
	 * connectivity service or the active network info is missing.
	 */
	public boolean hasInternetConnection() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = null;
		if(connectivityManager!=null)
		   activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null)  return activeNetInfo.isConnectedOrConnecting();
		else return false;		
	}

	// Hash of the first signing certificate only
	public String getSignatureKeyHash(Context ctx) {
		   // This value is returned unchanged when there are no signatures, the array is empty, or
		   // the package lookup or digest fails.
		   String key = "no signature";
		   try {
		        PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
		        if(info.signatures!=null) {
			        if (info.signatures.length > 0) {
			            Signature signature = info.signatures[0];
			            // "SHA" resolves to SHA-1, so the Base64 hash is 28 characters; trim
			            // removes the newline that Base64.DEFAULT appends.
			            MessageDigest md = MessageDigest.getInstance("SHA");
			            md.update(signature.toByteArray());
			            key = Base64.encodeToString(md.digest(), Base64.DEFAULT);
			            key = key.trim();
			        }
		        }  else {
		           Log.e(logTag, "getSignatureKeyHash: No signatures");
		        }
		    } catch (PackageManager.NameNotFoundException e) {
		      Log.e(logTag, "getSignatureKeyHash: " + e.getMessage());
		    } catch (NoSuchAlgorithmException e) {
		      Log.e(logTag, "getSignatureKeyHash: " + e.getMessage());
		    }
		    return key;
		}
	
	public String getDeviceId() {
		if(deviceId==null){		  
		  // ANDROID_ID is hashed with SHA-1 into 40 hex characters. If SHA-1 is unavailable, the
		  // raw ANDROID_ID stays cached instead.
		  deviceId =Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID); 
		  MessageDigest digest = null;
		  try {
			  digest = MessageDigest.getInstance("SHA-1");
			  digest.reset();
			  digest.update((deviceId).getBytes());
			  deviceId = toHexString(digest.digest());									  
		  }  catch (NoSuchAlgorithmException e) {
		      Log.e(logTag,"Cannot add SHA encoding: " + e.getMessage());
		  }
		  
		}
		return deviceId;
	}
	
	public static String getCurrentTimestampUTC(){
		return getUnixTimeString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	}
	
	public static String getUserAgent() {
		String userAgent = "N/A";
		try {
			// The label is always the uppercase word CURRENT followed by the SDK version. Any
			// failure getting the shared instance or its version leaves N/A.
			userAgent = "Android Newton SDK (" + "current".toUpperCase() + ") #" + Newton.getSharedInstance().getVersionString();
		} catch (Exception e) {
			Log.e(logTag,e.getMessage());
		}
		return userAgent;
	}
	
	/**
	 * Uses the device default time zone, unlike the UTC helpers above, and a space instead of the
	 * T separator.
	 */
	public static String getNow() {
		return formatCurrentTime("yyyy-MM-dd HH:mm:ss");
	}
	
	static int getScreenWidth(WindowManager wm) {
		Display disp = wm.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		disp.getMetrics(outMetrics);
		return outMetrics.widthPixels;
	}

	static int getScreenHeight(WindowManager wm) {
		Display disp = wm.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		disp.getMetrics(outMetrics);
		return outMetrics.heightPixels;
	}


	/**
	 * densityDpi is an integer dots-per-inch value widened to float here, not a scale factor.
	 */
	static float getScreenDensity(WindowManager wm) {
		Display disp = wm.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		disp.getMetrics(outMetrics);

		return outMetrics.densityDpi;

	}

	/**
	 * Returns P or L, and U for any other orientation value such as undefined.
	 */
	static String getOrientationCode(Configuration conf) {
		String orientation = "U";

		switch (conf.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			orientation = "P";
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			orientation = "L";
			break;
		}
		return orientation;
	}

	/**
	 * Falls back to "unknown" only when the lookup throws; a package with no versionName yields
	 * null.
	 */
	static String getAppVersionName(PackageManager pm, String packageName) {
		String versionName = "unknown";

		try {
			PackageInfo info = pm.getPackageInfo(packageName, 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(logTag, e.getMessage());
		} catch (Exception e) {
			Log.w(logTag, e.getMessage());
		}

		return versionName;
	}

	/**
	 * Takes the country of the default locale, not of the SIM or network, and is empty when the
	 * locale has no country.
	 */
	static String getCountryCode() {
		return Locale.getDefault().getCountry().toUpperCase(Locale.UK);
	}

	/**
	 * Returns N/A when the SIM country is null; otherwise uppercases it with a fixed locale so the
	 * result does not depend on the device language's case rules.
	 */
	static String getSimCountryCode(TelephonyManager tm) {
	    String country = "N/A";
	    if(tm.getSimCountryIso()!=null)
	       return tm.getSimCountryIso().toUpperCase(Locale.UK);
	    else return country;		
	}

	/**
	 * Returns the network operator name only while the SIM is ready; otherwise, or on any
	 * exception, returns N/A.
	 */
	static String getOperatorName(TelephonyManager tm) {
		String opName = "N/A";
        try{

            if (isSimReady(tm)) {
                opName = tm.getNetworkOperatorName();
            }
        }catch(Exception e){
        	Log.e(logTag, e.getMessage());
        }
		return opName;
	}

	static String getUtcOffsetString() {
		TimeZone tz = TimeZone.getDefault();

		// Uses the offset at the current instant, so any daylight saving shift in effect now is
		// included.
		int offset = tz.getOffset(GregorianCalendar.getInstance(tz).getTimeInMillis());

		String sign = "+";
		if (offset < 0)
			sign = "-";

		// Division truncates toward zero and abs strips the sign. For example, -12600000 ms gives
		// hours 3, and -210 % 60 = -30 gives minutes 30, formatted as UTC -03:30; +20700000 gives
		// UTC +05:45.
		int hours = Math.abs(offset / (3600 * 1000));
		int minutes = Math.abs(offset / (60 * 1000) % 60);

		return String.format(Locale.UK, "UTC %s%02d:%02d", sign, hours, minutes);
	}
	
	/**
	 * Writes two lowercase hex digits per byte, and Formatter renders a negative byte as its
	 * unsigned value, so a SHA-1 digest becomes 40 characters.
	 */
	private static String toHexString(byte[] bytes) {
        Formatter formatter = new Formatter();

        for (byte b : bytes) {
            formatter.format("%02x", b);
        }
        String result = formatter.toString();
        formatter.close();
        return result;
    }
	
	/**
	 * Returns the second date minus the first, converted to the target unit with truncation; the
	 * result is positive when the second date is later.
	 */
	private static long durationInUnit(Date firstDate, Date earlierDate, TimeUnit targetUnit){
		long durationMillis = earlierDate.getTime()-firstDate.getTime();
		return targetUnit.convert(durationMillis, TimeUnit.MILLISECONDS);
	}
	
	private static long durationInMillis(Date firstDate, Date earlierDate){
		return durationInUnit(firstDate,earlierDate, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Prefixes A_ to the 40-character hashed device id, giving 42 characters when hashing
	 * succeeds.
	 */
	String getPrefixedDeviceId(){
		return "A_" + getDeviceId();
	}
	
	/**
	 * Reads a timestamp from characters 2 to 15 of the token and reports expiry when that time is
	 * before now. Null tokens, tokens shorter than 16 characters and unparsable timestamps all
	 * count as not expired.
	 */
	static boolean isTokenExpired(String token){
		
		if(token==null){
			Log.v(logTag, "isBHandleTokenExpired(): invalid token!");
			return false;
		}
		String d = token.substring(2, 16);
		// kk is hour 1-24 and no zone is set, so the timestamp is read in the device default time
		// zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss", Locale.UK);
		Date tknDate=null;
		long diff;
		try {
			tknDate = sdf.parse(d);
			Date nd = new Date();
			// diff is the token time minus now, so a negative value means the token time has
			// already passed.
			diff = durationInMillis(nd,tknDate);
			Log.v(logTag, "isBHandleTokenExpired:: diff=" + diff  );
			if(diff<0){
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	

	private static String getUnixTimeString(String format) {
		final SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.UK);
		final String utcTime;
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		long unixTime = System.currentTimeMillis()/1000L;

		utcTime = unixTime + "";

		return utcTime;
	}
	
	/**
     * Reads a serialized public key from the application assets
     * @param path
     * @param name
     * @return
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws ClassNotFoundException 
     */
    @SuppressWarnings("resource")
	private PublicKey loadPublicKey(String path, String name) throws IOException, NoSuchAlgorithmException,
			InvalidKeySpecException, ClassNotFoundException {
		
    	// The asset must hold a Java-serialized PublicKey object rather than raw encoded key
    	// bytes. A missing asset throws FileNotFoundException before any stream exists to close.
    	ObjectInputStream inStream = new ObjectInputStream(context.getAssets().open(path + name));  //java.io.FileNotFoundException
    	try {
		// The cast throws ClassCastException if the stored object is not a PublicKey; the finally
		// block closes the stream either way.
		return (PublicKey) inStream.readObject(); //java.io.InvalidClassException
    	} finally {
    		inStream.close();
    	}
	}
    
	/**
	 * Returns the raw subscriber id bytes in the default charset, or null when there is no
	 * telephony service or no id.
	 */
	byte[] getSubscriberIdBytes(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm!=null&&tm.getSubscriberId()!=null)
		  return tm.getSubscriberId().getBytes();
		else return null;
	}
	
	private static boolean isSimReady(TelephonyManager tm) {
		return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}
	
	/**
	 * Formats "now" in the device default zone; getNow relies on this.
	 */
	private static String formatCurrentTime(String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.UK);
		Date now = new Date();
		String now_str = sdf.format(now);
		return now_str;
	}
	

	/**
	 * Returns the manifest meta-data string for key, or null when the app has no meta-data, the
	 * key is absent or the package lookup fails. A non-string value makes the cast throw
	 * ClassCastException, which is not caught here.
	 */
	public String getMetadataFromManifest(String key) {
		 String value = null;
		 try {
		   ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		   
		   Bundle bundle = ai.metaData;
		   if(bundle!=null) {
		     value = (String)bundle.get(key);
		   } else {
			 Log.e(logTag,"getMetadataFromManifest: " + key);
		   }
		 } catch (PackageManager.NameNotFoundException e) {
			 Log.e(logTag,"getMetadataFromManifest: " + key + " "+e.getMessage());
		 }
		 return value;
	}

	/**
	 * True when the host app brings the Facebook SDK.
	 */
	public boolean isFacebookSDKAvailable() {
		try {
			// Loading by name works without linking against the class; only its presence is
			// checked, not its version.
			Class.forName("com.facebook.FacebookSdk");
			return true;
		} catch (ClassNotFoundException e) {
			Log.w(logTag, "isFacebookSDKAvailable: " + e.getMessage());
			return false;
		}
	}

	/**
	 * True when the host app's manifest declares the SDK's Facebook LoginActivity.
	 */
	public boolean checkFacebookActivityInManifest(Activity activity) {
		try {
			// getActivityInfo throws NameNotFoundException when the component is not declared, and
			// that maps to false.
			activity.getPackageManager().getActivityInfo(new ComponentName(activity, LoginActivity.class), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(logTag, "checkFacebookActivityInManifest: " + e.getMessage());
			return false;
		}
	}

	public void createAndSendIntentForExternalBrowser(Context ctx,String url, UrlPushObject pushObj){

		// In-browser pushes open url with ACTION_VIEW. Others go to an activity matched by the
		// implicit action packageName.UrlPushViewerActivity with pushObj as an extra, falling back
		// to ACTION_VIEW when no activity handles that action. pushObj must not be null.
		if(pushObj.isInBrowser()) {
			// BUILD intent by url + start
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));

			// Set Flags
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			// This call is not wrapped, so an ActivityNotFoundException on a device without a
			// browser reaches the caller.
			ctx.startActivity(intent);
		} else {  // IN APP -> add extra
			try {
				Intent intent = new Intent(ctx.getPackageName() + ".UrlPushViewerActivity");
				intent.putExtra(NewtonUtils.PUSH_OBJ_IN_BUNDLE_EXTRA_NAME, pushObj);
				// Set Flags
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				ctx.startActivity(intent);
			} catch (ActivityNotFoundException ex) { // Fallback Use Standard Browser
				android.util.Log.w(logTag, "Fallback for url show due to: " + ex.getMessage());
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				// Set Flags
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				ctx.startActivity(intent);
			}
		}

	}


    public boolean setPreferenceValueStr(String keys_prefs,String key,String data) {
      // Returns false without writing when there is no context; the getters and the delete below
      // pass context through unchecked.
      if(context==null) return false;
      return PreferenceManager.setStringValue(context,keys_prefs,key,data);
    }

	public String getPreferenceValueStr(String keys_prefs,String key) {
		return PreferenceManager.getStringValue(context,keys_prefs,key);
	}

	public int getPreferenceValueInt(String keys_prefs,String key){
		return PreferenceManager.getIntValue(context,keys_prefs,key);
	}

	public void deletePreferences(String keys_prefs,String key) {
		PreferenceManager.deleteKeyInSharedPref(context,keys_prefs,key);
	}

	/**
	 * Builds 12 random characters from the 94 printable ASCII codes 33..126 (space excluded), then
	 * appends the 40-hex SHA-1 of those characters plus the device id, for 52 characters in all.
	 * Without SHA-1, only the 12 random characters remain.
	 */
	public String createUniqueSessionId() {
		String sessionId = "";
		StringBuilder charSet = new StringBuilder();
		for(int cit=33;cit<=126;cit++)
			charSet.append(Character.toString((char)cit));
		int sessionIdLength = 12;
		SecureRandom rnd = new SecureRandom();
		for(int sil=0;sil<sessionIdLength;sil++) {
			// nextInt(94) gives an index from 0 to 93 into the set; for example, 0 picks '!' and
			// 93 picks '~'.
			int whichChar = rnd.nextInt(charSet.toString().length());
			sessionId = sessionId + charSet.toString().charAt(whichChar);
		}
		MessageDigest digest=null;
		String deviceid=null;
		try {
			digest = MessageDigest.getInstance("SHA-1");
			digest.reset();
			deviceid = getDeviceId();			
			digest.update((sessionId + deviceid).getBytes());
			String shaStr = toHexString(digest.digest());
			sessionId += shaStr;
		}  catch (NoSuchAlgorithmException e) {
		      Log.e(logTag,"Cannot add SHA encoding: " + e.getMessage());
		}
		
		return sessionId;
	}  
	
	/**
	 * Builds the receipt object sent to the payment endpoints. distributionGroup comes from
	 * manifest meta-data, and because org.json removes a key put with null, the field is left out
	 * when that meta-data is missing.
	 */
	public JSONObject buildReceiptJson(String offerId,	String purchase) throws JSONException {
		JSONObject jsonReceipt = new JSONObject();
		
		jsonReceipt.put(PaymentManager.OFFERID, offerId);
		jsonReceipt.put("applicationId", context.getPackageName());
		jsonReceipt.put("distributionGroup", getMetadataFromManifest(
				NEWTON_METADATA_DISTRIBUTION_GROUP_NAME));
		jsonReceipt.put("platform", NewtonUtils.PLATFORM_OS);
		jsonReceipt.put(PaymentManager.RECEIPT, purchase);
		
		return jsonReceipt;
	}
	
}
