package com.vallera.podifi.android.client.whitelabel.lib.model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.vallera.podifi.android.sdk.model.Site;

/**
 * Adapts an SDK Site to the maps clustering ClusterItem interface, so a cluster manager can place
 * the site by its location. The get factory returns null for a null site or for a site without a
 * location.
 */
public class ClusterableSite implements ClusterItem {
   
   public static ClusterableSite get(Site site) {
      ClusterableSite cSite = null;
      if(site != null && site.getLocation() != null){
         cSite = new ClusterableSite(site);
      }
      return cSite;
   }
   
   private final Site site;
   private final LatLng latLng;
   
   /**
    * The LatLng is computed once here, so later changes to the site's location do not move the
    * item.
    */
   private ClusterableSite(Site site) {
      this.site = site;
      Location loc = site.getLocation();
      if(loc != null) {
         latLng = new LatLng(loc.getLatitude(), loc.getLongitude());         
      }
      else {
         latLng = null;
      }
   }

   @Override
   public LatLng getPosition() {
      return latLng;
   }
   
   public Site getSite() {
      return site;
   }
}
