package com.vallera.podifi.android.client.whitelabel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import com.vallera.podifi.android.client.whitelabel.lib.bt.BeaconScanningService;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.WhiteLabelMainActivity;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.SiteDetailFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.SiteLocatorFragment;
import com.vallera.podifi.android.lib.PodifiSdkImpl;
import com.vallera.podifi.android.lib.command.PodifiCommandExecutorImpl;
import com.vallera.podifi.android.sdk.PodifiSdk;
import com.vallera.podifi.android.sdk.SdkHarness;
import com.vallera.podifi.android.sdk.message.LoginConsumerMessage;
import com.vallera.podifi.android.sdk.message.MessageListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

import stubs.platform.PlatformServer;

/**
 * Starts the app as its users do: the platform stand-in on the port that sdk_server_url names,
 * then WhiteLabelApplication and the launcher activity under Robolectric, with the beacon service
 * bound. Waits for the app's background work by running the main looper.
 */
public final class AppHarness {

    private static PlatformServer platform;

    private AppHarness() {
    }

    /**
     * A fresh platform stand-in (state from its seed) on the port of R.string.sdk_server_url. Also
     * empties the offer cache that CachingDatabaseHandler keeps per process, as a new process would.
     */
    public static PlatformServer startPlatform() throws Exception {
        SdkHarness.restartProcess();
        if (platform != null) {
            platform.stop();
        }
        platform = new PlatformServer();
        int port = Uri.parse(application().getString(R.string.sdk_server_url)).getPort();
        // waits while another test run on this machine holds the port
        for (long end = System.currentTimeMillis() + 300000; ; Thread.sleep(200)) {
            // Retries every 200 ms for up to 300000 ms, which is 5 minutes. Only BindException is
            // retried; any other failure ends the call at once.
            try {
                platform.start(port);
                return platform;
            } catch (BindException e) {
                // Past the deadline, the last BindException is rethrown and fails the test.
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /**
     * A second call does nothing, since platform is null after the first.
     */
    public static void stopPlatform() {
        if (platform != null) {
            platform.stop();
            platform = null;
        }
    }

    /**
     * A call on the platform stand-in as the consumer's other phone makes it (path relative to its
     * URL, JSON body); asserts 200 and answers the body.
     */
    public static String platformCall(final String userName, final String password, final String method,
                                      final String path, final String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(platform.url() + path).openConnection();
        connection.setRequestMethod(method);
        // Basic credentials are userName, then "-whitelabel-channel", a colon and the password,
        // Base64 of the UTF-8 bytes. For example, "u" and "p" send "u-whitelabel-channel:p"
        // encoded.
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (userName + "-whitelabel-channel:" + password).getBytes(StandardCharsets.UTF_8)));
        connection.setRequestProperty("Content-Type", "application/json");
        // The body is always written, so pass "" when there is none; a null body throws below.
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes(StandardCharsets.UTF_8));
        out.close();
        // Any status other than 200 fails the test before getInputStream is read.
        assertEquals(200, connection.getResponseCode());
        // The \A delimiter makes next() return the whole stream as one token. An empty body has no
        // token, so "" is returned.
        Scanner answer = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        return answer.hasNext() ? answer.next() : "";
    }

    public static WhiteLabelApplication application() {
        // The cast holds only when Robolectric runs with WhiteLabelApplication as the application
        // class.
        return (WhiteLabelApplication) RuntimeEnvironment.getApplication();
    }

    /** Launches the manifest's launcher activity, as the platform would, and lets it settle. */
    public static ActivityController<WhiteLabelMainActivity> launch() {
        // Robolectric does not start a service on bindService. This registers the binder of a
        // set-up instance so the activity's bind receives it.
        BeaconScanningService service = Robolectric.setupService(BeaconScanningService.class);
        shadowOf(application()).setComponentNameAndServiceForBindService(
                new ComponentName(application(), BeaconScanningService.class), service.onBind(null));
        // setup() takes the activity through create, start, postCreate, resume and visible.
        ActivityController<WhiteLabelMainActivity> controller =
                Robolectric.buildActivity(WhiteLabelMainActivity.class).setup();
        settle();
        return controller;
    }

