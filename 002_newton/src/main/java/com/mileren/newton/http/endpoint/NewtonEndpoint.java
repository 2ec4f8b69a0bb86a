package com.mileren.newton.http.endpoint;

import com.mileren.newton.NewtonError;
import com.mileren.newton.http.NewtonServerResponse;

import okhttp3.Response;

/**
 * Base class for a Newton endpoint, identified by its url
 * 
 */
public abstract class NewtonEndpoint {
	
	/**
	 * Set once by the constructor; no setter exists, so the url is fixed per instance.
	 */
	private String url;
	
	/**
	 * Package-private, so only classes in this package can subclass an endpoint.
	 */
	NewtonEndpoint(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
	
	/**
	 * This method is used to check if the specified object is compatible for the request in the server
	 * Based on the endpoint, the object change
	 * @param body
	 * @throws Exception
	 */
	public abstract String checkBody(Object body) throws Exception;
	
	/**
	 * This method deserialize the response of the endpoint
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public abstract NewtonServerResponse returnServerResponse(Response response) throws Exception;
	
	/**
	 * This method is called after the server responds in error
	 * @param response
	 * @return
	 */
	public abstract NewtonError returnServerError(Response response);
}
