/*
 * Models a push that shows a title and body and may carry custom fields. It is built from a
 * received Intent, where the base constructor checks id and type and this one requires the title
 * and body keys and parses custom fields when present. It can also come from
 * createLocalStandardPushObject for pushes scheduled on the device, or from a Parcel through
 * CREATOR. createBundleFromPushObject writes custom fields as JSON text for the Intent path, while
 * writeToParcel stores them as a Serializable for the Parcel constructor, so each reader must
 * match its writer.
 */
package com.mileren.newton.push;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.mileren.newton.SimpleObject;

import java.net.MalformedURLException;
import java.util.Locale;
import java.util.UUID;

public class StandardPushObject extends PushObject implements Parcelable {

	private static final String logTag = StandardPushObject.class.getCanonicalName();
	
	private String title = null;//default
	private String body = null;//default
	private SimpleObject customFields=null;//default

	public String getTitle() {return title;}
	public String getBody() {return body;}
	public SimpleObject getCustomFields() {return customFields;}
	public boolean hasCustomFields(){return (customFields!=null);}
	
	private StandardPushObject() {};
	
	public StandardPushObject(Intent pushIntent) throws Exception {
		super(pushIntent);
		Bundle extras = pushIntent.getExtras();
		
		// Only the presence of the key is checked, so a key that holds null or a non-string value
		// still passes and leaves the field null.
		if(!extras.containsKey(PushObject.TITLE))
			throw new Exception("Wrong push object: missing '"+PushObject.TITLE+"'");

		if(!extras.containsKey(PushObject.BODY))
			throw new Exception("Wrong push object: missing '"+PushObject.BODY+"'");
		
		this.title = extras.getString(PushObject.TITLE);
		this.body = extras.getString(PushObject.BODY);
		
		if(extras.containsKey(PushObject.CUSTOM_FIELDS))
			this.customFields = parseCustomFields(extras.getString(PushObject.CUSTOM_FIELDS));
	}
	
	public Bundle createBundleFromPushObject(){
		Bundle bundle = new Bundle();
		bundle.putString(PushObject.PUSH_ID, super.push_id);
		bundle.putString(PushObject.TYPE, this.type.getSignature());
		// A null title or body is left out rather than written, so a reader of this bundle sees
		// that key as absent.
		if(this.title != null)
			bundle.putString(PushObject.TITLE, this.title);
		
		if(this.body != null)
			bundle.putString(PushObject.BODY, this.body);
		
		if(this.customFields != null)
			bundle.putString(PushObject.CUSTOM_FIELDS, this.customFields.toJSONString());
		
		bundle.putBoolean(PushObject.IS_LOCAL, this.isLocal);
		
		return bundle;
	}

	public static StandardPushObject createLocalStandardPushObject(String title, String body, SimpleObject customFields){
		StandardPushObject standardPush = new StandardPushObject();
		standardPush.isLocal = true;
		
		// Uses the same id scheme as the other local pushes: "LP " followed by the first 29 of the
		// UUID's 36 characters, 32 characters in all.
		standardPush.push_id = "LP " + UUID.randomUUID().toString().substring(0, 29);
		standardPush.type = PushObject.PushType.NORMAL;
		standardPush.title = title;
		standardPush.body = body;
		
		if(customFields!= null)
			standardPush.customFields = customFields;
		
		return standardPush;
	}
	
	@Override
	public String toString(){
		// Locale.UK fixes the formatting locale, and fields are separated by CRLF; null custom
		// fields print as "null".
		return String.format(Locale.UK, "push_id => %s\r\n" +
										"type => %s\r\n" +
										"title => %s\r\n" +
										"body => %s\r\n" +
										"custom_fields => %s\r\n" +
										"is_local => %s",
				this.push_id,
				this.type.getCanonincalName(),
				this.title,
				this.body,
				this.customFields != null ? this.customFields.toString() : null,
				this.isLocal
		);

	}
	
	// parcelable implementation
	
	@Override
	public int describeContents() {return 0;}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle bundle = new Bundle();
		bundle.putString(PushObject.PUSH_ID, this.push_id);
		// Unlike the bundle form, the title and body are written even when null, and the Parcel
		// constructor then restores them as null.
		bundle.putString(PushObject.TITLE, this.title);
		bundle.putString(PushObject.BODY, this.body);
		bundle.putString(PushObject.TYPE, this.type.getSignature());
		bundle.putBoolean(PushObject.IS_LOCAL, this.isLocal);
		if(customFields != null)
			bundle.putSerializable(PushObject.CUSTOM_FIELDS, this.customFields);
		dest.writeBundle(bundle);
	}

	public static final Parcelable.Creator<StandardPushObject> CREATOR = new Parcelable.Creator<StandardPushObject>() 
	{

		@Override
		public StandardPushObject createFromParcel(Parcel parcel) {
			try {
				return new StandardPushObject(parcel);
			} catch (MalformedURLException e) {
				Log.e(logTag, e.getMessage());
				return null;
			}
		}

		@Override
		public StandardPushObject[] newArray(int size) {
			return new StandardPushObject[size];
		}
		
	};
	
	private StandardPushObject(Parcel in) throws MalformedURLException {
		Bundle bundle = in.readBundle();
		
		this.push_id = bundle.getString(PushObject.PUSH_ID);
		this.type = buildTypeFromExtraData(bundle.getString(PushObject.TYPE));
		this.title = bundle.getString(PushObject.TITLE);
		this.body = bundle.getString(PushObject.BODY);
		// A parcel that lacks the flag reads as false, and a missing custom fields entry reads as
		// null.
		this.isLocal = bundle.getBoolean(PushObject.IS_LOCAL, false);
		this.customFields = (SimpleObject)bundle.getSerializable(PushObject.CUSTOM_FIELDS);
	}
}
