/*
 * Holds opening hours as separate lists for each weekday and for bank holidays. The setters store
 * the concrete OpeningHourResource lists as given. Each getter passes its list through
 * ResourceUtils.emptyOrList with OpeningHour.class, so callers see it typed as the OpeningHours
 * interface's List<OpeningHour>.
 */
package com.vallera.podifi.android.lib.resource.core;

import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.sdk.model.OpeningHour;
import com.vallera.podifi.android.sdk.model.OpeningHours;

import java.util.List;

public class OpeningHoursResource implements OpeningHours {

	/**
	 * These package-private fields may stay null when a day was never set; the setters do not copy
	 * the list or check it.
	 */
	List<OpeningHourResource> monday;
	List<OpeningHourResource> tuesday;
	List<OpeningHourResource> wednesday;
	List<OpeningHourResource> thursday;
	List<OpeningHourResource> friday;
	List<OpeningHourResource> saturday;
	List<OpeningHourResource> sunday;
	List<OpeningHourResource> bankHolidays;
	
	@Override
	public List<OpeningHour> getMonday() {
		// Every day getter follows this same pattern, varying only the field it reads.
		return ResourceUtils.emptyOrList(monday, OpeningHour.class); 
	}

	/**
	 * The list reference is stored as is, so later changes by the caller show through the getter.
	 */
	public void setMonday(final List<OpeningHourResource> monday) {
		this.monday = monday;
	}

	@Override
	public List<OpeningHour> getTuesday() {
		return ResourceUtils.emptyOrList(tuesday, OpeningHour.class); 
	}

	public void setTuesday(final List<OpeningHourResource> tuesday) {
		this.tuesday = tuesday;
	}

	@Override
	public List<OpeningHour> getWednesday() {
		return ResourceUtils.emptyOrList(wednesday, OpeningHour.class); 
	}

	public void setWednesday(final List<OpeningHourResource> wednesday) {
		this.wednesday = wednesday;
	}

	@Override
	public List<OpeningHour> getThursday() {
		return ResourceUtils.emptyOrList(thursday, OpeningHour.class); 
	}

	public void setThursday(final List<OpeningHourResource> thursday) {
		this.thursday = thursday;
	}

	@Override
	public List<OpeningHour> getFriday() {
		return ResourceUtils.emptyOrList(friday, OpeningHour.class);
	}

	public void setFriday(final List<OpeningHourResource> friday) {
		this.friday = friday;
	}

	@Override
	public List<OpeningHour> getSaturday() {
		return ResourceUtils.emptyOrList(saturday, OpeningHour.class); 
	}

	public void setSaturday(final List<OpeningHourResource> saturday) {
		this.saturday = saturday;
	}

	@Override
	public List<OpeningHour> getSunday() {
		return ResourceUtils.emptyOrList(sunday, OpeningHour.class);
	}

	public void setSunday(final List<OpeningHourResource> sunday) {
		this.sunday = sunday;
	}

	@Override
	public List<OpeningHour> getBankHolidays() {
		// Bank holidays are handled exactly like the weekdays.
		return ResourceUtils.emptyOrList(bankHolidays, OpeningHour.class);
	}

	public void setBankHolidays(final List<OpeningHourResource> bankHolidays) {
		this.bankHolidays = bankHolidays;
	}
}
