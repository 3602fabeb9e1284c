/*
 * Decides, for each incoming push, whether to build a system notification or hand the push to the
 * app directly. The choice depends on the push action and on the running flag set through
 * setRunning and setNotRunning. createNotification reads the push extras into a
 * PushBundler.Builder, then takes one of three paths. Offer-used and stamp-collected pushes go to
 * the SDK and then to the main activity or a ScreenResourceForwardingHandler, with no
 * notification. Other pushes go straight to the main activity while running. Otherwise a
 * notification is built whose tap intent carries the bundle. The application and activity are held
 * through weak references, and setActivity must have run before a running-state push looks up the
 * activity.
 */
package com.vallera.podifi.android.client.whitelabel.lib.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.vallera.podifi.android.client.whitelabel.lib.WhiteLabelApplication;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.WhiteLabelMainActivity;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.AlertDialogFragment;
import com.vallera.podifi.android.client.whitelabel.lib.utils.IntentUtils;
import com.vallera.podifi.android.client.whitelabel.lib.utils.PodifiResourceDisplayable;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ScreenResourceForwardingHandler;
import com.vallera.podifi.android.sdk.PodifiSdk;
import com.vallera.podifi.android.sdk.message.HandlePushMessage;
import com.vallera.podifi.android.sdk.message.MessageListener;
import com.vallera.podifi.android.sdk.model.Tag;
import com.urbanairship.push.PushMessage;
import com.urbanairship.push.notifications.NotificationFactory;
import com.urbanairship.util.NotificationIDGenerator;

import java.lang.ref.WeakReference;

public class PodifiNotificationBuilder extends NotificationFactory
{

   private static final String TAG = PodifiNotificationBuilder.class.getSimpleName();

   /**
    * Small icon resource used for every notification this factory builds.
    */
   private final int iconResourceId;

   /**
    * Held weakly, so createNotification has to check for a cleared reference and returns null when
    * the application is gone.
    */
   private final WeakReference<WhiteLabelApplication> contextRef;
   /**
    * Stays null until setActivity is called, and the activity it points to may be cleared later;
    * both uses below check the result of get().
    */
   private WeakReference<WhiteLabelMainActivity> activityRef;

   /**
    * Read through the synchronized isRunning so createNotification sees the latest value written
    * by setRunning or setNotRunning, whichever thread made that call.
    */
   private volatile boolean isRunning;

   public PodifiNotificationBuilder(final WhiteLabelApplication ctx, final int iconResId)
   {
      super(ctx);
      this.iconResourceId = iconResId;
      this.contextRef = new WeakReference<WhiteLabelApplication>(ctx);
   }

   public void setActivity(final WhiteLabelMainActivity mainActivity)
   {
      this.activityRef = new WeakReference<WhiteLabelMainActivity>(mainActivity);
   }

   public synchronized void setRunning()
   {
      Log.d(PodifiNotificationBuilder.TAG, "setRunning()");
      this.isRunning = true;
   }

   public synchronized void setNotRunning()
   {
      Log.d(PodifiNotificationBuilder.TAG, "setNotRunning()");
      this.isRunning = false;
   }

   public synchronized boolean isRunning()
   {
      return this.isRunning;
   }

