package com.vallera.podifi.android.lib.resource.incentifi;

import com.vallera.podifi.android.lib.resource.core.OpeningHourResource;

/**
 * Opening period of a store on one day: the same fields as a site's opening hour.
 */
public class OpeningTimesResource extends OpeningHourResource {
}
