package com.vallera.podifi.android.lib.resource.util;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.lib.platform.comms.response.ResponseInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Handles errors
 * 
 */
public class Errors {

	private static String TAG = Errors.class.getSimpleName();
	
	/**
	 * Parses the errors from the response info
	 * @param ri
	 * @return a list of errors that were parsed. If no errors were in the body, then there will be no errors.
	 */
	public static List<Error> parse(ResponseInfo ri) {
		List<Error> errors = new ArrayList<Error>();
		Log.d(TAG, "Parsing errors!");
		
		// With a null response or body no parsing happens and an empty list is returned; callers
		// never receive null.
		if (ri != null && ri.getBody() != null) {
			ObjectMapper mapper = ResourceUtils.getUTCTimezoneMapper();
			SimpleErrors se = null;
			try {
				// A body without an errors element, or not JSON at all, fails here and leaves se
				// null, which toErrors turns into an empty list.
				se = mapper.readValue(ri.getBody(), SimpleErrors.class);
				Log.d(TAG, "Parsed errors resource:" + se);
			} catch (Exception e) {
				Log.d(TAG, "Failed to parse errors from body, might be there is no errors element");
			}
			
			errors.addAll(toErrors(se));
		}
		return errors;		
	}
	
	/**
	 * Transforms the simple errors into a list of errors
	 * @param simpleErrors
	 */
	private static List<Error> toErrors(SimpleErrors simpleErrors) {
		List<Error> errors = new ArrayList<Error>();
		if (simpleErrors != null && simpleErrors.getErrors() != null) {
			Log.d(TAG, "Parsing to errors:" + simpleErrors);
			Map<String,String> simpleErrorCodes = simpleErrors.getErrors();
			Set<Entry<String, String>> kvpSet = simpleErrorCodes.entrySet();
			// Each map key is the error code as text and its value the description; the order of
			// the result follows the map's iteration order.
			for(Entry<String, String> kvp : kvpSet) {
				String code = kvp.getKey();
				String description = kvp.getValue();				
				Error e = DefaultError.newInstance(code, description);
				// Keys that are not integers, such as "E12", are dropped rather than failing the
				// whole parse.
				if (e != null) {
					errors.add(e);
				}
			}
		} else {
			Log.d(TAG, "simple errors:" + simpleErrors);
		}
		return errors;
	}
	
	/**
	 * An error
	 */
	public static interface Error {
		/**
		 * @return code for the error
		 */
		int getCode();
		/**
		 * @return description of the error
		 */
		String getDescription();
	}
	
	/**
	 * Default implementation
	 */
	private static class DefaultError implements Error {
		private final int code;
		private final String description;
		
		public static DefaultError newInstance(String code, String description) {
			DefaultError e = null;
			try {
				// "404" becomes 404; anything Integer.parseInt rejects, including null, makes this
				// method return null.
				int intCode = Integer.parseInt(code);
				e = new DefaultError(intCode,description);
			} catch(Exception exp) {				
			}
			return e;
		}
		
		public DefaultError(int code, String description) {
			this.code = code;
			this.description = description;
		}

		@Override
		public int getCode() {
			return this.code;
		}

		@Override
		public String getDescription() {
			return this.description;
		}
		
		@Override
		public String toString() {
			return "Error: [" + this.code +":" + this.description + "]"; 
		}
	}
	
	/**
	 * Used to derive the errors
	 */
	private static class SimpleErrors {
		public Map<String,String> errors;
		
		public void setErrors(Map<String,String> errors) {
			this.errors = errors;
		}
		public Map<String,String> getErrors() {
			return this.errors;
		}
		
		@Override
		public String toString() {
			return "SimpleErrors: [" + this.errors + "]";
		}
	}	
}