   /**
    * Create a notification for a push. Silent pushes (offer used, stamp
    * collected) and pushes received while the app is running are handled
    * directly and produce no notification.
    */
   @Override
   public Notification createNotification(final PushMessage push, final int notificationId)
   {
      Log.d(TAG, "Building notification: running:" + this.isRunning() + " bundle:"
            + push.getPushBundle());
      Log.d(TAG, "push actions payload:" + push.getActionsPayload());
      Log.d(TAG, "push alert:" + push.getAlert());
      Log.d(TAG, "push public notif:" + push.getPublicNotificationPayload());
      Log.d(TAG, "push style:" + push.getStylePayload());
      Log.d(TAG, "push summary:" + push.getSummary());
      Log.d(TAG, "push bundle:" + push.getPushBundle());
      // These log lines check getPushBundle() for null themselves, since the null fallback further
      // down is only reached after them.
      Log.d(TAG,
            "push bundle action:" + (push.getPushBundle() == null ? null : push.getPushBundle().getString("action")));
      Log.d(TAG,
            "push bundle screen:" + (push.getPushBundle() == null ? null : push.getPushBundle().getString("screen")));

      Notification resultNotification = null;

      // Read once so every branch below works from the same value even if the flag changes during
      // this call.
      final boolean isRunning = this.isRunning();
      Log.d(TAG, "App is in foreground (is running): " + isRunning);

      final String message = push.getAlert();

      Bundle bundle = push.getPushBundle();
      // A missing bundle becomes an empty one, so every key below reads as null, the action
      // matches neither silent type, and the push takes the regular path with an empty title.
      if (bundle == null)
      {
         Log.w(TAG, "Push Bundle is null!");
         bundle = new Bundle();
      }

      final String action = bundle.getString("action");
      final String screen = bundle.getString("screen");
      final String resource = bundle.getString("resource");
      final String title = bundle.getString("title");
      final String screenTitle = bundle.getString("screenTitle");

      // example of including additional data in the data bundle...
      final Bundle data = new Bundle();
      final String EXTRA_TOTALPOINTS = "pointsTotal";
      final String EXTRA_SITEKEY = "siteKey";

      // Only these two extras are copied, and only when present, so data stays an empty Bundle for
      // a push carrying neither.
      final String extraTotalPts = bundle.getString(EXTRA_TOTALPOINTS);
      if (extraTotalPts != null)
      {
         data.putString(EXTRA_TOTALPOINTS, extraTotalPts);
      }
      final String extraSiteKey = bundle.getString(EXTRA_SITEKEY);
      if (extraSiteKey != null)
      {
         data.putString(EXTRA_SITEKEY, extraSiteKey);
      }

      // Title and resource default to empty strings, so the notification text and the bundled
      // extras never hold null for them; screen title and message pass through unchanged and may
      // be null.
      final String notifTitle = (title == null ? "" : title);
      final String notifResource = (resource == null ? "" : resource);

      // For example "Wallet" becomes "wallet"; a missing screen stays null rather than becoming an
      // empty string.
      final String normalizedScreen = (screen == null ? null : screen.toLowerCase());

      final Context ctx = this.contextRef.get();

      // Without a live application no intent or notification can be built, so the push is dropped.
      if (ctx == null)
      {
         return resultNotification;
      }

      final PushBundler.Builder pbb = new PushBundler.Builder();
      pbb.setAction(action);
      pbb.setScreen(normalizedScreen);
      pbb.setTitle(notifTitle);
      pbb.setScreenTitle(screenTitle);
      pbb.setMessage(message);
      pbb.setResource(notifResource);
      pbb.setData(data);

      Log.d(TAG, "" + pbb.build());

      // Fetched again from the same weak reference, so it can be null even though ctx was not;
      // each use below checks it.
      final WhiteLabelApplication app = this.contextRef.get();
      // ///////// CHECK OFFER USED AND STAMP COLLECTED PUSH TYPES /////////
      if (PushAction.OFFER_USED.name().equalsIgnoreCase(action)
            || PushAction.STAMP_COLLECTED.name().equalsIgnoreCase(action))
      {
         // The action comparison ignores case, so "offer_used" and "OFFER_USED" both land here,
         // while a null action never does.
         Log.d(TAG, "Handling silent push now!");

         if (app != null)
         {
            final PodifiSdk sdk = app.getSdk();
            Log.d(TAG, "Passing to sdk for handling...");

            // The SDK's result only triggers a wallet refresh through onHandlePushMessage; the
            // forwarding below does not depend on it.
            sdk.handlePush(new MessageListener<HandlePushMessage>()
            {
               @Override
               public void onMessage(final HandlePushMessage handlePushMessage)
               {
                  Log.d(TAG, "Sdk Push message handling result:" + handlePushMessage.getType());
                  PodifiNotificationBuilder.this.onHandlePushMessage(handlePushMessage);
               }
            }, com.vallera.podifi.android.sdk.model.PushMessage.get(push));
         }

         Log.d(TAG, "Processing offer used or stamp collected!");

         // Silent pushes never ask for a dialog, whether they reach the activity or the forwarding
         // handler.
         pbb.setRequiresDialog(false);
         // Any failure while forwarding is logged and swallowed, so the method still returns null
         // and no notification is shown.
         try
         {

            if (isRunning)
            {

               final WhiteLabelMainActivity activity = this.activityRef.get();
               if (activity != null)
               {
                  final PushBundler processBundler = PushBundler.fromBundle(pbb.build());
                  activity.checkHandlePush(processBundler);
               }
               else
               {
                  Log.w(TAG, "Cannot forward silent push event as activity is null");
               }
            }
            else
            {
               if (app != null)
               {
                  // When the app is not running, the resource is forwarded through a handler built
                  // from the SDK, the displayable cache and this class's navigator instead of
                  // through the activity.
                  final ScreenResourceForwardingHandler handler = new ScreenResourceForwardingHandler(
                        this.navigator, app.getSdk(), app.getDisplayableCache());
                  final PushBundler bundler = PushBundler.fromBundle(pbb.build());
                  handler.forwardResource(bundler);
               }
               else
               {
                  Log.w(TAG, "Cannot forward silent push event as app is null");
               }
            }
         } catch (final Exception e)
         {
            Log.e(TAG, "Could not forward silent push event", e);
         }
         // Still null here, so silent pushes never produce a notification on any path.
         return resultNotification;
      }

      // ///////// HANDLE REGULAR PODIFI PUSH TYPES /////////

      if (isRunning)
      {

         Log.d(TAG, "isRunning() launching activty and showing dialog");

         // In the foreground the push is handed over directly with a dialog requested, and no
         // notification is returned.
         pbb.setRequiresDialog(true);

         final WhiteLabelMainActivity activity = this.activityRef.get();
         if (activity != null)
         {
            final PushBundler processBundler = PushBundler.fromBundle(pbb.build());
            activity.checkHandlePush(processBundler);
         }
         else
         {
            // With no live activity, the main activity is started from the application context
            // with the bundle as its extras.
            final Intent pushIntent = WhiteLabelMainActivity.getIntent(ctx, pbb.build());
            ctx.startActivity(IntentUtils.newTask(IntentUtils.clearTop(pushIntent)));
         }
      }
      else
      {

         // DEFAULT_ALL turns on the default sound, vibration and lights; BigTextStyle lets a long
         // message expand beyond a single line.
         final NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
               .setSmallIcon(this.iconResourceId).setContentTitle(notifTitle)
               .setContentText(message).setDefaults(Notification.DEFAULT_ALL)
               .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

         // Below Jelly Bean the tap intent asks for no dialog; on Jelly Bean and later it asks for
         // one.
         if (!this.isJellyBeanOrAbove())
         {
            Log.d(TAG, "We are not on jelly bean, creating pending intent with backstack");

            pbb.setRequiresDialog(false);
         }
         else
         {

            pbb.setRequiresDialog(true);

         }

         final Intent nextIntent = WhiteLabelMainActivity.getIntent(ctx, pbb.build());
         // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the same
         // request code with those of this push.
         final TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
         stackBuilder.addNextIntent(nextIntent);
         // The notification id as request code gives each notification its own PendingIntent,
         // so tapping an older one still delivers the extras of its own push.
         final PendingIntent pi = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

         builder.setContentIntent(pi);

         // Clear the notification once clicked
         builder.setAutoCancel(true);

         resultNotification = builder.build();
      }

      return resultNotification;
   }

