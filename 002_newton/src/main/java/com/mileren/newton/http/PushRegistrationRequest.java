/*
 * Builds the JSON body of a push-registration request from a DeviceInfo and two strings, and
 * stores it in the json field inherited from Request, which toJson and toString expose. The
 * os_type and newton_build fields are always written. Each other device attribute is written only
 * when it is non-empty, so missing values are left out rather than sent as empty strings.
 */
package com.mileren.newton.http;

import android.text.TextUtils;

import com.mileren.newton.utils.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRegistrationRequest extends Request
{
    public PushRegistrationRequest(DeviceInfo deviceInfo, String issuer_id, String token)
    {
        json = new JSONObject();
        try
        {
            json.put("user_id", token);
            json.put("token", issuer_id);
            json.put("os_type", deviceInfo.getOsType());

            String releaseVersion = deviceInfo.getAppVersion();
            // TextUtils.isEmpty treats null and "" alike, so either one leaves app_version out of
            // the body; the checks below follow the same rule.
            if (!TextUtils.isEmpty(releaseVersion))
            {
                json.put("app_version", releaseVersion);
            }
            String languageISO = deviceInfo.getLanguageISO();
            if (!TextUtils.isEmpty(languageISO))
            {
                json.put("language_iso", languageISO);
            }
            String timezone = deviceInfo.getTimezone();
            if (!TextUtils.isEmpty(timezone))
            {
                json.put("timezone", timezone);
            }
            String AndroidVersion = deviceInfo.getOSVersion();
            if (!TextUtils.isEmpty(AndroidVersion))
            {
                json.put("os_version", AndroidVersion);
            }
            String device_type = deviceInfo.getDeviceType();
            if (!TextUtils.isEmpty(device_type))
            {
                json.put("device_type", device_type);
            }
            String model = deviceInfo.getModel();
            if (!TextUtils.isEmpty(model))
            {
                json.put("model", model);
            }

            json.put("newton_build", 170L);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            json = null;
        }
    }
}
