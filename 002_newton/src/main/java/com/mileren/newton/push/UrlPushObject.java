/*
 * Models a push that shows a title and body and opens a URL, with a flag for opening it in a
 * browser. It is built from a received Intent, where the base constructor checks id and type and
 * this one requires the title, body and url keys and parses the url. It can also come from
 * createLocalUrlPushObject for pushes scheduled on the device, or from a Parcel through CREATOR.
 * createBundleFromPushObject and writeToParcel both store the url as text, and the readers turn
 * that text back into a URL.
 */
package com.mileren.newton.push;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

public class UrlPushObject extends PushObject implements Parcelable {
	
	private static final String logTag = UrlPushObject.class.getCanonicalName();
	
	private boolean inBrowser = false;
	private URL url = null;
	private String title = null;
	private String body = null;

	public boolean isInBrowser() {return inBrowser;}
	public String getUrl() {return this.url.toString();}
	public String getTitle() {return title;}
	public String getBody() {return body;}
	
	private UrlPushObject() {};
	
	public UrlPushObject(Intent pushIntent) throws Exception{
		super(pushIntent);
		Bundle extras = pushIntent.getExtras();
		
		if(!extras.containsKey(PushObject.TITLE))
			throw new Exception("Wrong push object: missing '"+PushObject.TITLE+"'");

		if(!extras.containsKey(PushObject.BODY))
			throw new Exception("Wrong push object: missing '"+PushObject.BODY+"'");
		
		if(!extras.containsKey(PushObject.URL))
			throw new Exception("Wrong push object: missing '"+PushObject.URL+"'");

		this.title = extras.getString(PushObject.TITLE);
		this.body = extras.getString(PushObject.BODY);
		
		try {
			// A url that java.net.URL rejects, such as one with no protocol, becomes an Exception
			// naming the key, so a bad link stops construction.
			this.url = new URL(extras.getString(PushObject.URL));
		} catch (MalformedURLException e) {
			throw new Exception("Wrong push object: malformed '"+PushObject.URL+"'");
		}
		
		// Follows the same rule as the local flag in the base class: a Boolean is used as is, text
		// counts as true only when it equals "true" ignoring case, and a missing key keeps false.
		if(extras.containsKey(PushObject.IN_BROWSER))
			if(extras.get(PushObject.IN_BROWSER) instanceof Boolean)
				this.inBrowser = extras.getBoolean(PushObject.IN_BROWSER);
			else
				this.inBrowser = Boolean.valueOf(extras.getString(PushObject.IN_BROWSER));
		
	}
	
	public Bundle createBundleFromPushObject(){
		Bundle bundle = new Bundle();
		bundle.putString(PushObject.PUSH_ID, super.push_id);
		bundle.putString(PushObject.TYPE, this.type.getSignature());
		if(this.title != null)
			bundle.putString(PushObject.TITLE, this.title);
		
		if(this.body != null)
			bundle.putString(PushObject.BODY, this.body);
		
		if(this.url != null)
			bundle.putString(PushObject.URL, this.url.toString()  );
		
		bundle.putBoolean(PushObject.IS_LOCAL, this.isLocal);
		
		// Both flags are always written, so a reader of this bundle never falls back to their
		// defaults.
		bundle.putBoolean(PushObject.IN_BROWSER, this.inBrowser);

		
		return bundle;
	}

	public static UrlPushObject createLocalUrlPushObject(String title, String body, URL url, boolean inBrowser){
		UrlPushObject urlPush = new UrlPushObject();
		urlPush.isLocal = true;
		
		// Uses the same 32-character id form as the other local pushes: "LP " followed by the
		// first 29 UUID characters.
		urlPush.push_id = "LP " + UUID.randomUUID().toString().substring(0, 29);
		urlPush.type = PushObject.PushType.URL;
		urlPush.title = title;
		urlPush.body = body;
		urlPush.url = url;
		urlPush.inBrowser = inBrowser;
		
		return urlPush;
	}
	
	@Override
	public String toString(){
		return String.format(Locale.UK, "push_id => %s\r\n" +
										"type => %s\r\n" +
										"url => %s\r\n" +
										"title => %s\r\n" +
										"body => %s\r\n" +
										"is_local => %s\r\n" +
										"in_browser => %s",
				this.push_id,
				this.type.getCanonincalName(),
				this.url,
				this.title,
				this.body,
				this.isLocal,
				this.inBrowser
		);

	}
	
	// parcelable implementation
	
	@Override
	public int describeContents() { return 0; }
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle bundle = new Bundle();
		bundle.putString(PushObject.PUSH_ID, this.push_id);
		bundle.putString(PushObject.TITLE, this.title);
		bundle.putString(PushObject.BODY, this.body);
		bundle.putString(PushObject.TYPE, this.type.getSignature());
		bundle.putBoolean(PushObject.IS_LOCAL, this.isLocal);
		bundle.putBoolean(PushObject.IN_BROWSER, this.inBrowser);
		bundle.putString(PushObject.URL, this.url.toString());
		dest.writeBundle(bundle);
	}

	public static final Parcelable.Creator<UrlPushObject> CREATOR = new Parcelable.Creator<UrlPushObject>() 
	{

		@Override
		public UrlPushObject createFromParcel(Parcel parcel) {
			try {
				// If a stored url string does not parse, the constructor throws; the error is
				// logged and null is returned in place of the object.
				return new UrlPushObject(parcel);
			} catch (MalformedURLException e) {
				Log.e(logTag, e.getMessage());
				return null;
			}
		}

		@Override
		public UrlPushObject[] newArray(int size) {
			return new UrlPushObject[size];
		}
		
	};
	
	private UrlPushObject(Parcel in) throws MalformedURLException {
		Bundle bundle = in.readBundle();
		
		this.push_id = bundle.getString(PushObject.PUSH_ID);
		this.type = buildTypeFromExtraData(bundle.getString(PushObject.TYPE));
		this.title = bundle.getString(PushObject.TITLE);
		this.body = bundle.getString(PushObject.BODY);
		// Only a url string that is present gets parsed, so a parcel without one yields a null
		// url.
		this.url = bundle.getString(PushObject.URL)!= null ? new URL(bundle.getString(PushObject.URL))  : null;
		this.isLocal = bundle.getBoolean(PushObject.IS_LOCAL, false);
		this.inBrowser = bundle.getBoolean(PushObject.IN_BROWSER, false);
	}
}
