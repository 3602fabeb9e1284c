/*
 * Wraps a Bundle of push fields stored under fixed "pb." keys, so a push can travel as intent
 * extras and be read back through typed getters. PodifiNotificationBuilder fills a Builder and
 * calls build to get the Bundle. It then either puts that Bundle into an intent for the main
 * activity or wraps it again with fromBundle for direct handling. Neither fromBundle nor the
 * Builder copies anything: a PushBundler and any Builder made from it share one Bundle, so setter
 * calls change what the getters return.
 */
package com.vallera.podifi.android.client.whitelabel.lib.push;

import android.os.Bundle;

import com.vallera.podifi.android.sdk.model.Beacon;

public class PushBundler
{
   private static final String KEY_SCREEN = "pb.screen";
   private static final String KEY_SCREEN_TITLE = "pb.screentitle";
   private static final String KEY_ACTION = "pb.action";
   private static final String KEY_TITLE = "pb.title";
   private static final String KEY_RESOURCE = "pb.resource";
   private static final String KEY_MESSAGE = "pb.message";
   /**
    * Stored as a boolean; getRequiresDialog returns false when the key was never set.
    */
   private static final String KEY_REQUIRES_DIALOG = "pb.reqdialog";
   /**
    * Holds a nested Bundle of extra push data; getData returns null when setData was never called.
    */
   private static final String KEY_DATA = "pb.data";

   private final Bundle bundle;

   /**
    * Private, so instances come only from fromBundle.
    */
   private PushBundler(final Bundle bundle)
   {
      super();
      this.bundle = bundle;
   }

   /**
    * Wraps b as it is; a null b makes every getter throw NullPointerException.
    */
   public static PushBundler fromBundle(final Bundle b)
   {
      return new PushBundler(b);
   }

   /**
    * Like the other string getters, this returns null when its key is absent.
    */
   public String getAction()
   {
      return this.bundle.getString(PushBundler.KEY_ACTION);
   }

   public String getScreen()
   {
      return this.bundle.getString(PushBundler.KEY_SCREEN);
   }

   public String getScreenTitle()
   {
      return this.bundle.getString(PushBundler.KEY_SCREEN_TITLE);
   }

   public String getTitle()
   {
      return this.bundle.getString(PushBundler.KEY_TITLE);
   }

   public String getResource()
   {
      return this.bundle.getString(PushBundler.KEY_RESOURCE);
   }

   public String getMessage()
   {
      return this.bundle.getString(PushBundler.KEY_MESSAGE);
   }

   public boolean getRequiresDialog()
   {
      return this.bundle.getBoolean(PushBundler.KEY_REQUIRES_DIALOG);
   }

   public Bundle getData()
   {
      return this.bundle.getBundle(PushBundler.KEY_DATA);
   }

   /**
    * Absent strings and data print as "null", and an absent dialog flag prints as false.
    */
   @Override
   public String toString()
   {
      final String screen = this.getScreen();
      final String screenTitle = this.getScreenTitle();
      final String title = this.getTitle();
      final String resource = this.getResource();
      final String message = this.getMessage();
      final boolean requiresDialog = this.getRequiresDialog();
      final String action = this.getAction();
      final Bundle data = this.getData();

      final StringBuilder sb = new StringBuilder();
      sb.append("PushBundler ");
      sb.append("screen").append(": ").append(screen).append(" ");
      sb.append("screenTitle").append(": ").append(screenTitle).append(" ");
      sb.append("title").append(": ").append(title).append(" ");
      sb.append("resource").append(": ").append(resource).append(" ");
      sb.append("message").append(": ").append(message).append(" ");
      sb.append("reqdialog").append(": ").append(requiresDialog).append(" ");
      sb.append("action").append(": ").append(action).append(" ");
      sb.append("data").append(": ").append(data);
      return sb.toString();
   }

   /**
    * Each setter writes straight into one Bundle and returns this for chaining; passing null
    * stores a null value under the key rather than removing it.
    */
   public static class Builder
   {
      private final Bundle pushBundle;

      public Builder()
      {
         this.pushBundle = new Bundle();
      }

      /**
       * Shares pb's Bundle, so setters on this builder also change pb itself.
       */
      public Builder(final PushBundler pb)
      {
         this.pushBundle = pb.bundle;
      }

      /**
       * Copies only the six string fields from the beacon; the dialog flag and the data bundle
       * stay unset.
       */
      public Builder(final Beacon beacon)
      {
         this.pushBundle = new Bundle();
         this.setAction(beacon.getAction());
         this.setMessage(beacon.getMessage());
         this.setResource(beacon.getResource());
         this.setScreen(beacon.getScreen());
         this.setScreenTitle(beacon.getScreenTitle());
         this.setTitle(beacon.getTitle());
      }

      public Builder setScreen(final String val)
      {
         this.pushBundle.putString(PushBundler.KEY_SCREEN, val);
         return this;
      }

      public Builder setTitle(final String val)
      {
         this.pushBundle.putString(PushBundler.KEY_TITLE, val);
         return this;
      }

      public Builder setScreenTitle(final String val)
      {
         this.pushBundle.putString(PushBundler.KEY_SCREEN_TITLE, val);
         return this;
      }

      public Builder setResource(final String val)
      {
         this.pushBundle.putString(PushBundler.KEY_RESOURCE, val);
         return this;
      }

      public Builder setMessage(final String val)
      {
         this.pushBundle.putString(PushBundler.KEY_MESSAGE, val);
         return this;
      }

      public Builder setRequiresDialog(final boolean val)
      {
         this.pushBundle.putBoolean(PushBundler.KEY_REQUIRES_DIALOG, val);
         return this;
      }

      public Builder setAction(final String val)
      {
         this.pushBundle.putString(PushBundler.KEY_ACTION, val);
         return this;
      }

      public Builder setData(final Bundle data)
      {
         this.pushBundle.putBundle(PushBundler.KEY_DATA, data);
         return this;
      }

      /**
       * Returns the live Bundle, not a copy, so a later setRequiresDialog call shows up in every
       * Bundle already returned, as happens across the repeated build calls in
       * PodifiNotificationBuilder.
       */
      public Bundle build()
      {
         return this.pushBundle;
      }
   }
}
