/*
 * Collects the fields of a local push through chained setters and turns them into a scheduled push
 * of one of three kinds. Each schedule method first runs the checks its kind needs and throws an
 * Exception on the first missing or invalid value. It then builds the push object with that kind's
 * local factory and hands the firing date, the object and its bundle to the PushManager. The
 * fields are not cleared after scheduling, so one builder can schedule several pushes that share
 * values.
 */
package com.mileren.newton.push;

import com.mileren.newton.PushManager;
import com.mileren.newton.SimpleObject;

import java.net.URL;
import java.util.Calendar;

public class PushBuilder {
	private Calendar date = null;
	private String title = null;
	private String body = null;
	private URL url = null;
	private SimpleObject customFields = null;
	
	private PushManager manager = null;
	
	public PushBuilder(PushManager manager){
		this.manager = manager;
	}
	
	public PushBuilder setDate(Calendar cal) {
		this.date = cal;
		return this; 
	}

	public PushBuilder setTitle(String title) {
		this.title = title;
		return this;
	}

	public PushBuilder setUrl(URL url) {
		this.url = url;
		return this;
	}

	public PushBuilder setBody(String body) {
		this.body = body;
		return this; 
	}

	public PushBuilder setCustomFields(SimpleObject customFields) {
		this.customFields = customFields;
		return this;
	}
	
	public void scheduleLocalStandardPush() throws Exception{
	
		this.checkDate();
		
		this.checkTitleAndBody();

		StandardPushObject push = StandardPushObject.createLocalStandardPushObject(title, body, customFields);
		this.manager.scheduleLocalPush(this.date, push, push.createBundleFromPushObject());

	}

	public void scheduleLocalUrlPush() throws Exception{	
		this.checkDate();
		
		this.checkTitleAndBody();
		
		this.checkUrl();
		
		// The URL kind takes no custom fields, and inBrowser is always passed as false here, so
		// any custom fields that were set are ignored for this kind.
		UrlPushObject push = UrlPushObject.createLocalUrlPushObject(title, body, url, false);
		this.manager.scheduleLocalPush(this.date, push, push.createBundleFromPushObject());

	}
	
	public void scheduleLocalBackgroundPush() throws Exception{	
		this.checkDate();
		this.checkCustomFields();
		BackgroundPushObject push = BackgroundPushObject.createLocalBackgroundPushObject(this.customFields);
		this.manager.scheduleLocalPush(this.date, push, push.createBundleFromPushObject());
	}

	private void checkCustomFields() throws Exception {
		if(this.customFields == null)
			throw new Exception("Missing custom fields");
	}
	
	private void checkDate() throws Exception {		
		if(this.date == null)
			throw new Exception("Missing firing date");
		
		// A date equal to the current instant is not before it, so it passes; any earlier date is
		// rejected with its time in the message.
		if (this.date.before(Calendar.getInstance()))
			throw new Exception("The firing date is in the past: " + this.date.getTime());
	}

	private void checkTitleAndBody() throws Exception {		
		if(this.title == null)
			throw new Exception("Missing push title");

		if(this.body == null)
			throw new Exception("Missing push body");
	}

	private void checkUrl() throws Exception {		
		if(this.url == null)
			throw new Exception("Missing push url");
	}

}
