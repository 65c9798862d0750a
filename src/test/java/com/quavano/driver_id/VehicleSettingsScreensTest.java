/*
 * Screen tests for the linked-vehicle settings. They drive real views in the activity and check
 * the test server's state (server.links(), server.schedules()) together with GTHelper's stored
 * settings. Every test starts from signedInOnVehicles, which seeds the session through TestData
 * and lands on the linked vehicles list. Input is given as clicks, dialog answers and hand-made
 * MotionEvents. Waits poll with waitFor and often draw a view in the condition so lists and custom
 * views lay out between checks. Several tests leave the app while a request is outstanding to
 * check that late answers are still applied. Private fields of ScheduleView and TimeSelector are
 * read by reflection to aim touches.
 */
package com.quavano.driver_id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.quavano.driver_id.CustomViews.ScheduleView;
import com.quavano.driver_id.CustomViews.TimeSelector;
import com.quavano.driver_id.Fragments.LinkProcess.LinkVehicleSelectFragment;
import com.quavano.driver_id.Fragments.SettingsProcess.CreateScheduleFragment;
import com.quavano.driver_id.Fragments.SettingsProcess.CurrentSchedulesFragment;
import com.quavano.driver_id.Fragments.SettingsProcess.LinkedVehicleInfoFragment;
import com.quavano.driver_id.Fragments.SettingsProcess.LinkedVehiclesFragment;
import com.quavano.driver_id.Fragments.SettingsProcess.ServiceModeFragment;
import com.quavano.driver_id.Adapters.LinkVehicleRecyclerAdapter;
import com.quavano.driver_id.Adapters.SettingsLinkedVehicleRecyclerAdapter;
import com.quavano.driver_id.Managers.VehicleManager;
import com.quavano.driver_id.Model.Entities.GTScheduledDiDInactive;
import com.quavano.driver_id.Model.Entities.GTVehicle;
import com.quavano.driver_id.Model.Entities.GTVehicleLinkInfo;
import com.quavano.driver_id.Model.GTHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

/** Linked vehicles, a vehicle's settings, service mode and disarm schedules. */
public class VehicleSettingsScreensTest extends ScreenTestBase {

    /**
     * The app's singleton, so tests both read it and change it directly, such as the token or
     * isLoggedIn.
     */
    private final GTHelper helper = GTHelper.getInstance();

    @Before
    public void signedInOnVehicles() {
        // The van link exists on the server before the activity opens, so the list shows it on its
        // first load.
        TestData.signedInWithLinkedVan(this);
        open();
        activity.navigateTo("LinkedVehicles");
        onScreen(LinkedVehiclesFragment.class);
    }

    private RecyclerView rows(int count) {
        RecyclerView list = activity.findViewById(R.id.rec_linkedVehicles);
        // draw(list) is called inside the condition, so each poll lays out and draws the list. The
        // count is of laid-out child views, not adapter items, so it matches only once the rows
        // are actually on screen.
        waitFor(count + " rows", () -> draw(list) && list.getChildCount() == count, FRAME);
        return list;
    }

    private View firstRow() {
        return rows(1).getChildAt(0);
    }

    private void openVanSettings() {
        firstRow().performClick();
        onScreen(LinkedVehicleInfoFragment.class);
    }

