/*
 * Models a push that carries only custom fields and no title or body. It is built from a received
 * Intent, where the base constructor reads id, type and the local flag and this one then requires
 * and parses the custom fields; from createLocalBackgroundPushObject for pushes scheduled on the
 * device; or from a Parcel through CREATOR. createBundleFromPushObject writes the fields as JSON
 * text, which is what the Intent constructor parses. writeToParcel stores them as a Serializable,
 * which is what the Parcel constructor casts back, so each writer must stay paired with its own
 * reader.
 */
package com.mileren.newton.push;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.mileren.newton.SimpleObject;

import java.net.MalformedURLException;
import java.util.UUID;

public class BackgroundPushObject extends PushObject implements Parcelable {

	private static final String logTag = BackgroundPushObject.class.getCanonicalName();

	private SimpleObject customFields;//default
	
	public SimpleObject getCustomFields() {return customFields;}
	
	private BackgroundPushObject() {};
	
	public BackgroundPushObject(Intent pushIntent) throws Exception{
		super(pushIntent);
		Bundle extras = pushIntent.getExtras();
		
		// The key must be present, yet customFields can still end up null, because
		// parseCustomFields returns null for an empty array, a non-string value or malformed JSON.
		if(!extras.containsKey(PushObject.CUSTOM_FIELDS))
			throw new Exception("Wrong push object: missing '"+PushObject.CUSTOM_FIELDS+"'");
		
		customFields = parseCustomFields(extras.getString(PushObject.CUSTOM_FIELDS));
	}
	
	public Bundle createBundleFromPushObject(){
		Bundle bundle = new Bundle();
		bundle.putString(PushObject.PUSH_ID, super.push_id);
		bundle.putString(PushObject.TYPE, this.type.getSignature());
		
		if(customFields != null)
			bundle.putString(PushObject.CUSTOM_FIELDS, this.customFields.toJSONString());
		
		bundle.putBoolean(PushObject.IS_LOCAL, this.isLocal);
		
		return bundle;
	}

	public static BackgroundPushObject createLocalBackgroundPushObject(SimpleObject customFields){
		BackgroundPushObject backgroundPush = new BackgroundPushObject();
		backgroundPush.isLocal = true;
		
		// A UUID string is 36 characters long; keeping the first 29 and prefixing "LP " gives a
		// 32-character id that begins with "LP ".
		backgroundPush.push_id = "LP " + UUID.randomUUID().toString().substring(0, 29);
		backgroundPush.type = PushObject.PushType.BACKGROUND;
		backgroundPush.customFields = customFields;
		
		return backgroundPush;
	}
	
	//parcelable implementation
	
	@Override
	public int describeContents() {return 0;}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle bundle = new Bundle();
		bundle.putString(PushObject.PUSH_ID, this.push_id);
		bundle.putString(PushObject.TYPE, this.type.getSignature());
		bundle.putBoolean(PushObject.IS_LOCAL, this.isLocal);
		if(customFields != null)
			bundle.putSerializable(PushObject.CUSTOM_FIELDS, this.customFields);
		dest.writeBundle(bundle);
	}

	public static final Parcelable.Creator<BackgroundPushObject> CREATOR = new Parcelable.Creator<BackgroundPushObject>() 
	{

		@Override
		public BackgroundPushObject createFromParcel(Parcel parcel) {
			try {
				return new BackgroundPushObject(parcel);
			} catch (MalformedURLException e) {
				Log.e(logTag, e.getMessage());
				return null;
			}
		}

		@Override
		public BackgroundPushObject[] newArray(int size) {
			return new BackgroundPushObject[size];
		}
		
	};
	
	private BackgroundPushObject(Parcel in) throws MalformedURLException {
		Bundle bundle = in.readBundle();
		this.push_id = bundle.getString(PushObject.PUSH_ID);
		this.type = buildTypeFromExtraData(bundle.getString(PushObject.TYPE));
		this.isLocal = bundle.getBoolean(PushObject.IS_LOCAL, false);
		this.customFields = (SimpleObject)bundle.getSerializable(PushObject.CUSTOM_FIELDS);
	}

}