   /**
    * The message content is not inspected: whatever the SDK reports, the wallet is refreshed as
    * long as the application is still alive.
    */
   private void onHandlePushMessage(final HandlePushMessage handlePushMessage)
   {

      final WhiteLabelApplication app = PodifiNotificationBuilder.this.contextRef.get();

      if (app != null)
      {
         app.executeRefreshWallet();
      }
   }

   /**
    * Only passed to the handler that forwards silent pushes while the app is not running.
    */
   private final ScreenResourceForwardingHandler.ScreenResourceForwardingHandlerNavigator navigator = new ScreenResourceForwardingHandler.ScreenResourceForwardingHandlerNavigator()
   {
      @Override
      public void onScreenResourceForwardingFailed()
      {
      }

      @Override
      public void onScreenResourceForwardingToHome()
      {
      }

      @Override
      public void onScreenResourceForwardingToLoyalty(final PodifiResourceDisplayable disp)
      {
      }

      @Override
      public void onScreenResourceForwardingToOfferView(final PodifiResourceDisplayable disp)
      {
      }

      @Override
      public void onScreenResourceForwardingToSiteLocator()
      {
      }

      @Override
      public void onScreenResourceForwardingToSite(final PodifiResourceDisplayable disp)
      {
      }

      @Override
      public void onScreenResourceForwardingToTwitter(final String title, final String url)
      {
      }

      @Override
      public void onScreenResourceForwardingToWallet()
      {
      }

      @Override
      public void onScreenResourceForwardingToWebView(final String title, final String url)
      {
      }

      @Override
      public void onScreenResourceForwardingToFacebook(final String title, final String url)
      {
      }

      @Override
      public void onScreenResourceForwardingStarted()
      {
      }

      @Override
      public void onScreenResourceForwardingDialogCancelled()
      {
      }

      @Override
      public void onScreenResourceForwardingShowDialog(
            final AlertDialogFragment.AlertDialogResultListener alertListener,
            final PushBundler pushBundle)
      {

      }

      @Override
      public void onScreenResourceForwardingToBrowse()
      {
      }

      @Override
      public void onScreenResourceForwardingToBrowseTag(Tag tag)
      {
      }

   };

   /**
    * When greater than 0, every notification uses this id; otherwise a new id
    * is generated per notification.
    */
   public int constantNotificationId = -1;

   @Override
   public int getNextId(final PushMessage message)
   {
      // For example, constantNotificationId = 5 gives every push id 5, so each new notification
      // replaces the previous one; 0 or the default -1 falls back to the generator.
      int id;
      if (this.constantNotificationId > 0)
      {
         id = this.constantNotificationId;
      }
      else
      {
         id = NotificationIDGenerator.nextID();
      }
      return id;
   }

   /**
    * Compares the device's API level against Jelly Bean (API 16).
    */
   public boolean isJellyBeanOrAbove()
   {
      boolean result = false;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
      { // JELLY BEAN CODE
         result = true;
      }

      return result;
   }

}