    /**
     * Single-pointer event whose down and event times are both now, in the view's own coordinates.
     * The event is recycled after dispatch, returning it to MotionEvent's pool.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void theListShowsBadgesFromTheServerAndASwipeDeletesTheMiddleLink() {
        // The truck is linked as manual and the car as automatic, so the van row's automatic label
        // is the one that proves the row binds its own link.
        TestData.linkVehicle(this, 1, true);
        TestData.linkVehicle(this, 2, false);
        // Only the server's copy of the van link is changed, so the badges appear only after the
        // screen refreshes from the server, which the wait below checks.
        server.links().get(0).isSilent = true;
        server.links().get(0).isInactive = true;
        activity.navigateTo("LinkedVehicles");
        onScreen(LinkedVehiclesFragment.class);
        RecyclerView list = rows(3);
        View row = list.getChildAt(0);
        waitFor("refreshed from the server", () -> ((TextView) row.findViewById(R.id.txt_notification)).getText().toString()
                .equals(app.getString(R.string.txt_silent)), FRAME);
        assertEquals(app.getString(R.string.txt_automatic), ((TextView) row.findViewById(R.id.txt_mode)).getText().toString());
        // The disarmed badge follows isInactive. The service badge stays hidden because no service
        // mode was set.
        assertTrue(row.findViewById(R.id.con_disarmed).isShown());
        assertFalse(row.findViewById(R.id.con_service).isShown());

        // Row 1 is the middle of van, truck and car, so the delete must remove the truck and keep
        // the order of the others.
        swipeAndTapDelete(list, list.getChildAt(1));
        confirm();
        waitFor("the truck's link deleted", () -> server.links().size() == 2 && server.links().stream().noneMatch(l -> l.vehicleId.equals(TRUCK)));
        rows(2);
        // Thirty drawn frames let the removal animation finish before the children are read in
        // order.
        for (int i = 0; i < 30; i++) waitFor("removal settles", () -> draw(list), FRAME);
        assertEquals(List.of("Van 1", "Car 3"), children(list).stream()
                .map(v -> ((TextView) v.findViewById(R.id.txt_carMake)).getText().toString()).collect(Collectors.toList()));
        // The stored settings lose the link as well, so the deletion is not only on the server.
        assertEquals(2, helper.userSettings.vehicleInfoLinks.size());

        click(R.id.btn_linkNew);
        onScreen(LinkVehicleSelectFragment.class);
    }

    /** Swipes the row to the left and taps the Delete button that shows; the question follows. */
    private static void swipeAndTapDelete(RecyclerView list, View row) {
        // Aims at the vertical middle of the row. The swipe starts 10 px inside the right edge and
        // moves 9% of the width in each of ten steps. For a width of 1000 it runs from 990 to 90,
        // then lifts at 100.
        float y = row.getTop() + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y);
        for (int step = 1; step <= 10; step++) {
            touch(list, MotionEvent.ACTION_MOVE, list.getWidth() - 10 - step * list.getWidth() * 0.09f, y);
            waitFor("frame", () -> draw(list), FRAME);
        }
        touch(list, MotionEvent.ACTION_UP, list.getWidth() * 0.1f, y);
        // The row is left to settle before the tap, which lands 20 px from the right edge where
        // the revealed Delete button lies.
        for (int i = 0; i < 30; i++) waitFor("swipe settles", () -> draw(list), FRAME);
        touch(list, MotionEvent.ACTION_DOWN, list.getWidth() - 20, y);
        touch(list, MotionEvent.ACTION_UP, list.getWidth() - 20, y);
    }

    /** Answers Yes, then leaves the app while the server is held, so that its answer comes after. */
    private void answerYesAndLeave() {
        // Holds the server's monitor for the whole click-and-leave, so server work that
        // synchronizes on it can only answer after leave() has run.
        synchronized (server) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the main looper so the Yes click's posted work starts the request before the
            // activity is left.
            shadowOf(Looper.getMainLooper()).idle();
            leave();
        }
    }

    @Test
    public void aDeleteTheServerRefusesKeepsTheLinkAndOneAnsweredAfterLeavingIsStored() {
        RecyclerView list = rows(1);
        String token = helper.token;
        // A token the server does not accept makes the delete fail. Both the server and the local
        // settings must then still hold the link.
        helper.token = "expired";
        swipeAndTapDelete(list, list.getChildAt(0));
        confirm();
        aMoment();
        assertEquals("the server kept it", 1, server.links().size());
        assertEquals(1, helper.userSettings.vehicleInfoLinks.size());

        helper.token = token;
        swipeAndTapDelete(list, list.getChildAt(0));
        answerYesAndLeave();
        waitFor("deleted on the server and in the app", () -> server.links().isEmpty() && helper.userSettings.vehicleInfoLinks.isEmpty());
        aMoment();
        // Reads the raw stored settings JSON under the "DIDSettings" preferences. The van id must
        // be gone, which shows the late answer was also written to storage.
        assertFalse(app.getSharedPreferences("DIDSettings", android.content.Context.MODE_PRIVATE).getString("settings", "").contains(VAN));
    }

    @Test
    public void linkingAnotherVehicleKeepsALinkAnsweredAfterLeavingAndTellsOfAListThatFails() {
        click(R.id.btn_linkNew);
        onScreen(LinkVehicleSelectFragment.class);
        RecyclerView vehicles = activity.findViewById(R.id.rec_vehicleList);
        // After the van link, the picker is expected to list two vehicles, the truck and the car;
        // the wait checks the adapter count.
        waitFor("the truck and the car", () -> vehicles.getAdapter() != null && vehicles.getAdapter().getItemCount() == 2);
        waitFor("rows laid out", () -> draw(vehicles) && vehicles.getChildCount() == 2, FRAME);
        vehicles.getChildAt(0).performClick();
        onScreen(com.quavano.driver_id.Fragments.LinkProcess.LinkBluetoothFragment.class);
        click(R.id.txt_next);
        onScreen(com.quavano.driver_id.Fragments.LinkProcess.LinkModeSelectFragment.class);
        // Choosing automatic sends the link, and leaving at once checks that the answer is still
        // stored after the screen is gone.
        activity.findViewById(R.id.btn_automatic).performClick();
        leave();
        waitFor("linked on the server and in the app", () -> server.links().size() == 2 && helper.userSettings.vehicleInfoLinks.size() == 2);

        open();
        // With the server stopped, the picker's vehicle load fails. The screen must show the
        // failure text and hide its spinner.
        server.stop();
        activity.navigateTo("LinkVehicleSelect");
        onScreen(LinkVehicleSelectFragment.class);
        waitFor("told", () -> text(R.id.txt_searching).equals("Could not load the vehicles"));
        assertFalse(activity.findViewById(R.id.pro_spinner).isShown());
    }

    @Test
    public void switchingModeAsksThenSavesAndAServerErrorRollsBack() {
        openVanSettings();
        click(R.id.btn_switch);
        confirm();
        // The first switch turns the automatic van to manual on the server. The second switch
        // below is refused, so the selected link stays manual.
        waitFor("manual on the server", () -> server.links().get(0).isManual);
        waitFor("screen shows manual", () -> text(R.id.txt_modeTitle).equals(app.getString(R.string.txt_manualVerificationTitle)));

        server.stop();
        click(R.id.btn_switch);
        confirm();
        waitForText(app.getString(R.string.error_modeUpdateIssue));
        assertTrue("rolled back", helper.vehicleLinkSelected.isManual);
        assertEquals(app.getString(R.string.txt_manualVerificationTitle), text(R.id.txt_modeTitle));
    }

    @Test
    public void disarmingAsksFirstAndSilentIsSavedAtOnce() {
        openVanSettings();
        Switch armed = activity.findViewById(R.id.swi_armed);
        assertTrue(armed.isChecked());
        armed.setChecked(false);
        // Answering the confirmation negatively must put the switch back on and send nothing.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue("cancel re-arms", armed.isChecked());
        assertFalse(server.links().get(0).isInactive);

        armed.setChecked(false);
        confirm();
        waitFor("disarmed on the server", () -> server.links().get(0).isInactive);
        // Checks the stored JSON, not only the in-memory link, for the inactive flag.
        waitFor("and stored", () -> app.getSharedPreferences("DIDSettings", android.content.Context.MODE_PRIVATE)
                .getString("settings", "").contains("\"isInactive\":true"));

        Switch silent = activity.findViewById(R.id.swi_silence);
        // The second flip comes while the first request is still out. It must be undone, leaving
        // the switch on and the server silent.
        silent.setChecked(true);
        silent.setChecked(false);
        waitFor("silent on the server", () -> server.links().get(0).isSilent);
        assertTrue("a flip while the first is on its way is undone", silent.isChecked());
        aMoment();
        // After the first answer, turning silent off goes through normally.
        silent.setChecked(false);
        waitFor("not silent on the server", () -> !server.links().get(0).isSilent);
    }

    @Test
    public void theServiceDialGivesHoursFromTheDragAngleAndEnablesThenDismisses() {
        openVanSettings();
        click(R.id.con_service);
        onScreen(ServiceModeFragment.class);
        View dial = activity.findViewById(R.id.con_dragArea);
        waitFor("dial laid out", () -> dial.getWidth() > 0, FRAME);
        // The touch starts at the dial's centre, taking half the width for both coordinates. Each
        // move sets the hours from the angle of the finger around that point.
        float middle = dial.getWidth() / 2f;
        touch(dial, MotionEvent.ACTION_DOWN, middle, middle);
        touch(dial, MotionEvent.ACTION_MOVE, middle, dial.getHeight() - 5);
        assertEquals("straight down is 180 degrees: 6 hours", "6", text(R.id.txt_numOfHours));
        touch(dial, MotionEvent.ACTION_MOVE, 5, middle);
        assertEquals("left is 270 degrees: 8 hours", "8", text(R.id.txt_numOfHours));
        touch(dial, MotionEvent.ACTION_MOVE, dial.getWidth() - 5, middle);
        // Only the last move counts for the set, so the request below is for 3 hours.
        assertEquals("right is 90 degrees: 3 hours", "3", text(R.id.txt_numOfHours));
        assertEquals(app.getString(R.string.txt_hours), text(R.id.txt_hour));

        click(R.id.btn_setService);
        confirm();
        waitFor("service mode on the server and the screen", () -> server.links().get(0).serviceMode != null && helper.vehicleLinkSelected.serviceMode != null);
        // Converts the server's end time to whole hours from now: 3 hours is 10,800,000 ms, and
        // 10,800,000 / 3,600,000 rounds to 3.
        long hours = Math.round((server.links().get(0).serviceMode.getTime() - System.currentTimeMillis()) / 3_600_000.0);
        assertEquals(3, hours);
        assertNotNull(helper.vehicleLinkSelected.serviceMode);

        click(R.id.btn_cancelService);
        waitFor("service mode off", () -> server.links().get(0).serviceMode == null);
    }

    @Test
    public void serviceModeAnswersThatArriveAfterLeavingAreKept() {
        openVanSettings();
        click(R.id.con_service);
        onScreen(ServiceModeFragment.class);
        // performClick skips the click helper's wait, so the dialog is answered and the app left
        // straight away.
        activity.findViewById(R.id.btn_setService).performClick();
        answerYesAndLeave();
        // Both the server and the stored link must show service mode, so the answer that came
        // after leaving was applied to the settings.
        waitFor("in service mode on the server and in the app", () -> server.links().get(0).serviceMode != null
                && helper.userSettings.vehicleInfoLinks.get(0).serviceMode != null);

        open();
        activity.navigateTo("ServiceMode");
        onScreen(ServiceModeFragment.class);
        activity.findViewById(R.id.btn_cancelService).performClick();
        // Cancelling and leaving at once, then waiting on the server, covers the late answer to
        // the cancel as well.
        leave();
        waitFor("out of service mode", () -> server.links().get(0).serviceMode == null);
        aMoment();

        // A second link is added before the all-vehicles action, so the final check needs both
        // stored links to carry service mode.
        TestData.linkVehicle(this, 1, false);
        open();
        // Set directly so that the Settings screen opens for a signed-in user.
        helper.isLoggedIn = true;
        activity.navigateTo("Settings");
        onScreen(com.quavano.driver_id.Fragments.SettingsProcess.SettingsFragment.class);
        click(R.id.btn_serviceModeAll);
        onScreen(ServiceModeFragment.class);
        activity.findViewById(R.id.btn_setService).performClick();
        answerYesAndLeave();
        waitFor("both in service mode in the app", () -> helper.userSettings.vehicleInfoLinks.stream().allMatch(l -> l.serviceMode != null));
    }

    @Test
    public void schedulesThatFailAfterLeavingAreLeftAlone() {
        openVanSettings();
        // Clearing the cached schedules and stopping the server makes the schedule screen's load
        // fail. The test only needs nothing to break once the activity has been left.
        helper.inactiveSchedules = null;
        server.stop();
        activity.findViewById(R.id.con_schedule).performClick();
        // Runs the pending fragment transaction now, so the check sees the new fragment without
        // waiting.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.currentFragment instanceof CurrentSchedulesFragment);
        leave();
        aMoment();
    }

    @Test
    public void serviceModeForAllVehiclesFromSettings() {
        TestData.linkVehicle(this, 1, true);
        helper.isLoggedIn = true;
        activity.navigateTo("Settings");
        onScreen(com.quavano.driver_id.Fragments.SettingsProcess.SettingsFragment.class);
        click(R.id.btn_serviceModeAll);
        onScreen(ServiceModeFragment.class);
        click(R.id.btn_setService);
        confirm();
        waitFor("every link in service mode", () -> server.links().stream().allMatch(l -> l.serviceMode != null));
        waitForText(app.getString(R.string.success_serviceMode));
        click(R.id.btn_cancelService);
        waitFor("and out of it", () -> server.links().stream().allMatch(l -> l.serviceMode == null));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi") // a phone's density, for which the dial's pixel sizes are made
    public void schedulesAreCreatedTappedToEditUpdatedAndDeleted() throws Exception {
        openVanSettings();
        click(R.id.con_schedule);
        onScreen(CurrentSchedulesFragment.class);
        click(R.id.img_createSchedule);
        onScreen(CreateScheduleFragment.class);
        // With no day chosen, creating must show the no-days error and send nothing to the server.
        click(R.id.btn_createSchedule);
        waitForText(app.getString(R.string.error_noDays));
        assertTrue(server.schedules().isEmpty());

        ViewGroup days = activity.findViewById(R.id.seg_days);
        // Child 0 is Monday and child 2 is Wednesday, which the server must receive as "MON,WED".
        days.getChildAt(0).performClick();
        days.getChildAt(2).performClick();
        // At 15 degrees an hour, the 97.5 degrees it snaps to are 6.5 hours, so the finish reads
        // 06:30 while the start stays at 00:00.
        dragFinishHandleTo(97);
        assertEquals("97 degrees snaps to 97.5: 06:30", "06:30", text(R.id.txt_endTimeValue));
        assertEquals("00:00", text(R.id.txt_startTimeValue));
        TimeSelector selector = activity.findViewById(R.id.timeSelector);
        assertEquals("6hrs 30mins", selector.getDurationString());
        // Draws the selector into a bitmap pre-filled with the screen background, then samples a
        // quarter radius below the centre, under the duration text. A contrast of at least 4.5
        // with white is the WCAG AA threshold for normal text.
        Bitmap dial = Bitmap.createBitmap(selector.getWidth(), selector.getHeight(), Bitmap.Config.ARGB_8888);
        dial.eraseColor(app.getColor(R.color.background));
        selector.draw(new Canvas(dial));
        int belowText = dial.getPixel((int) number(selector, "centerX"), (int) (number(selector, "centerY") + number(selector, "radius") / 4));
        assertTrue("the white duration text reads on the dial", ColorUtils.calculateContrast(Color.WHITE, belowText) >= 4.5);
        click(R.id.btn_createSchedule);
        waitFor("created", () -> server.schedules().size() == 1);
        assertEquals("MON,WED", server.schedules().get(0).daysOfWeek);
        onScreen(CurrentSchedulesFragment.class);
        waitFor("the grid has the new schedule", () -> helper.inactiveSchedules != null && helper.inactiveSchedules.size() == 1);

        ScheduleView grid = activity.findViewById(R.id.sch_display);
        waitFor("schedule drawn", () -> draw(grid) && field(grid, "sectionHeight") > 0, FRAME);
        // The touches offset the grid by 100 px on the left and 150 px at the top. A column is
        // sectionWidth wide and an hour is half of sectionHeight. So 2.5 columns is the middle of
        // Wednesday (column 0 is Monday), and 3 half-heights is 03:00, inside the new 00:00 to
        // 06:30 block.
        float x = 100f + 2.5f * field(grid, "sectionWidth");
        float y = 150f + 3 * field(grid, "sectionHeight") / 2f;
        touch(grid, MotionEvent.ACTION_DOWN, x, y);
        touch(grid, MotionEvent.ACTION_UP, x, y);
        onScreen(CreateScheduleFragment.class);
        // When a schedule is opened for editing, the create button reads as update and the delete
        // icon is shown.
        assertEquals(app.getString(R.string.btn_updateSchedule), text(R.id.btn_createSchedule));
        assertTrue(activity.findViewById(R.id.img_deleteSchedule).isShown());

        ((ViewGroup) activity.findViewById(R.id.seg_days)).getChildAt(5).performClick();
        // Child 5 adds Saturday to the days, and the check looks only for SAT in the updated days
        // string.
        click(R.id.btn_createSchedule);
        waitFor("updated", () -> server.schedules().get(0).daysOfWeek.contains("SAT"));
        onScreen(CurrentSchedulesFragment.class);
        // The returning screen builds a new view, so it is looked up and waited on again. The same
        // x and y still hit Wednesday at 03:00.
        ScheduleView shown = activity.findViewById(R.id.sch_display);
        waitFor("schedule drawn", () -> draw(shown) && field(shown, "sectionHeight") > 0, FRAME);
        touch(shown, MotionEvent.ACTION_DOWN, x, y);
        touch(shown, MotionEvent.ACTION_UP, x, y);
        onScreen(CreateScheduleFragment.class);
        click(R.id.img_deleteSchedule);
        confirm();
        waitFor("deleted", () -> server.schedules().isEmpty());
        onScreen(CurrentSchedulesFragment.class);
    }

    @Test
    public void aTapOutsideEverySchedulePicksNone() throws Exception {
        openVanSettings();
        helper.inactiveSchedules = null;
        TestData.schedule(this, "TUE", 22, 2);
        click(R.id.con_schedule);
        onScreen(CurrentSchedulesFragment.class);
        ScheduleView grid = activity.findViewById(R.id.sch_display);
        waitFor("schedule drawn", () -> draw(grid) && field(grid, "sectionHeight") > 0, FRAME);
        // One hour is half of sectionHeight, as in the other grid tests.
        float hour = field(grid, "sectionHeight") / 2f;
        float column = field(grid, "sectionWidth");
        // Only ACTION_UP is sent, because the grid is expected to act on the lift. Column 1.5 is
        // Tuesday, and 12 hours down is noon.
        touch(grid, MotionEvent.ACTION_UP, 100f + 1.5f * column, 150f + 12 * hour);
        waitFor("nothing happens", () -> true, FRAME);
        assertTrue("TUE 12:00 is outside 22:00-02:00", activity.currentFragment instanceof CurrentSchedulesFragment);
        // Column 2.5 at one hour is Wednesday 01:00, which falls in the Tuesday 22:00 schedule as
        // it runs past midnight.
        touch(grid, MotionEvent.ACTION_UP, 100f + 2.5f * column, 150f + 1 * hour);
        onScreen(CreateScheduleFragment.class);
        assertEquals("WED 01:00 is inside the night that began on TUE", "TUE", helper.scheduleToEdit.daysOfWeek);
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnVehiclesIcon() {
        Outcome<List<GTVehicle>> fleet = new Outcome<>();
        new VehicleManager().getVehicles(fleet);
        List<GTVehicle> vehicles = new java.util.ArrayList<>(fleet.await());
        // Adds a fourth vehicle, at index 3 after the server's van, truck and car, whose icon URL
        // points at an image path on the local fleet server.
        vehicles.add(new com.google.gson.Gson().fromJson("{\"name\":\"No icon\",\"vehicleIconURL\":\"" + "http://localhost:" + fleetserver.FleetServer.DEFAULT_PORT + "/icons/none.png" + "\"}", GTVehicle.class));
        LinkVehicleRecyclerAdapter picker = new LinkVehicleRecyclerAdapter(activity, vehicles, activity);
        RecyclerView.ViewHolder row = picker.onCreateViewHolder(new android.widget.FrameLayout(activity), 0);
        ImageView icon = row.itemView.findViewById(R.id.img_carIcon);
        picker.onBindViewHolder((LinkVehicleRecyclerAdapter.ViewHolder) row, 0);
        waitFor("the van's icon", () -> icon.getDrawable() != null);
        // The same holder is bound to the truck and then at once to the icon-less vehicle, so the
        // truck's load can finish only after the row already shows another vehicle.
        picker.onBindViewHolder((LinkVehicleRecyclerAdapter.ViewHolder) row, 1);
        picker.onBindViewHolder((LinkVehicleRecyclerAdapter.ViewHolder) row, 3);
        // Waits until the truck's load has finished and set vehicleIcon, so the null check below
        // comes after it could have landed.
        waitFor("the truck's icon came", () -> vehicles.get(1).vehicleIcon != null);
        aMoment();
        assertNull("neither the van's nor the truck's icon on the row without one", icon.getDrawable());

        List<GTVehicleLinkInfo> links = new java.util.ArrayList<>(helper.userSettings.vehicleInfoLinks);
        TestData.linkVehicle(this, 1, false);
        links.add(helper.userSettings.vehicleInfoLinks.get(1));
        // A blank link whose icon URL points at the same image path is used for the third row,
        // checking the link adapter the same way.
        links.add(new GTVehicleLinkInfo());
        links.get(2).vehicleIcon = "http://localhost:" + fleetserver.FleetServer.DEFAULT_PORT + "/icons/none.png";
        SettingsLinkedVehicleRecyclerAdapter linked = new SettingsLinkedVehicleRecyclerAdapter(activity, links, activity);
        RecyclerView.ViewHolder linkRow = linked.onCreateViewHolder(new android.widget.FrameLayout(activity), 0);
        ImageView linkIcon = linkRow.itemView.findViewById(R.id.img_carIcon);
        linked.onBindViewHolder((SettingsLinkedVehicleRecyclerAdapter.ViewHolder) linkRow, 0);
        waitFor("the van's icon", () -> linkIcon.getDrawable() != null);
        linked.onBindViewHolder((SettingsLinkedVehicleRecyclerAdapter.ViewHolder) linkRow, 1);
        linked.onBindViewHolder((SettingsLinkedVehicleRecyclerAdapter.ViewHolder) linkRow, 2);
        aMoment();
        assertNull(linkIcon.getDrawable());
    }

    @Test
    public void aScheduleViewMadeInCodeHasItsColoursAndATapLateInTheDayFindsItsHour() {
        ScheduleView grid = new ScheduleView(activity);
        // 837 px of grid: one hour is 34.875 px.
        grid.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1007, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 800, 1007);
        Bitmap drawn = Bitmap.createBitmap(800, 1007, Bitmap.Config.ARGB_8888);
        grid.draw(new Canvas(drawn));
        float hour = field(grid, "sectionHeight") / 2f;
        float column = field(grid, "sectionWidth");
        // A point a quarter column in and an eighth of an hour down from the grid's corner must
        // show the track colour, the grid's background.
        assertEquals("the grid's background", app.getColor(R.color.trackColour), drawn.getPixel((int) (100 + column / 4), (int) (150 + hour / 8)));

        GTScheduledDiDInactive evening = new GTScheduledDiDInactive();
        evening.daysOfWeek = "TUE";
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 19);
        at.set(Calendar.MINUTE, 0);
        evening.startDateTime = at.getTime();
        at.set(Calendar.HOUR_OF_DAY, 20);
        evening.endDateTime = at.getTime();
        grid.setSchedules(List.of(evening));
        GTScheduledDiDInactive[] picked = {null};
        // The delegate keeps whatever schedule the grid passes, and assertSame needs the very
        // object given to setSchedules.
        grid.delegate = schedule -> picked[0] = schedule;
        // Tuesday is column 1.5. At 34.875 px an hour, 19:50 is 150 + 19.83 × 34.875, about 841.7
        // px.
        touch(grid, MotionEvent.ACTION_UP, 100 + 1.5f * column, 150 + (19 + 50 / 60f) * hour);
        assertSame("TUE 19:50 is inside 19:00-20:00", evening, picked[0]);
    }

    /** Drags the time selector's finish handle to the angle (clockwise from the top, 15 degrees an hour). */
    private void dragFinishHandleTo(double degrees) throws Exception {
        View selector = activity.findViewById(R.id.timeSelector);
        waitFor("selector drawn", () -> draw(selector) && number(selector, "radius") > 0, FRAME);
        double cx = number(selector, "centerX"), cy = number(selector, "centerY"), r = number(selector, "radius");
        // Starts on the handle's current position, read from the view's fields, so the press grabs
        // the finish handle.
        touch(selector, MotionEvent.ACTION_DOWN, (float) number(selector, "finishHandleX"), (float) number(selector, "finishHandleY"));
        double radians = Math.toRadians(degrees);
        // Screen y grows downwards, so the point on the circle is at (cx + r·sin, cy − r·cos). For
        // 97 degrees that is just right of centre and slightly below it.
        touch(selector, MotionEvent.ACTION_MOVE, (float) (cx + r * Math.sin(radians)), (float) (cy - r * Math.cos(radians)));
        touch(selector, MotionEvent.ACTION_UP, (float) (cx + r * Math.sin(radians)), (float) (cy - r * Math.cos(radians)));
    }

    /**
     * Reads any numeric field, such as an int or a float, as a double. getDeclaredField looks only
     * at the view's own class, and a missing field fails the test with an AssertionError.
     */
    private static double number(Object view, String name) {
        try {
            Field field = view.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return ((Number) field.get(view)).doubleValue();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static float field(Object view, String name) {
        try {
            Field field = view.getClass().getDeclaredField(name);
            field.setAccessible(true);
            // getFloat also widens narrower numeric primitives to float, and fails on a field of
            // any other type.
            return field.getFloat(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
