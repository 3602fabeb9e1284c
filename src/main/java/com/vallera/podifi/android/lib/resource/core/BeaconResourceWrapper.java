/*
 * Mutable holder for one BeaconResource, which is null until setBeacon is called.
 */
package com.vallera.podifi.android.lib.resource.core;

public class BeaconResourceWrapper {
	private BeaconResource beacon;

	public void setBeacon(BeaconResource beacon) {
		this.beacon = beacon;
	}

	public BeaconResource getBeacon() {
		return beacon;
	}
}