    /**
     * Logs the consumer in through the SDK, as a user who logged in earlier, confirming this device
     * when the platform asks.
     */
    public static LoginConsumerMessage login(final String userName, final String password) {
        try {
            return SdkHarness.login(application().getSdk(), userName, password);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** One call on the app's SDK. */
    public interface SdkCall<M> {
        void call(PodifiSdk sdk, MessageListener<M> listener);
    }

    /** Makes the call on the app's SDK and waits for its first message. */
    public static <M> M await(final SdkCall<M> sdkCall) {
        final AtomicReference<M> result = new AtomicReference<M>();
        // held here: the SDK's dispatcher keeps listeners weakly
        final MessageListener<M> listener = new MessageListener<M>() {
            @Override
            public void onMessage(final M message) {
                // compareAndSet keeps the first message; any later one is ignored.
                result.compareAndSet(null, message);
            }
        };
        sdkCall.call(application().getSdk(), listener);
        // The listener may run on the main looper, so the wait keeps idling the looper rather than
        // only sleeping.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.get() != null;
            }
        });
        return result.get();
    }

    /** Lets the app use the phone's location: its permissions granted and GPS on, with no fix yet. */
    public static void allowLocation() {
        shadowOf(application()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * The phone's GPS fixes the user at that place (location allowed): the last known location, and
     * an update to the app if it asked for them.
     */
    public static void userAt(final double latitude, final double longitude) {
        // Permissions come first, so an app that checks them before listening also gets this
        // update.
        allowLocation();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // Stamped now; a fix with time 0 would look decades old to any age check.
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(here);
    }

    private static LocationManager locationManager() {
        return (LocationManager) application().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Runs the main looper until the condition holds (fails after 15 s). */
    public static void waitUntil(final Callable<Boolean> condition) {
        // The condition is checked after each idle, so one already true returns without sleeping.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                // Checked after the condition, so a condition met just at the deadline still
                // passes.
                assertTrue("timed out waiting", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper until it has been idle, with no request at the platform stand-in, for
     * half a second (at most 20 s).
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 20000;
        // Ten quiet checks in a row, about 50 ms apart, make the half second, and any busy check
        // resets the count. After 20 s this returns without failing, so callers that need a state
        // should use waitUntil.
        for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // A null platform, stopped or never started, counts as having no request in flight.
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && (platform == null || platform.inFlight() == 0)
                    && sdkCommandsRunning() == 0;
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting, so the caller still sees the
                // interrupt.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * The number of commands running or waiting on the app's SDK: its pool and its serial queues,
     * the sync's among them (its executor holds no other view).
     */
    private static int sdkCommandsRunning() {
        try {
            // Reads private SDK fields by name. Renaming executor, pool or serialQueues makes
            // every settle fail with an AssertionError.
            Field executor = PodifiSdkImpl.class.getDeclaredField("executor");
            executor.setAccessible(true);
            Object sdkExecutor = executor.get(application().getSdk());
            Field pool = PodifiCommandExecutorImpl.class.getDeclaredField("pool");
            pool.setAccessible(true);
            // The pool counts only its active threads, while each serial queue adds its active and
            // its waiting tasks.
            int running = ((ThreadPoolExecutor) pool.get(sdkExecutor)).getActiveCount();
            Field serialQueues = PodifiCommandExecutorImpl.class.getDeclaredField("serialQueues");
            serialQueues.setAccessible(true);
            Map<?, ?> queues = (Map<?, ?>) serialQueues.get(sdkExecutor);
            // Iterating values() of a Collections.synchronizedMap requires holding the map's
            // monitor.
            synchronized (queues) {
                for (Object queue : queues.values()) {
                    running += ((ThreadPoolExecutor) queue).getActiveCount() + ((ThreadPoolExecutor) queue).getQueue().size();
                }
            }
            return running;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper through the given seconds of delayed work, settling before and after. */
    public static void idleFor(final int seconds) {
        // Settling first lets pending work schedule its delayed tasks before the clock moves.
        settle();
        // Advances the looper clock by that many seconds and runs the tasks that fall due, without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    /**
     * Opens the drawer and taps the item with that label (R.string.nav_drawer_sel_*), as a user
     * does; lets the choice settle and returns the screen shown.
     */
    public static Fragment chooseInDrawer(final WhiteLabelMainActivity activity, final int label) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // Settles so the drawer's list is filled before its rows are read.
        settle();
        ListView items = (ListView) activity.findViewById(R.id.left_drawer);
        String text = activity.getString(label);
        for (int i = 0; i < items.getCount(); i++) {
            // getView with a null convertView builds a fresh row for any position, on screen or
            // not.
            View row = items.getAdapter().getView(i, null, items);
            TextView rowLabel = (TextView) row.findViewById(R.id.navmenuitem_label);
            // contentEquals compares the characters of any CharSequence, so styled text still
            // matches.
            if (rowLabel != null && text.contentEquals(rowLabel.getText())) {
                // Passes the row, position and adapter id as a tap on that row would.
                items.performItemClick(row, i, items.getItemIdAtPosition(i));
                // the drawer handles the choice once it has closed
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
                settle();
                return currentScreen(activity);
            }
        }
        // With no row carrying that label, the test fails naming the text it sought.
        throw new AssertionError("no drawer item " + text);
    }

    /** Drawer → Locations; returns the locator's map, with its markers (they come a second later). */
    public static MapView openLocator(final WhiteLabelMainActivity activity) {
        assertTrue(chooseInDrawer(activity, R.string.nav_drawer_sel_locations) instanceof SiteLocatorFragment);
        // Two seconds of looper time covers the marker delay with a margin.
        idleFor(2);
        return (MapView) activity.findViewById(R.id.fragment_sitelocator_mapview);
    }

    /** Taps the site's marker on the map, then its info window; returns the site detail's texts. */
    public static List<String> openSiteFromMap(final WhiteLabelMainActivity activity, final MapView map, final String name) {
        // A marker is found by a content description equal to the site name, and every match is
        // clicked.
        for (int i = 0; i < map.getChildCount(); i++) {
            if (name.contentEquals(String.valueOf(map.getChildAt(i).getContentDescription()))) {
                map.getChildAt(i).performClick();
            }
        }
        settle();
        for (int i = 0; i < map.getChildCount(); i++) {
            View child = map.getChildAt(i);
            // After the marker tap, the info window is taken to be the Marker-tagged child without
            // a content description.
            if (child.getTag() instanceof Marker && child.getContentDescription() == null) {
                child.performClick();
            }
        }
        settle();
        assertTrue(currentScreen(activity) instanceof SiteDetailFragment);
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The fragment shown in the activity's container. */
    public static Fragment currentScreen(final WhiteLabelMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The texts of every shown TextView (buttons included) in the window, in layout order. */
    public static List<String> visibleTexts(final View root) {
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        return texts;
    }

    private static void collect(final View view, final List<String> texts) {
        // isShown also checks the ancestors, so a hidden group skips everything beneath it.
        if (!view.isShown()) {
            return;
        }
        // Buttons are TextViews and so are included, while empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Depth-first in child order, which gives layout order.
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the window into a PNG file. */
    public static void savePng(final View root, final File file) throws IOException {
        // createBitmap throws for a width or height of 0, as a view has before layout, so each is
        // at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // file must have a parent directory, because getParentFile is null for a bare name.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            // The quality of 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // Closed even when compress throws.
            out.close();
        }
    }
}
