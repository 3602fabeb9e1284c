package com.vallera.podifi.android.client.whitelabel.lib.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts lists element by element, keeping positions aligned with the input.
 */
public class PodifiResourceDisplayables {

    /**
     * Return a list of {@link PodifiResourceDisplayable} for a given object list
     * 
     * @param objectList List of objects to create resource for
     * @return List of podifi resources
     */
    public static List<PodifiResourceDisplayable> newInstance(List<?> objectList) {

        List<PodifiResourceDisplayable> dispList = new ArrayList<PodifiResourceDisplayable>();

        // A null list throws; null or unsupported elements become null entries, so the result can
        // contain nulls.
        for (Object obj : objectList) {
            dispList.add(PodifiResourceDisplayable.newInstance(obj));
        }

        return dispList;
    }

}
