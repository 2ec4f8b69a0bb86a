/*
 * Gathers device facts in one static call. getAll classifies the screen as phone or tablet from
 * its physical diagonal, then reads the OS version, UTC offset, model, language and app version
 * into a new object, whose getters only return those fields. languageISO and appVersion stay null
 * when their lookups throw, and osType is always android.
 */
package com.zenmelin.pniwa;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.TimeZone;

public class DeviceInfo
{

	public static final String DEVICE_TYPE_PHONE = "phone";
	public static final String DEVICE_TYPE_TABLET = "tablet";


	public static final int MAX_PHONE_SIZE = 6;

	private String appVersion;
	private String deviceType;
	private String osVersion;
	private String timezone;
	private String languageISO;
	private String model;
	private String osType;

	public static DeviceInfo getAll(Context context)
	{
		DeviceInfo deviceInfo = new DeviceInfo();

		//Check if phone or tablet

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		// Pixels divided by dots per inch gives inches: 1080 px at 420 xdpi is about 2.57 in, and
		// 1920 px at 420 ydpi is about 4.57 in.
		float widthInches = metrics.widthPixels / metrics.xdpi;
		float heightInches = metrics.heightPixels / metrics.ydpi;

		// Pythagoras on those sides gives about 5.24 in, which is below 6, so that screen counts
		// as a phone.
		double diagonal = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));

		// A diagonal of exactly 6 inches or more is classed as a tablet.
		if (diagonal >= MAX_PHONE_SIZE)
		{
			deviceInfo.deviceType = DEVICE_TYPE_TABLET;
		}
		else
		{
			deviceInfo.deviceType = DEVICE_TYPE_PHONE;
		}


		//Get os version:
		deviceInfo.osVersion = Build.VERSION.RELEASE;

		//Get timezone as "+hh:mm"
		Calendar cal = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());

		SimpleDateFormat dateF = new SimpleDateFormat("Z");
		String timeZoneSTRING = dateF.format(cal.getTime());
		// The Z pattern yields a sign and four digits such as +0200, which is cut into +02 and 00
		// to give +02:00.
		deviceInfo.timezone = timeZoneSTRING.substring(0, 3) + ":" + timeZoneSTRING.substring(3, 5);


		//Get model:
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// This case-sensitive prefix test keeps the manufacturer from appearing twice when the
		// model string already starts with it.
		if (model.startsWith(manufacturer))
		{
			deviceInfo.model = model;
		}
		else
		{
			deviceInfo.model = manufacturer + " " + model;
		}


		//Get os type and language:
		deviceInfo.osType = "android";
		try
		{
			// Stays null if the locale has no three-letter ISO code, because the exception is
			// swallowed.
			deviceInfo.languageISO = (Locale.getDefault().getISO3Language());
		}
		catch (MissingResourceException e)
		{

		}
		//Get app's package and version:
		try
		{
			// Reads the versionName of this app's own package; it stays null if the lookup fails,
			// after the stack trace is printed.
			deviceInfo.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return deviceInfo;
	}

	public String getAppVersion()
	{
		return appVersion;
	}

	public String getLanguageISO()
	{
		return languageISO;
	}

	public String getModel()
	{
		return model;
	}

	public String getDeviceType()
	{
		return deviceType;
	}

	public String getOSVersion()
	{
		return osVersion;
	}

	public String getTimezone()
	{
		return timezone;
	}

	public String getOsType()
	{
		return osType;
	}
}
