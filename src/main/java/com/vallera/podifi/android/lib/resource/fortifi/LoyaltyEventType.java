/*
 * Kinds of loyalty event; STAMP is the only constant declared.
 */
package com.vallera.podifi.android.lib.resource.fortifi;

public enum LoyaltyEventType {
	STAMP
}
