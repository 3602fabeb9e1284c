package com.vallera.podifi.android.client.whitelabel.lib.push;

/**
 * Silent push actions handled in the background; compared by name against the push "action" field,
 * ignoring case.
 */
public enum PushAction
{
   /**
    * When an offer has been used.
    */
   OFFER_USED,

   /**
    * When a stamp has been collected.
    */
   STAMP_COLLECTED
   ;
}
