/*
 * Drives the FareMeterWidget plugin through execute and does Android's part of service binding.
 * Before opening, the test registers the binder of a FareMeterWidgetService built with
 * Robolectric, so the plugin's bindService reaches it. The test then runs the main looper so the
 * overlay is added to the window manager. Overlays are found among the window manager's views by
 * their root container id. The overlay-drawing permission is set through ShadowSettings, and
 * readings sent with update are read back from the overlay's TextViews.
 */
package com.seldalio.darwin.plugins.faremeterwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.seldalio.driver.CordovaHost;
import com.seldalio.driver.CordovaHost.Recorder;
import com.seldalio.driver.MainActivity;
import com.seldalio.driver.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.stream.Collectors;

/** The plugin as the app calls it, with the test doing Android's part of binding the service. */
@RunWith(RobolectricTestRunner.class)
public class FareMeterWidgetTest {
    /**
     * Open config; a renamed key makes open fail. countryCode sets the currency and distance unit:
     * GBR shows £ and miles, and IRL shows € and km.
     */
    private static final String GBR = "{\"countryCode\":\"GBR\",\"distanceLabel\":\"Distance\","
            + "\"waitingTimeLabel\":\"Waiting time\",\"waitingModeLabel\":\"WAITING\",\"frozenModeLabel\":\"FROZEN\","
            + "\"distanceUnitKm\":\"km\",\"distanceUnitMiles\":\"mi\",\"useDarkModeStyle\":false,\"canUseMeteredBreakdown\":true}";

    private ActivityController<MainActivity> app;
    private MainActivity activity;
    private FareMeterWidget widget;
    /**
     * Only built here; open() creates it, so each test that opens gets one service instance.
     */
    private ServiceController<FareMeterWidgetService> service;

    @Before
    public void startApp() throws Exception {
        app = CordovaHost.start();
        activity = app.get();
        widget = CordovaHost.plugin(activity, "FareMeterWidget");
        service = Robolectric.buildService(FareMeterWidgetService.class);
    }

    private boolean execute(String action, String arg) throws Exception {
        // The config or reading object is passed as a single string element; only execute's return
        // value is checked, and answers are dropped.
        return widget.execute(action, new JSONArray().put(arg), new Recorder());
    }

    private String answer(String action) throws Exception {
        Recorder recorder = new Recorder();
        // checkPermission, isOpen and androidOSVersion carry their answer in the result message.
        assertTrue(widget.execute(action, new JSONArray(), recorder));
        return recorder.next().getMessage();
    }

