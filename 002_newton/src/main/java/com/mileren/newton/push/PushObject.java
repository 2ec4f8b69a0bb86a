/*
 * Holds the state the push subclasses share (id, type and whether the push was created locally)
 * and the helpers that decode raw push data. The subclasses' Intent constructors call the base
 * Intent constructor first, which rejects extras that lack an id or a type, and then read their
 * own keys. The string constants are the keys used in their Intents, bundles and parcels.
 * buildTypeFromExtraData turns a one-letter signature back into a PushType, and parseCustomFields
 * turns JSON text into a SimpleObject, returning null rather than throwing on bad input.
 */
package com.mileren.newton.push;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.mileren.newton.SimpleObject;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class PushObject {

	private static final String logTag = PushObject.class.getCanonicalName();
		
	/**
	 * Each type pairs the short signature written to bundles with a readable name that the
	 * subclasses' toString output uses.
	 */
	public enum PushType{
		NORMAL("N", "standard"),
		BACKGROUND("B", "background"),
		RICH("R", "rich"),
		URL("U", "url"),
		PING("P", "ping"),
		UNKNOW("U", "unknow");
		
		private final String signature;
		private final String name;
		
		PushType(String signature, String name){
			this.signature = signature;
			this.name = name;
		}
		
		protected String getSignature(){return this.signature;}
		public String getCanonincalName(){return this.name;}
	};
	
	private boolean shown=false;
	protected String push_id = null;//default
	protected boolean isLocal = false;//default
	protected PushType type = PushType.NORMAL;
	
	public static final String PUSH_ID = "push_id";
	public static final String TYPE = "t";
	public static final String TITLE = "title";
	public static final String BODY = "body";
	public static final String CUSTOM_FIELDS = "custom_fields";
	public static final String URL = "url";
	public static final String IS_LOCAL = "is_local";
	public static final String IN_BROWSER = "in_browser";
	
	
	protected PushObject(){};
	
	public void setShown(){
		if(!this.shown){
			this.shown=true;
			Log.v(logTag, "setted type shown");
		}
	}
	
	protected PushObject(Intent pushIntent) throws Exception {
		Bundle extras = pushIntent.getExtras();
		
		if(!extras.containsKey(PushObject.PUSH_ID))
			throw new Exception("Wrong push object: missing '"+PushObject.PUSH_ID+"'");
		
		if(!extras.containsKey(PushObject.TYPE))
			throw new Exception("Wrong push object: missing '"+PushObject.TYPE+"'");
		
		
		try {
			// The id is encoded with the platform default charset and decoded as UTF-8; if the
			// encoding is unsupported, the error is logged and rethrown as an Exception naming the
			// key and the raw value.
			this.push_id = new String(extras.getString(PushObject.PUSH_ID).getBytes(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(logTag, e.getMessage());
			throw new Exception("Wrong push object: unsupport encoding '"+PushObject.PUSH_ID+"': " +extras.getString(PushObject.PUSH_ID));
					
		}
			
		this.type = buildTypeFromExtraData(extras.getString(PushObject.TYPE));
		
		// The flag may arrive as a Boolean or as text; text counts as true only when it equals
		// "true" ignoring case, and a missing key leaves the default false.
		if(extras.containsKey(PushObject.IS_LOCAL))
			if(extras.get(PushObject.IS_LOCAL) instanceof Boolean)
				this.isLocal = extras.getBoolean(PushObject.IS_LOCAL);
			else
				this.isLocal = Boolean.valueOf(extras.getString(PushObject.IS_LOCAL));
	}
	
	
	public String getPushId(){return this.push_id;}
	
	public PushType getType(){return this.type;}
	
	public boolean isLocal(){return this.isLocal;};

	/** Title shown in the notification; types that show none have null. */
	public String getTitle(){return null;}

	/** Text shown in the notification; types that show none have null. */
	public String getBody(){return null;}
	
	
	static SimpleObject parseCustomFields(String customFields) {
		Log.v(logTag, "CUSTOM FIELDS: "+customFields);
		
		// An empty JSON array is skipped because JSONObject cannot parse an array; null, that case
		// and any parse failure all return null, so callers must accept a push without custom
		// fields.
		if(customFields != null && !customFields.equals("[]"))
			try {
				return SimpleObject.fromJSONObject(new JSONObject(customFields));
			}catch(JSONException e) {
				Log.e(logTag, "custom fields has a wrong format:"+customFields);
			} catch (Exception e) {
				Log.e(logTag, "custom fields has a wrong format:"+customFields);
			}
		return null;
	}
	
	public static PushType buildTypeFromExtraData(String type){
		
		// Matching ignores case, so "b" and "B" both give BACKGROUND; null or any other string
		// gives UNKNOW.
		if(type == null)
			return PushType.UNKNOW;
		else if(type.equalsIgnoreCase("N"))
			return PushType.NORMAL;
		else if(type.equalsIgnoreCase("B"))
			return PushType.BACKGROUND;
		else if(type.equalsIgnoreCase("R"))
			return PushType.RICH;
		else if(type.equalsIgnoreCase("U"))
			return PushType.URL;
		else if(type.equalsIgnoreCase("P"))
			return PushType.PING;
		else
			return PushType.UNKNOW;
		
	}
}
