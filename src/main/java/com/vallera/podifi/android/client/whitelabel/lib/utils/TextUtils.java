package com.vallera.podifi.android.client.whitelabel.lib.utils;

import android.content.Context;

import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.sdk.model.Site;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utils for modifying an manipulation text.
 * 
 * 
 */
public class TextUtils {
    /**
     * Create a string representing the times between 2 dates.
     * 
     * @param displayStartDate the display start date
     * @param displayEndDate the display end date
     * @return String
     */
    public static String createOfferDetailTimeFromString(Date displayStartDate, Date displayEndDate) {

        int startMins = 0;
        int endMins = 0;
        int startHours = 0;
        int endHours = 0;

        // Times are read in UTC, not the device zone, so a 14:05 UTC start shows as 14:05
        // everywhere.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        cal.setTime(displayStartDate);
        startMins = cal.get(Calendar.MINUTE);
        startHours = cal.get(Calendar.HOUR_OF_DAY);

        cal.setTime(displayEndDate);
        endMins = cal.get(Calendar.MINUTE);
        endHours = cal.get(Calendar.HOUR_OF_DAY);
         

        // Output has a leading space, e.g. " 09:30 - 17:00".
        return String.format(Locale.getDefault(), " %02d:%02d - %02d:%02d", startHours, startMins, endHours,
                endMins);
    }

    /**
     * Return the associate suffix (th, nd, etc) based on the number day of the month.
     *
     * @param day the day, from 1 to 31
     * @return the number suffix.
     */
    public static String getNumberSuffix(int day) {
        String result = "";
        
        // Values outside 1 to 31, including zero and negatives, get an empty suffix.
        if (!((day >= 1) && (day <= 31))) {
            result = "";
        }
        else if ((day >= 11) && (day <= 13)) {
            result = "th";
        }
        else {
            // Last digit decides the rest: 21 gives "st", 22 "nd", 23 "rd", 24 "th".
            int modInt = day % 10;
            switch (modInt) {
                case 1:
                    result = "st";
                    break;
                case 2:
                    result = "nd";
                    break;
                case 3:
                    result = "rd";
                    break;
                default:
                    result = "th";
                    break;
            }
        }

        return result;

    }
    
    /**
     * Get month string in 3 characters.
     * 
     * @param date the date to be used
     * @return the month string in 3 chars
     */
    public static String getMonthStrIn3Characters(Date date, Locale loc) {
    	DateFormat df = new SimpleDateFormat("MMM", loc);
    	return df.format(date);
    }
    
    /**
     * Get day representation.
     * 
     * @param date the date to be used
     * @return the day represented in String (monday, tuesday, etc)
     */
    public static String getDayStr(Date date, Locale loc) {
    	DateFormat df = new SimpleDateFormat("EEEE", loc);
    	return df.format(date);
    }
    
    /**
     * Create a string representing the dates between 2 dates.
     * 
     * @param displayStartDate the start date
     * @param displayEndDate the end date
     * @return String
     */
    public static String createOfferDetailDateFromString(Date displayStartDate, Date displayEndDate) {
        

        int startDay = 0;
        int endDay = 0;
        int startYear = 0;
        int endYear = 0;
        int endMonth = 0;
        int startMonth = 0;

        // Dates are read in UTC, like the time range above.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        cal.setTime(displayStartDate);
        startDay = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar months are zero based, so one is added; January becomes 01.
        startMonth = cal.get(Calendar.MONTH) + 1;
        startYear = cal.get(Calendar.YEAR);

        cal.setTime(displayEndDate);
        endDay = cal.get(Calendar.DAY_OF_MONTH);
        endMonth = cal.get(Calendar.MONTH) + 1 ;
        endYear = cal.get(Calendar.YEAR);
      	   
        // shortening year
        String startYearStr = String.valueOf(startYear).substring(2);
        // Dropping the first two digits of a four digit year, 2015 gives "15"; the result is two
        // digits.
        String endYearStr = String.valueOf(endYear).substring(2);
        
        return String.format(Locale.getDefault(),  " %02d.%02d.%s - %02d.%02d.%s", startDay , startMonth, startYearStr, endDay, endMonth, endYearStr);
    }
    