    /** The fare-meter overlays among the window manager's views. */
    private List<View> overlays() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        // Filters on the overlay's root container id, so other windows the app adds are not
        // counted.
        return windowManager.getViews().stream().filter(view -> view.getId() == R.id.root_container).collect(Collectors.toList());
    }

    /** Opens with the permission; Android's part: create the service and hand out its binder. */
    private View open(String config) throws Exception {
        // open checks the permission and returns false without it, so it is granted first.
        ShadowSettings.setCanDrawOverlays(true);
        Intent intent = new Intent(activity, FareMeterWidgetService.class);
        // Robolectric does not bind services on its own; registering this component and binder for
        // the intent makes bindService connect to the created service's onBind result.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(activity, FareMeterWidgetService.class), service.create().get().onBind(intent));
        assertTrue(execute("open", config));
        // Adding the overlay happens in work queued on the main looper; idling runs it so exactly
        // one overlay is present.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, overlays().size());
        return overlays().get(0);
    }

    private static String text(View overlay, int id) {
        return ((TextView) overlay.findViewById(id)).getText().toString();
    }

    /**
     * Builds the update payload; %s prints a double as Double.toString does, such as 16.09344 or
     * 0.005.
     */
    private static String value(String name, long waitingSecs, double km, double fare, boolean waiting, boolean frozen) {
        return String.format("{\"fareMeterName\":\"%s\",\"waitingTimeSecs\":%d,\"distanceKm\":%s,\"farePrice\":%s,"
                + "\"isInWaitingMode\":%b,\"isInFrozenMode\":%b}", name, waitingSecs, km, fare, waiting, frozen);
    }

    @Test
    public void checkPermissionAnswersWhatSettingsSay() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals("{\"hasPermission\":false}", answer("checkPermission"));
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("{\"hasPermission\":true}", answer("checkPermission"));
    }

    /** One requestPermission: the settings screen opens, the user grants or not, the answer comes on return. */
    private void requestPermission(boolean granted) throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        Recorder recorder = new Recorder();
        assertTrue(widget.execute("requestPermission", new JSONArray(), recorder));
        ShadowActivity.IntentForResult started = null;
        // requestPermission starts the settings screen without waiting, so the test polls up to
        // 500 times at 10 ms, about five seconds.
        for (int i = 0; i < 500 && started == null; i++) {
            Thread.sleep(10);
            started = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertNotNull(started);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.getAction());
        // The data URI names the app's own package, so the settings screen opens on this app's
        // entry.
        assertEquals("package:com.seldalio.driver", started.intent.getDataString());
        // No answer may arrive while the settings screen is open.
        assertNull(recorder.poll(100));

        // The answer follows the setting as read on return, not the result code: RESULT_CANCELED
        // with permission granted still answers true.
        ShadowSettings.setCanDrawOverlays(granted);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("{\"hasPermission\":" + granted + "}", recorder.next().getMessage());
    }

    @Test
    public void eachRequestPermissionOpensSettingsAndAnswersOnReturn() throws Exception {
        requestPermission(false);
        requestPermission(true);
    }

    @Test
    public void openShowsTheOverlayWithTheConfigLabels() throws Exception {
        View overlay = open(GBR);
        assertEquals("Distance", text(overlay, R.id.distance_header));
        assertEquals("Waiting time", text(overlay, R.id.waiting_time_header));
        // The overlay opens expanded, with the collapsed view hidden.
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.distance_status).getVisibility());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.expanded_container).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.collapse_view).getVisibility());
    }

    @Test
    public void openInDarkModeAppliesTheNightColoursAndStyles() throws Exception {
        View overlay = open(GBR.replace("\"useDarkModeStyle\":false", "\"useDarkModeStyle\":true"));
        int night = activity.getColor(R.color.expandedContainerNightBack);
        assertEquals(night, ((ColorDrawable) overlay.findViewById(R.id.expanded_container).getBackground()).getColor());
        int farePriceColor = ((TextView) overlay.findViewById(R.id.fare_price)).getCurrentTextColor();
        int distanceColor = ((TextView) overlay.findViewById(R.id.distance_value)).getCurrentTextColor();
        // Both texts are opaque white in dark mode.
        assertEquals(0xFFFFFFFF, farePriceColor);
        assertEquals(0xFFFFFFFF, distanceColor);
    }

    @Test
    public void openFailsWithoutPermissionOrWithAMissingKey() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(execute("open", GBR));
        // Without the permission, open returns false and shows this toast.
        assertEquals("You need System Alert Window Permission to do this", ShadowToast.getTextOfLatestToast());

        ShadowSettings.setCanDrawOverlays(true);
        // With the permission but a renamed frozenModeLabel, open fails, and update with farePrice
        // renamed fails as well.
        assertFalse(execute("open", GBR.replace("\"frozenModeLabel\"", "\"frozenLabel\"")));
        assertFalse(execute("update", value("T1", 1, 1, 1, false, false).replace("\"farePrice\"", "\"fare\"")));
    }

    @Test
    public void updateShowsTheFormattedReading() throws Exception {
        View overlay = open(GBR);
        // 16.09344 km is 10.00 mi at 1.609344 km per mile; 125 s is 2 min 5 s, shown as "02:05";
        // 1234.5 is shown with grouping as £1,234.50.
        assertTrue(execute("update", value("Tariff 1", 125, 16.09344, 1234.5, false, false)));
        assertEquals("Tariff 1", text(overlay, R.id.fare_header));
        assertEquals("\u00a31,234.50", text(overlay, R.id.fare_price));
        assertEquals("10.00 mi", text(overlay, R.id.distance_value));
        assertEquals("02:05", text(overlay, R.id.waiting_time_value));

        assertTrue(execute("update", value("Tariff 1", 3725, 0, 0, false, false)));
        // 3725 s is 1 h 2 min 5 s, so an hours field appears once the time reaches an hour.
        assertEquals("01:02:05", text(overlay, R.id.waiting_time_value));
    }

    @Test
    public void theFareNameGetsTheWidthItNeeds() throws Exception {
        View overlay = open(GBR);
        execute("update", value("Stadttarif B", 0, 0, 5, false, false));
        // Runs the layout pass queued by the text change, so the line count and width below are
        // measured.
        shadowOf(Looper.getMainLooper()).idle();
        TextView header = overlay.findViewById(R.id.fare_header);
        assertEquals(1, header.getLineCount());
        assertEquals("Stadttarif B", header.getLayout().getText().toString());
        // The header is at least as wide as its text needs, so the name is neither wrapped nor
        // cut.
        assertTrue(header.getWidth() >= Math.ceil(Layout.getDesiredWidth(header.getText(), header.getPaint())));
    }

    @Test
    public void formattingRules() throws Exception {
        View overlay = open(GBR.replace("GBR", "IRL"));
        execute("update", value("T", 3599, 16.09344, 12, false, false));
        assertEquals("\u20ac12.00", text(overlay, R.id.fare_price));
        // 16.09344 km rounds to two decimals; 3599 s stays "59:59", and 3600 s becomes "01:00:00".
        assertEquals("16.09 km", text(overlay, R.id.distance_value));
        assertEquals("59:59", text(overlay, R.id.waiting_time_value));
        execute("update", value("T", 3600, 0, 0.005, false, false));
        assertEquals("01:00:00", text(overlay, R.id.waiting_time_value));
        assertEquals("0.00 km", text(overlay, R.id.distance_value));
    }

    @Test
    public void waitingAndFrozenModesShowTheirLabels() throws Exception {
        View overlay = open(GBR);
        // Waiting mode replaces the tariff name with the waiting label and colours the status
        // strip with fareStatus.
        execute("update", value("Tariff 1", 0, 0, 5, true, false));
        assertEquals("WAITING", text(overlay, R.id.fare_header));
        int fareStatus = activity.getColor(R.color.fareStatus);
        assertEquals(fareStatus, ((ColorDrawable) overlay.findViewById(R.id.fare_header_status).getBackground()).getColor());
        execute("update", value("Tariff 1", 0, 0, 5, false, true));
        assertEquals("FROZEN", text(overlay, R.id.fare_header));
        // With both modes on, the waiting label wins; with both off, the tariff name returns.
        execute("update", value("Tariff 1", 0, 0, 5, true, true));
        assertEquals("WAITING", text(overlay, R.id.fare_header));
        execute("update", value("Tariff 1", 0, 0, 5, false, false));
        assertEquals("Tariff 1", text(overlay, R.id.fare_header));
    }

    @Test
    public void isOpenFollowsOpenAndClose() throws Exception {
        assertEquals("false", answer("isOpen"));
        open(GBR);
        assertEquals("true", answer("isOpen"));

        assertTrue(widget.execute("close", new JSONArray(), new Recorder()));
        // close unbinds exactly one connection and stops the service.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
        assertEquals(FareMeterWidgetService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Robolectric only records the stop, so the test destroys the service itself, and that
        // destroy must remove the overlay.
        service.destroy();
        assertTrue(overlays().isEmpty());
        assertEquals("false", answer("isOpen"));
    }

    @Test
    public void closeWithoutABindingUnbindsNothing() throws Exception {
        // Android throws IllegalArgumentException for an unbind of a connection that is not bound.
        ShadowSettings.setCanDrawOverlays(false);
        // The failed open never bound, so the close that follows must answer without unbinding
        // anything.
        assertFalse(execute("open", GBR));
        assertTrue(widget.execute("close", new JSONArray(), new Recorder()));
        assertTrue(shadowOf(activity.getApplication()).getUnboundServiceConnections().isEmpty());

        open(GBR);
        assertTrue(widget.execute("close", new JSONArray(), new Recorder()));
        // A second close after one open must not unbind again; the total stays at one.
        assertTrue(widget.execute("close", new JSONArray(), new Recorder()));
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void turningTheDeviceKeepsTheActivityAndTheOverlay() throws Exception {
        View overlay = open(GBR);
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Width and height swap as in a real rotation.
        turned.screenWidthDp = activity.getResources().getConfiguration().screenHeightDp;
        turned.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        app.configurationChange(turned);
        shadowOf(Looper.getMainLooper()).idle();
        // The same activity instance after the change shows it was not recreated, and the same
        // overlay view remains.
        assertSame(activity, app.get());
        assertEquals(List.of(overlay), overlays());
    }

    @Test
    public void androidOSVersionAnswersTheSdkLevel() throws Exception {
        // The SDK level Robolectric runs, answered as a string.
        assertEquals("35", answer("androidOSVersion"));
    }

    private static void touch(View view, int action, float x, float y) {
        // Builds a single touch event at the given coordinates with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void overlayCollapsesExpandsGoesBackAndMoves() throws Exception {
        View overlay = open(GBR);
        View collapsed = overlay.findViewById(R.id.collapse_view);
        View expanded = overlay.findViewById(R.id.expanded_container);

        // The close button collapses the overlay.
        overlay.findViewById(R.id.close_button).performClick();
        assertEquals(View.VISIBLE, collapsed.getVisibility());
        assertEquals(View.GONE, expanded.getVisibility());

        touch(overlay, MotionEvent.ACTION_DOWN, 20, 20);
        // A press and release only 4 and 6 pixels apart counts as a tap and expands it again.
        touch(overlay, MotionEvent.ACTION_UP, 24, 26);
        assertEquals(View.GONE, collapsed.getVisibility());
        assertEquals(View.VISIBLE, expanded.getVisibility());

        // The back button starts MainActivity.
        overlay.findViewById(R.id.back_button).performClick();
        Intent launch = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        touch(overlay, MotionEvent.ACTION_DOWN, 2, 2);
        // A drag of 50 and 80 pixels ends with the window at x 50 and y 180, and the overlay stays
        // expanded, so a drag is not taken as a tap.
        touch(overlay, MotionEvent.ACTION_MOVE, 52, 82);
        touch(overlay, MotionEvent.ACTION_UP, 52, 82);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(50, params.x);
        assertEquals(180, params.y);
        assertEquals(View.VISIBLE, expanded.getVisibility());
    }
}
