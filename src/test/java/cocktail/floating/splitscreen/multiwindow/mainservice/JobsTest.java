/*
 * Robolectric tests that drive the app as a user and the system would. Each test launches
 * StartActivity, which must hand off to StandOutExampleActivity, taps its enable button, and
 * builds SliderService and each floating-window service from the intents the app actually started.
 * The helpers share state through the screen, slider and window fields. launch must therefore run
 * before screen(), start or enable before tap, and openWindow before window is read. Windows are
 * found through the shadow window manager's list of attached views, and views inside them by
 * walking the tree for a type or a button label.
 */
package cocktail.floating.splitscreen.multiwindow.mainservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import cocktail.floating.splitscreen.multiwindow.R;
import cocktail.floating.splitscreen.multiwindow.app.StartActivity;

/** The app's jobs, run from the launcher or from recorded intents delivered as the host would. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Order matters: the menu's child 0 is its centre button and child i+1 opens KINDS.get(i),
     * which openWindow and the menu test rely on.
     */
    private static final List<Class<?>> KINDS = Arrays.asList(Calculator.class, Gallery.class,
            CustomeCamera.class, Browser.class, FileManager.class, Map.class);
    private final Application app = RuntimeEnvironment.getApplication();
    private final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    /**
     * screen is set by launch, slider by start and window by openWindow, each holding the latest
     * one built.
     */
    private StandOutExampleActivity screen;
    private ServiceController<SliderService> slider;
    private ServiceController<? extends Service> window;

    @Test
    public void launcherOpensMainScreenWithEnableAndAd() {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The text is the enable button's label, a space, then the first text in the ad container.
        assertEquals("Enable Ad 3", screen());
    }

    @Test
    public void enableWithoutPermissionAsksForItThenStarts() {
        // Without overlay permission, the enable click should ask the system settings screen for
        // this package instead of starting the service.
        ShadowSettings.setCanDrawOverlays(false);
        launch(new Intent()).findViewById(R.id.enable).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals("package:" + app.getPackageName(), request.intent.getDataString());
        // Permission is granted before the result arrives, and even a cancelled result is expected
        // to switch the label to Disable and start the service.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Disable Ad 3", screen());
        SliderService service = start();
        assertTrue(windows().contains(service.button));
    }

    @Test
    public void enableStartsForegroundServiceWithFadingButton() {
        SliderService service = enable();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Joins the toast, notification id, title and text into one string, so one assertion shows
        // them all.
        assertEquals("Start Service 101 Multi Window App running", ShadowToast.getTextOfLatestToast() + " "
                + shadowOf(service).getLastForegroundNotificationId() + " " + notification.extras.get(Notification.EXTRA_TITLE)
                + " " + notification.extras.get(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0 && windows().contains(service.button));
        // After five idle seconds, the floating button is expected to fade to 20% opacity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0.2f, params(service.button).alpha, 0.01f);
    }

    @Test
    public void notificationTapOpensMainScreen() {
        // The notification's content intent carries action.main; launch then checks that it routes
        // through StartActivity to the main screen.
        Intent tap = shadowOf(shadowOf(enable()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals("action.main", tap.getAction());
        launch(tap);
    }

    @Test
    public void disableStopsServiceClosesWindowsAndTogglesAds() {
        // Opening the calculator first leaves a window that disabling must close.
        View calculator = openWindow(0);
        SliderService service = slider.get();
        screen.findViewById(R.id.enable).performClick();
        assertEquals("Enable Ad 3 (paused)", screen());
        // Delivers the stop intent the screen just sent to the running service, as start id 2.
        slider.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals("Stop Service", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).getNotificationShouldRemoved() && shadowOf(service).isStoppedBySelf());
        assertFalse(windows().contains(service.button));
        int closed = 0;
        // Counts every further service start, expecting six; only the calculator's service was
        // built, so only its intent is delivered.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; closed++) {
            if (intent.getComponent().getClassName().equals(Calculator.class.getName())) {
                window.withIntent(intent).startCommand(0, 2);
            }
        }
        assertEquals(6, closed);
        assertFalse(windows().contains(calculator));
        // Two more clicks turn the service on and off again; the label is expected back without
        // '(paused)'.
        screen.findViewById(R.id.enable).performClick();
        screen.findViewById(R.id.enable).performClick();
        assertEquals("Enable Ad 3", screen());
    }

    @Test
    public void dragFollowsFingerThenSnapsToNearerSide() {
        ImageView button = enable().button;
        // Down at (10,10), then a move to (100,60), shifts the button by (90,50).
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_MOVE, 100, 60);
        assertEquals("90 50", params(button).x + " " + params(button).y);
        touch(button, MotionEvent.ACTION_UP, 100, 60);
        // After release and idle, the button is expected at the left edge, x 0, keeping y 50.
        idle();
        assertEquals("0 50", params(button).x + " " + params(button).y);
        // A drag of 240 pixels to the right is expected to snap the button to the right edge.
        drag(button, 250, 10);
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, params(button).x);
    }

    @Test
    public void tapOpensSixItemMenuAndEachItemOpensItsWindowAndClosesMenu() {
        SliderService service = enable();
        for (Class<?> kind : KINDS) {
            tap(service);
            // While the menu shows, the floating button is detached, and the last child, index 6,
            // must be visible.
            assertTrue(windows().contains(service.circleMenu.getRootView()) && !windows().contains(service.button));
            assertEquals(View.VISIBLE, service.circleMenu.getChildAt(KINDS.size()).getVisibility());
            service.circleMenu.getChildAt(KINDS.indexOf(kind) + 1).performClick();
            assertEquals(kind.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            assertTrue(!windows().contains(service.circleMenu.getRootView()) && windows().contains(service.button));
        }
    }

    @Test
    public void centreButtonClosesMenuAndButtonReturnsToTapStart() {
        SliderService service = enable();
        // The button ends at (0,50) after snapping, which gives a known start for the tap.
        drag(service.button, 10, 60);
        // Child 0 is the centre button, which closes the menu.
        tap(service).circleMenu.getChildAt(0).performClick();
        idle();
        assertTrue(!windows().contains(service.circleMenu.getRootView()) && windows().contains(service.button));
        assertEquals("0 50", params(service.button).x + " " + params(service.button).y);
    }

    @Test
    public void calculatorWorksLeftToRightAndShowsErrorOnDivisionByZero() {
        View calculator = openWindow(0);
        // Worked left to right, 12+3 gives 15, and times 2 gives 30.
        assertEquals("30", keys(calculator, "12+3×2="));
        // With no new entry after '=', '−' continues from 30, and .5 is typed as 0.5.
        assertEquals("29.5", keys(calculator, "−.5="));
        assertEquals("Error", keys(calculator, "8÷0="));
        assertEquals("0", keys(calculator, "7C"));
    }

    @Test
    public void galleryShowsPicturesNewestFirstAndLargeElseSaysNone() throws Exception {
        // Opened before any picture exists.
        assertEquals("No pictures", text(openWindow(1)));
        pictures.mkdirs();
        // old.png gets modification time 0, so new.JPG must sort first, and notes.txt must be
        // filtered out, leaving 2.
        assertTrue(new File(pictures, "old.png").createNewFile() && new File(pictures, "new.JPG").createNewFile()
                && new File(pictures, "notes.txt").createNewFile() && new File(pictures, "old.png").setLastModified(0));
        View gallery = openWindow(1);
        AdapterView<?> grid = find(gallery, AdapterView.class).get(0);
        assertEquals("2 new.JPG", grid.getCount() + " " + ((File) grid.getItemAtPosition(0)).getName());
        grid.performItemClick(null, 0, 0);
        // A tapped thumbnail removes the grid, so the grid has no parent; tapping the large image
        // puts it back under the window's root.
        assertNull(grid.getParent());
        find(gallery, ImageView.class).get(0).performClick();
        assertEquals(gallery, grid.getRootView());
    }

    @Test
    public void cameraCapturesIntoPicturesAndCloseButtonClosesWindowAndReleasesCamera() {
        View camera = openWindow(2);
        button(camera, "Capture").performClick();
        String[] saved = pictures.list();
        assertEquals(1, saved.length);
        assertTrue(saved[0].endsWith(".jpg") && saved[0].equals(ShadowToast.getTextOfLatestToast()));
        // Read before closing, since onClose clears the field.
        android.hardware.Camera opened = ((CustomeCamera) window.get()).camera;
        button(camera, "Close").performClick();
        assertFalse(windows().contains(camera));
        assertTrue(shadowOf(opened).isReleased());
    }

    @Test
    public void browserLoadsAddressAddingSchemeAndIgnoresEmpty() {
        View browser = openWindow(3);
        // An empty address loads nothing, so the last loaded URL stays null.
        assertNull(go(browser, ""));
        assertEquals("http://example.com", go(browser, "example.com"));
        assertEquals("https://example.org/a", go(browser, "https://example.org/a"));
    }

    @Test
    public void fileManagerBrowsesFoldersFirstAndOpensFiles() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Folders first, ignoring case, gives A/, b/, a.txt at the storage root.
        assertTrue(new File(root, "b").mkdirs() && new File(root, "A/c").mkdirs() && new File(root, "a.txt").createNewFile());
        View files = openWindow(4);
        AdapterView<?> list = find(files, AdapterView.class).get(0);
        assertEquals(root.getPath(), text(files));
        assertTrue(names(list).startsWith("[A/, b/, a.txt"));
        list.performItemClick(null, 0, 0);
        assertEquals("[.., c/]", names(list));
        // Row 0 inside A is '..', back to the root, where row 2 is a.txt.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 0);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " text/plain", view.getAction() + " " + view.getType());
        // From here, unresolvable intents throw ActivityNotFoundException, so the same tap should
        // show the toast.
        shadowOf(app).checkActivities(true);
        list.performItemClick(null, 2, 0);
        assertEquals("No app to open a.txt", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mapCentresOnGpsLocationElseNetworkElseShowsStartPage() {
        // No last known location is set yet, so the start page loads.
        assertEquals("https://www.openstreetmap.org/", mapUrl());
        located(LocationManager.NETWORK_PROVIDER, 35.5);
        assertTrue(mapUrl().contains("?mlat=35.5&"));
        located(LocationManager.GPS_PROVIDER, 48.0);
        // With both fixes set, GPS at 48.0 wins over the network fix.
        assertEquals("https://www.openstreetmap.org/?mlat=48.0&mlon=139.0#map=15/48.0/139.0", mapUrl());
    }

    /**
     * Stores a last known fix for the provider at the given latitude and longitude 139.
     */
    private void located(String provider, double latitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(139);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(provider, location);
    }

    private String mapUrl() {
        // Each call opens a new map window and reads what its WebView loaded.
        return shadowOf(find(openWindow(5), WebView.class).get(0)).getLastLoadedUrl();
    }

    private StandOutExampleActivity launch(Intent intent) {
        // StartActivity must finish at once and start the main screen, which is then built with
        // the intent it sent.
        Activity start = Robolectric.buildActivity(StartActivity.class, intent).create().get();
        assertTrue(start.isFinishing());
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(StandOutExampleActivity.class.getName(), next.getComponent().getClassName());
        return screen = Robolectric.buildActivity(StandOutExampleActivity.class, next).setup().get();
    }

    private String screen() {
        return text(screen.findViewById(R.id.enable)) + " " + text(screen.findViewById(R.id.adContainer));
    }

    private SliderService start() {
        // Builds SliderService from the intent the main screen started, running create and then a
        // start command with start id 1.
        return (slider = Robolectric.buildService(SliderService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1)).get();
    }

    private SliderService enable() {
        // Grants overlay permission so the enable click starts the service directly.
        ShadowSettings.setCanDrawOverlays(true);
        launch(new Intent()).findViewById(R.id.enable).performClick();
        return start();
    }

    private View openWindow(int index) {
        // Opens the menu on a freshly enabled service and clicks the item for KINDS.get(index). It
        // then builds that window service from the started intent and takes the most recently
        // attached view as its window.
        tap(enable()).circleMenu.getChildAt(index + 1).performClick();
        window = Robolectric.buildService(KINDS.get(index).asSubclass(Service.class), shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        return windows().get(windows().size() - 1);
    }

    private static SliderService tap(SliderService service) {
        // A down and an up at one point make a tap; idling 600 ms lets delayed UI work run.
        touch(service.button, MotionEvent.ACTION_DOWN, 5, 5);
        touch(service.button, MotionEvent.ACTION_UP, 5, 5);
        idle();
        return service;
    }

    private static void drag(View button, float x, float y) {
        // Starts at (10,10), so the button moves by (x−10, y−10).
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_MOVE, x, y);
        touch(button, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    private static void touch(View view, int action, float x, float y) {
        // The arguments are down time, event time, action, x, y and meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private List<View> windows() {
        // Returns the views added through the window manager, in the order they were added.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    private static WindowManager.LayoutParams params(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    private static String go(View browser, String address) {
        find(browser, EditText.class).get(0).setText(address);
        button(browser, "Go").performClick();
        // Null when the WebView has loaded nothing.
        return shadowOf(find(browser, WebView.class).get(0)).getLastLoadedUrl();
    }

    private static String keys(View calculator, String keys) {
        for (char key : keys.toCharArray()) {
            button(calculator, String.valueOf(key)).performClick();
        }
        return text(calculator);
    }

    private static String names(AdapterView<?> list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add((String) list.getItemAtPosition(i));
        }
        return names.toString();
    }

    /**
     * Returns the first non-button TextView, root first and then children in order; Button is
     * skipped because it is itself a TextView. Returns null if there is none.
     */
    private static String text(View root) {
        for (TextView view : find(root, TextView.class)) {
            if (!(view instanceof Button)) {
                return view.getText().toString();
            }
        }
        return null;
    }

    private static Button button(View root, String text) {
        for (Button button : find(root, Button.class)) {
            if (button.getText().toString().equals(text)) {
                return button;
            }
        }
        // Fails the test, naming the missing label.
        throw new AssertionError(text);
    }

    /**
     * Walks depth-first, the root before its children and the children in index order.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }
}