    /**
     * Create a message string to be used regarding an offer social interaction.
     *
     * @param ctx the ctx
     * @param site the site
     * @return String
     */
    public static String createMessageStringFromOffer(Context ctx,  Site site) {
    	String textStart = ctx.getResources().getString(R.string.offer_social_text);
    	String textAt = ctx.getResources().getString(R.string.offer_social_text_at);
    	
    	// The offer_social_text resource must hold one %s; with no site it is filled with an empty
    	// string.
    	return String.format(textStart, 
    							( (site != null) ? textAt + " " + site.getName() : "" ) );
    }
    
    /**
     * Parses the post code.
     *
     * @param postCode the post code
     * @param c the c
     * @return the string
     */
    public static String parsePostCode(String postCode, Context c) {
    	int postCodeCount =  c.getResources().getInteger(R.integer.postcode_letters_count);
    	
        if (postCode != null && postCode.length() != 0) {
            // Any code longer than two characters is cut to postcode_letters_count characters; if
            // that count exceeds the length, substring throws.
            if (postCode.length() > 2) {
                postCode =  postCode.substring(0, postCodeCount);
            }
        } else {
            postCode =  "";
        }
        return postCode;
    }
    
    /**
     * Gets the distance as string.
     *
     * @param distanceMeters the distance meters
     * @return the distance as string
     */
    public static String getDistanceAsString(double distanceMeters) {
    	String res = null;
    	// Any value of -1 or lower yields null, so callers must handle a missing distance.
    	if(distanceMeters > -1) {
    		double miles = LocationUtils.metersToMiles(distanceMeters);
    		res = String.format(Locale.getDefault(), "%.2f", miles);
    	}
    	
    	return res;
    }
    
	/**
	 * Htmlify.
	 *
	 * @param inputTxt the input txt
	 * @param title the title
	 * @return the string
	 */
	public static String htmlify(String inputTxt, String title){
		
		// Null is passed straight back.
		if(inputTxt == null){
			return inputTxt;
		}
		
		// Wrapping only happens when the text does not already contain "<html>".
		if (!inputTxt.contains("<html>")) {
			// put txt in HTML paragraph
			inputTxt = "<html>"
					+ "<head>"
					+ "<title>"
					+ title
					+ "</title>"
					+ "</head>"
					+ "<body>"
					+ "<p>"
					+ inputTxt
					+ "</p>"
					+ "</body>"
					+ "</html>";
		}
		
		// Newlines become <br> before escaping, so the added tags contain no escaped characters.
		inputTxt = inputTxt.replaceAll("\n", "<br>");
		// percent first, so escapes added below are not encoded again
		inputTxt = inputTxt.replaceAll("%", "%25");
		// Runs after the percent step, so "#" turns into "%23" rather than "%2523".
		inputTxt = inputTxt.replaceAll("#", "%23");
		inputTxt = inputTxt.replaceAll("\\\\", "%27");
		// The question mark is escaped because replaceAll takes a regex where "?" is special.
		inputTxt = inputTxt.replaceAll("\\?", "%3f");

		return inputTxt;
	}
    
    /**
     * Checks if the email is valid or not.
     * 
     * @param email the email
     * @return boolean
     */
    public  static boolean isEmailValid(String email){

    	boolean isValid = false;
        Pattern pattern;
        Matcher matcher;
        final String EMAIL_PATTERN = 
                "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
 
        // Matching ignores case, so the two to four letter ending accepts upper or lower case; a
        // null email throws.
        pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(email);
        
        if (matcher.matches()) {
        	isValid = true;
        }
    	
    	return isValid;
    }
    
    /**
     * Checks if the String is empty or null using trim method
     * @param str
     * @return true if String is empty or null
     */
    public  static boolean isEmptyOrNull(String str){
    	// Whitespace only counts as empty.
    	return ( str == null || str.trim().length() <= 0);
    }
}
