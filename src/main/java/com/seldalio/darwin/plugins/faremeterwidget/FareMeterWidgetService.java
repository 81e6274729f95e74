/*
 * Shows a draggable fare meter as a floating overlay window above other apps, and lets bound
 * clients push fare text, metered-breakdown settings and a night theme into it. onCreate looks up
 * every view, colour, style and layout id by name in the app's package, inflates the layout and
 * adds it to the WindowManager, so it must run before any public update method is used. update,
 * setNightMode and updateConfig each take an Activity only to post their work to its UI thread.
 * They share the night-mode and metered-breakdown flags, which decide how later calls style and
 * hide views. Touch on the root container drags the window, and a short tap on the collapsed view
 * expands it.
 */
package com.seldalio.darwin.plugins.faremeterwidget;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class FareMeterWidgetService extends Service {

    // Binder given to clients
    private final IBinder binder = new LocalBinder();
    /**
     * Inflated floating layout; null until onCreate, and every update method reads its views from
     * it.
     */
    private View overlayView;
    private WindowManager windowManager;

    /**
     * Resource ids below are resolved by name in onCreate; getIdentifier yields 0 for a name it
     * cannot find, and they stay 0 until onCreate runs.
     */
    private int collapse_view_id;
    private int close_btn_id;
    private int back_btn_id;

    private int fare_header_status_id;
    private int fare_header_id;

    private int waiting_time_status_id;
    private int waiting_time_value_id;
    private int waiting_time_header_id;

    private int distance_status_id;
    private int distance_value_id;
    private int distance_header_id;

    private int fare_price_id;

    private int expanded_container_color_id;

    private int fare_status_color_id;
    private int fare_status_style_id;
    private int fare_header_style_id;
    private int fare_price_style_id;

    private int expanded_container_night_color_id;
    private int fare_status_night_style_id;
    private int fare_price_night_style_id;

    private int expanded_container_id;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Theme currently applied; setNightMode compares against it and does nothing when the
     * requested mode is already set.
     */
    private boolean isNightModeEnabled = false;
    /**
     * Set by updateConfig; while false, update hides the waiting-time and distance rows instead of
     * filling them, and setNightMode skips restyling them.
     */
    private boolean canUseMeteredBreakdown = false;

    /**
     * Writes the latest fare texts into the overlay. A null or empty header hides the header
     * strip. A null or empty waiting time, distance or price leaves the previous text in place.
     * isFinalFareValue only chooses the header's colours.
     */
    public void update(Activity activity, final String fareHeader, final String waitingTimeValue,
                       final String distanceValue, final String farePrice, final boolean isFinalFareValue) {

        // Without an Activity there is no UI thread to post to, so the call is dropped.
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            View fareHeaderStatusView = this.overlayView.findViewById(this.fare_header_status_id);

            boolean showFareHeader = (fareHeader != null && fareHeader.length() > 0);
            if (showFareHeader) {
                if (fareHeaderStatusView.getVisibility() != View.VISIBLE) fareHeaderStatusView.setVisibility(View.VISIBLE);

                TextView fareHeaderView = this.overlayView.findViewById(this.fare_header_id);
                fareHeaderView.setText(fareHeader);

                // Restyled on every update because isFinalFareValue may change between calls; the
                // stored theme flag picks day or night.
                updateFareHeaderAppearance(this.isNightModeEnabled, isFinalFareValue);
            } else {
                fareHeaderStatusView.setVisibility(View.GONE);
            }

            if (this.canUseMeteredBreakdown) {
                if (waitingTimeValue != null && waitingTimeValue.length() > 0) {
                    TextView waitingTimeValueView = this.overlayView.findViewById(this.waiting_time_value_id);
                    waitingTimeValueView.setText(waitingTimeValue);
                }
                if (distanceValue != null && distanceValue.length() > 0) {
                    TextView distanceValueView = this.overlayView.findViewById(this.distance_value_id);
                    distanceValueView.setText(distanceValue);
                }
            } else {
                View waitingTimeStatusView = overlayView.findViewById(this.waiting_time_status_id);
                // INVISIBLE keeps the rows taking up space while a header is shown; GONE removes
                // that space when there is no header.
                waitingTimeStatusView.setVisibility(showFareHeader ? View.INVISIBLE : View.GONE);
                View distanceStatusView = overlayView.findViewById(this.distance_status_id);
                distanceStatusView.setVisibility(showFareHeader ? View.INVISIBLE : View.GONE);
            }

            if (farePrice != null && farePrice.length() > 0) {
                TextView farePriceView = this.overlayView.findViewById(this.fare_price_id);
                SpannableString styledPrice = new SpannableString(farePrice);
                // Scales only the first character to 80% of the text size; for a six-character
                // price only index 0 shrinks. The non-empty check above is needed because the span
                // covers index 0 to 1.
                styledPrice.setSpan(new RelativeSizeSpan(0.8f), 0,1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                farePriceView.setText(styledPrice);
            }
        });
    }

    /**
     * Switches overlay colours and text styles between day and night. Work happens only when
     * enable differs from the stored flag, which is written last, after all views are restyled.
     */
    public void setNightMode(Activity activity, final boolean enable, final boolean isFinalFareValue) {

        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (this.isNightModeEnabled != enable) {
                int backgroundColor = getResources().getColor(enable ? this.expanded_container_night_color_id : this.expanded_container_color_id);
                // The buttons swap colours: in night mode they take the day background colour, and
                // in day mode the fare-status colour, which matches their initial tint from
                // onCreate.
                int closeButtonColor = getResources().getColor(enable ? this.expanded_container_color_id : this.fare_status_color_id);

                this.overlayView.findViewById(this.expanded_container_id).setBackgroundColor(backgroundColor);
                ((ImageView) this.overlayView.findViewById(this.back_btn_id)).setColorFilter(closeButtonColor);
                ((ImageView) this.overlayView.findViewById(this.close_btn_id)).setColorFilter(closeButtonColor);

                View fareHeaderStatusView = this.overlayView.findViewById(this.fare_header_status_id);
                // A hidden header is left unstyled; update restyles it when it next becomes
                // visible, using the flag stored below.
                if (fareHeaderStatusView.getVisibility() == View.VISIBLE) {
                    updateFareHeaderAppearance(enable, isFinalFareValue);
                }

                if (this.canUseMeteredBreakdown) {
                    updateFareStatusAppearance(enable, this.waiting_time_header_id, this.waiting_time_value_id);
                    updateFareStatusAppearance(enable, this.distance_header_id, this.distance_value_id);
                }

                updateFarePriceAppearance(enable);

                this.isNightModeEnabled = enable;
            }
        });
    }

    /**
     * Turns the waiting-time and distance rows on or off and sets their header labels. Disabled
     * rows become INVISIBLE and keep their space. The labels are written only when enabling. The
     * flag is stored after the views change, so update and setNightMode calls posted later see the
     * new setting.
     */
    public void updateConfig(Activity activity, final String distanceHeader, final String waitingTimeHeader, final boolean enableMetered) {

        if (activity == null) return;
        activity.runOnUiThread(() -> {
            View distanceStatusView = overlayView.findViewById(this.distance_status_id);
            distanceStatusView.setVisibility(enableMetered ? View.VISIBLE : View.INVISIBLE);
            View waitingTimeStatusView = overlayView.findViewById(this.waiting_time_status_id);
            waitingTimeStatusView.setVisibility(enableMetered ? View.VISIBLE : View.INVISIBLE);
            if (enableMetered) {
                TextView distanceHeaderView = this.overlayView.findViewById(this.distance_header_id);
                distanceHeaderView.setText(distanceHeader);
                TextView waitingTimeHeaderView = this.overlayView.findViewById(this.waiting_time_header_id);
                waitingTimeHeaderView.setText(waitingTimeHeader);
            }
            this.canUseMeteredBreakdown = enableMetered;
        });
    }

    /**
     * Takes the mode as a parameter so setNightMode can apply the new mode before storing it.
     * Night mode uses the night status style, on the fare-status colour for a final fare or the
     * night background otherwise. Day mode uses the night status style on the fare-status colour
     * for a final fare, else the header style on the day background.
     */
    private void updateFareHeaderAppearance(boolean isNightModeEnabled, boolean isFinalFareValue) {
        int styleId;
        int backgroundColor;
        if (isNightModeEnabled) {
            styleId = this.fare_status_night_style_id;
            backgroundColor = getResources().getColor(isFinalFareValue ? this.fare_status_color_id : this.expanded_container_night_color_id);
        } else {
            if (isFinalFareValue) {
                styleId = this.fare_status_night_style_id;
                backgroundColor = getResources().getColor(this.fare_status_color_id);
            } else {
                styleId = this.fare_header_style_id;
                backgroundColor = getResources().getColor(this.expanded_container_color_id);
            }
        }

        TextView fareHeaderView = overlayView.findViewById(this.fare_header_id);
        fareHeaderView.setTextAppearance(getApplicationContext(), styleId);

        View fareHeaderStatusView = overlayView.findViewById(this.fare_header_status_id);
        fareHeaderStatusView.setBackgroundColor(backgroundColor);
    }

    /**
     * Gives a row's title and value the same style; does nothing while metered breakdown is off.
     */
    private void updateFareStatusAppearance(boolean isNightModeEnabled, int fare_status_title_id, int fare_status_value_id) {
        if (this.canUseMeteredBreakdown) {
            int styleId = isNightModeEnabled ? this.fare_status_night_style_id : this.fare_status_style_id;
            TextView fareStatusTitleView = this.overlayView.findViewById(fare_status_title_id);
            fareStatusTitleView.setTextAppearance(getApplicationContext(), styleId);
            TextView fareStatusValueView = this.overlayView.findViewById(fare_status_value_id);
            fareStatusValueView.setTextAppearance(getApplicationContext(), styleId);
        }
    }

    private void updateFarePriceAppearance(boolean isNightModeEnabled) {
        int styleId = isNightModeEnabled ? this.fare_price_night_style_id : this.fare_price_style_id;
        TextView farePriceView = this.overlayView.findViewById(this.fare_price_id);
        farePriceView.setTextAppearance(getApplicationContext(), styleId);
    }

    /**
     * Resolves resources, creates the overlay window, and wires up the buttons and the drag
     * handler. Every lookup goes by name through getIdentifier against this package, so renaming a
     * resource breaks it without any compile error.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        this.collapse_view_id = getApplication().getResources().getIdentifier("collapse_view", "id", getPackageName());

        this.close_btn_id = getApplication().getResources().getIdentifier("close_button", "id", getPackageName());
        this.back_btn_id = getApplication().getResources().getIdentifier("back_button", "id", getPackageName());

        this.fare_header_status_id = getApplication().getResources().getIdentifier("fare_header_status", "id", getPackageName());
        this.fare_header_id = getApplication().getResources().getIdentifier("fare_header", "id", getPackageName());

        this.waiting_time_status_id = getApplication().getResources().getIdentifier("waiting_time_status", "id", getPackageName());
        this.waiting_time_value_id = getApplication().getResources().getIdentifier("waiting_time_value", "id", getPackageName());
        this.waiting_time_header_id = getApplication().getResources().getIdentifier("waiting_time_header", "id", getPackageName());

        this.distance_status_id = getApplication().getResources().getIdentifier("distance_status", "id", getPackageName());
        this.distance_value_id = getApplication().getResources().getIdentifier("distance_value", "id", getPackageName());
        this.distance_header_id = getApplication().getResources().getIdentifier("distance_header", "id", getPackageName());

        this.fare_price_id = getApplication().getResources().getIdentifier("fare_price", "id", getPackageName());

        this.expanded_container_color_id = getApplication().getResources().getIdentifier("expandedContainerBack", "color", getPackageName());
        this.fare_status_color_id = getApplication().getResources().getIdentifier("fareStatus", "color", getPackageName());

        this.fare_status_style_id = getApplication().getResources().getIdentifier("FareStatusText", "style", getPackageName());
        this.fare_header_style_id = getApplication().getResources().getIdentifier("FareHeaderText", "style", getPackageName());
        this.fare_price_style_id = getApplication().getResources().getIdentifier("FarePriceText", "style", getPackageName());

        this.expanded_container_night_color_id = getApplication().getResources().getIdentifier("expandedContainerNightBack", "color", getPackageName());
        this.fare_status_night_style_id = getApplication().getResources().getIdentifier("FareStatusNightText", "style", getPackageName());
        this.fare_price_night_style_id = getApplication().getResources().getIdentifier("FarePriceNightText", "style", getPackageName());

        int layout_floating_widget_id = getApplication().getResources().getIdentifier("layout_floating_widget", "layout", getPackageName());

        this.expanded_container_id = getApplication().getResources().getIdentifier("expanded_container", "id", getPackageName());
        int root_container_id = getApplication().getResources().getIdentifier("root_container", "id", getPackageName());

        // Inflated with no parent, because the window manager becomes the view's root.
        overlayView = LayoutInflater.from(this).inflate(layout_floating_widget_id, null);

        // TYPE_APPLICATION_OVERLAY draws over other apps and needs the overlay permission.
        // FLAG_NOT_FOCUSABLE keeps key input going to the app underneath. WRAP_CONTENT sizes the
        // window to the layout.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        //Specify the view position
        params.gravity = Gravity.TOP | Gravity.START;        //Initially view will be added to top-left corner
        // With TOP|START gravity, x and y are offsets from the top-left corner, so the window
        // starts at the left edge, 100 px down. The drag handler updates these same fields.
        params.x = 0;
        params.y = 100;

        //Add the view to the window
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(overlayView, params);

        final View collapsedView = overlayView.findViewById(this.collapse_view_id);

        final View expandedView = overlayView.findViewById(this.expanded_container_id);

        // The initial button tint matches the day theme, which isNightModeEnabled starts in.
        final int closeButtonColor = getResources().getColor(this.fare_status_color_id);

        ImageView closeButton = overlayView.findViewById(this.close_btn_id);
        // Close collapses the widget back to its small view instead of removing the window.
        closeButton.setOnClickListener((v) -> {
            collapsedView.setVisibility(View.VISIBLE);
            expandedView.setVisibility(View.GONE);
        });
        closeButton.setColorFilter(closeButtonColor);

        ImageView backButton = overlayView.findViewById(this.back_btn_id);
        backButton.setOnClickListener((view) -> {
            // Opens the app's own launcher activity.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            startActivity(launchIntent);
        });
        backButton.setColorFilter(closeButtonColor);

        final View rootView = overlayView.findViewById(root_container_id);
        // Drag state lives in the listener: ACTION_DOWN records the window and touch positions,
        // ACTION_MOVE applies the offset, and ACTION_UP treats a small movement as a tap.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        // Returning true on down claims the gesture, so the move and up events
                        // reach this listener.
                        return true;

                    case MotionEvent.ACTION_UP:
                        int Xdiff = (int) (event.getRawX() - initialTouchX);
                        int Ydiff = (int) (event.getRawY() - initialTouchY);
                        // Movement under 10 px on both axes counts as a tap. A release 6 px right
                        // and 3 px down expands a collapsed widget, while 12 px right counts as a
                        // drag and does nothing here.
                        if (Math.abs(Xdiff) < 10 && Math.abs(Ydiff) < 10) {
                            if (isViewCollapsed()) {
                                //When user clicks on the image view of the collapsed layout,
                                //visibility of the collapsed layout will be changed to "View.GONE"
                                //and expanded view will become visible.
                                collapsedView.setVisibility(View.GONE);
                                expandedView.setVisibility(View.VISIBLE);
                            }
                        }
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        //Calculate the X and Y coordinates of the view.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);

                        //Update the layout with new X & Y coordinate
                        windowManager.updateViewLayout(overlayView, params);
                        return true;
                }
                // Other actions, such as cancel, are not handled and return false.
                return false;
            }
        });
    }

    /**
     * Treats a missing overlay as collapsed; otherwise checks whether the collapsed view is
     * showing.
     */
    private boolean isViewCollapsed() {
        return overlayView == null || overlayView.findViewById(this.collapse_view_id).getVisibility() == View.VISIBLE;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the window added in onCreate so it does not outlive the service.
        if (overlayView != null) windowManager.removeView(overlayView);
    }

    /**
     * getService is package-private, so only classes in this package can reach the service through
     * the binder.
     */
    public class LocalBinder extends Binder {
        FareMeterWidgetService getService() {
            return FareMeterWidgetService.this;
        }
    }
}
