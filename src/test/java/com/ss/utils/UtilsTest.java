/*
 * Tests a mix of helpers on Robolectric. It covers screen facts under a right-to-left tablet
 * configuration, file names from URIs, finding a drawable's view through wrappers, Gesture stroke
 * codes and tap counts, Hangul initial matching, WeakBag, ZipUtils round trips, RepeatAnimator
 * stopping, and GeoSensorEventDetector posture and shake events. The gesture and sensor tests push
 * synthetic events and then let time pass, through KitHost.pass or real sleeps, because their
 * results arrive from posted or timed work. Listeners record into the gestures and events fields,
 * which the assertions read.
 */
package com.ss.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.ss.view.KitHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The qualifiers give an Arabic locale, hence right to left, and a 600 by 900 dp extra-large
     * screen, hence a tablet taller than it is wide.
     */
    @Test
    @Config(qualifiers = "ar-w600dp-h900dp-xlarge")
    public void screenFactsComeFromTheConfigurationAndDisplay() {
        Activity activity = KitHost.activity();
        assertTrue(U.isRTL(activity));
        assertTrue(U.isTablet(activity));
        assertFalse(U.isTV(activity));
        Point size = new Point();
        U.getRealScreenSize(activity, size);
        assertTrue(size.x > 0 && size.y > size.x);
        assertTrue(U.hasTallScreen(activity));
        Rect insets = new Rect();
        U.getInsets(activity, insets);
        assertTrue(insets.top >= 0 && insets.bottom >= 0);
        // White counts as no darkness and black as full darkness, within 0.001.
        assertEquals(0, U.getDarkness(Color.WHITE), 0.001);
        assertEquals(1, U.getDarkness(Color.BLACK), 0.001);
    }

    @Test
    public void aFileNameComesFromTheUriOrTheProvider() {
        // A file URI gives its last path segment.
        assertEquals("photo.jpg", U.getFileName(context, Uri.parse("file:///sdcard/DCIM/photo.jpg")));
        Uri content = Uri.parse("content://media.example/items/7");
        // The shadow resolver answers this one URI with a one-row cursor that holds the display
        // name column.
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(MediaStore.MediaColumns.DISPLAY_NAME));
        cursor.setResults(new Object[][]{{"Holiday.png"}});
        shadowOf(context.getContentResolver()).setCursor(content, cursor);
        assertEquals("Holiday.png", U.getFileName(context, content));
        // A URI with no cursor set yields null rather than a name.
        assertNull(U.getFileName(context, Uri.parse("content://media.example/none")));
    }

    @Test
    public void theCallbackViewIsFoundThroughWrappingDrawables() {
        View view = new View(context);
        ColorDrawable inner = new ColorDrawable(Color.RED);
        // inner is not set on any view itself; its callback leads through the InsetDrawable to the
        // view.
        view.setBackground(new InsetDrawable(inner, 2));
        assertSame(view, U.getCallbackView(inner));
        // A drawable never set on a view has no callback, so the result is null.
        assertNull(U.getCallbackView(new ColorDrawable(Color.RED)));
    }

    /**
     * The listener below fills this in order with direction codes and tap x counts.
     */
    private final List<String> gestures = new ArrayList<>();

    // Gesture holds its listener weakly, so the test keeps it, as an activity keeps its own.
    private final Gesture.GestureListener gestureListener = new Gesture.GestureListener() {
        @Override
        public boolean hasMultiTapAction() {
            return true;
        }

        @Override
        public void onGesture(String code) {
            gestures.add(code);
        }

        @Override
        public void onMultiTap(int count) {
            // Recorded as text so tap counts can be compared in the same list as direction codes.
            gestures.add("tap x" + count);
        }
    };

    private Gesture gesture() {
        Gesture gesture = new Gesture();
        // A main-looper handler, so posted callbacks run when KitHost.pass moves that looper on.
        gesture.initialize(context, new Handler(Looper.getMainLooper()), 30, 200, gestureListener);
        return gesture;
    }

    /**
     * xy holds x,y pairs: the first pair is the down point, the last is the up point, and any
     * pairs between are moves. For example, 100,100,200,110,210,250,210,260 gives moves to 200,110
     * and 210,250 and an up at 210,260.
     */
    private static void stroke(Gesture gesture, float... xy) {
        long down = SystemClock.uptimeMillis();
        gesture.onDispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        // Stops before the last pair, which the up event uses.
        for (int i = 2; i < xy.length - 2; i += 2) {
            gesture.onDispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        gesture.onDispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
        KitHost.pass(10);
    }

    @Test
    public void strokesBecomeDirectionCodesAndQuickTapsAreCounted() {
        Gesture gesture = gesture();
        // Right then down, expected as rd.
        stroke(gesture, 100, 100, 200, 110, 210, 250, 210, 260);
        // Up then left, expected as ul.
        stroke(gesture, 300, 300, 290, 200, 280, 100, 100, 90, 100, 90);
        // A 10-pixel wobble adds no entry, so the list holds only the two codes.
        stroke(gesture, 100, 100, 110, 105, 110, 105);
        assertEquals(Arrays.asList("rd", "ul"), gestures);

        // A direction that is cancelled drops the whole stroke.
        long down = SystemClock.uptimeMillis();
        gesture.onDispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The cancel comes before the leftward move; the up that lands well below then adds
        // nothing either, leaving an empty code and still two entries.
        gesture.cancelGestureWith(Gesture.CODE_LEFT);
        gesture.onDispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 20, 100, 0));
        gesture.onDispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 20, 300, 0));
        KitHost.pass(10);
        assertEquals("", gesture.getCode());
        assertEquals(2, gestures.size());

        // Time passes and the list is cleared, so the count that follows starts from nothing.
        KitHost.pass(1000);
        gestures.clear();
        // Three strokes that each start and end on one point are reported after the wait as one
        // multi-tap of 3.
        stroke(gesture, 50, 50, 50, 50);
        stroke(gesture, 50, 50, 50, 50);
        stroke(gesture, 50, 50, 50, 50);
        KitHost.pass(500);
        assertEquals(Arrays.asList("tap x3"), gestures);
    }

    @Test
    public void hangulInitialsMatchWholeSyllablesToTheLast() {
        // Two initials match two full syllables and a complete leading syllable matches as a
        // prefix, but a syllable with a different final does not.
        assertTrue(HangulMatcher.isMatched("ㅎㄱ", "한글"));
        assertTrue(HangulMatcher.isMatched("하", "한글"));
        assertFalse(HangulMatcher.isMatched("핫", "한글"));
        // Latin letters match regardless of case, and a query longer than the text fails.
        assertTrue(HangulMatcher.isMatched("ab", "ABC"));
        assertFalse(HangulMatcher.isMatched("abcd", "ABC"));
        assertEquals('ㄱ', HangulMatcher.getStartCodeChar('가'));
        assertEquals('ㅎ', HangulMatcher.getStartCodeChar('힣'));
        assertTrue(HangulMatcher.isHangul('힣'));
        // A non-Hangul character comes back unchanged.
        assertEquals('x', HangulMatcher.getStartCodeChar('x'));
    }

    @Test
    public void aWeakBagForgetsWhatNobodyHolds() throws Exception {
        WeakBag<Object> bag = new WeakBag<>();
        Object kept = new Object();
        bag.add(kept);
        bag.add(kept);
        bag.add(new Object());
        // Up to 20 collections with short sleeps, stopping once the size has fallen to 2.
        for (int i = 0; i < 20 && bag.size() > 2; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertEquals(2, bag.size());
        assertTrue(bag.contains(kept));
        assertTrue(bag.remove(kept));
        assertFalse(bag.contains(kept));
        assertEquals(0, bag.size());
    }

    @Test
    public void aFolderOrAFileZipsAndUnzipsBackTheSame() throws Exception {
        File root = folder.newFolder("notes");
        new File(root, "sub").mkdirs();
        write(new File(root, "a b.txt"), "first");
        write(new File(root, "sub/c.txt"), "second");
        File zip = new File(folder.getRoot(), "notes.zip");

        // The root path ends in a slash and the flag is true; unzipping must then recreate both
        // files, with their sub folder and a name containing a space.
        assertTrue(ZipUtils.zip(root.getPath() + "/", zip.getPath(), true, null));
        File out = folder.newFolder("out");
        List<String> seen = new ArrayList<>();
        // The listener sees each file once, two in all.
        assertTrue(ZipUtils.unzip(zip, out, file -> seen.add(file.getName())));
        assertEquals("first", read(new File(out, "a b.txt")));
        assertEquals("second", read(new File(out, "sub/c.txt")));
        assertEquals(2, seen.size());

        File single = new File(folder.getRoot(), "single.zip");
        // A single zipped file lands at the top of the output folder.
        assertTrue(ZipUtils.zip(new File(root, "sub/c.txt").getPath(), single.getPath(), false, null));
        File out2 = folder.newFolder("out2");
        assertTrue(ZipUtils.unzip(single, out2, null));
        assertEquals("second", read(new File(out2, "c.txt")));
        // A plain name with a '%' that was never encoded comes back as it is.
        File percent = new File(folder.getRoot(), "100%.txt");
        write(percent, "third");
        // Writes over single.zip and unzips into out2 again.
        assertTrue(ZipUtils.zip(percent.getPath(), single.getPath(), false, null));
        assertTrue(ZipUtils.unzip(single, out2, null));
        assertEquals("third", read(new File(out2, "100%.txt")));

        // A listener that says no stops the work; a missing input zips nothing.
        assertFalse(ZipUtils.zip(root.getPath(), zip.getPath(), false, file -> false));
        assertFalse(ZipUtils.zip(new File(root, "missing").getPath(), zip.getPath(), false, null));
    }

    private static String read(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static void write(File file, String text) throws Exception {
        // Written as UTF-8 bytes, the same encoding read uses.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void aRepeatingAnimationStopsAtTheEndOfItsCycle() {
        View view = new View(context);
        KitHost.show(view);
        RepeatAnimator repeat = new RepeatAnimator(100);
        Animation animation = new AlphaAnimation(1, 0);
        // Starting sets infinite repeats in reverse mode, so the animation runs forth and back
        // until it is stopped.
        repeat.startAnimation(view, animation);
        assertEquals(Animation.INFINITE, animation.getRepeatCount());
        assertEquals(Animation.REVERSE, animation.getRepeatMode());
        repeat.stopAnimation();
        // Stopped in its first, forward pass: one reverse pass is left to come back.
        assertEquals(1, animation.getRepeatCount());
    }

    private final List<Integer> events = new ArrayList<>();

    /** One reading, then a little real time: the detector times postures by the wall clock. */
    private void sample(ShadowSensorManager sensors, Sensor sensor, float x, float y, float z) throws InterruptedException {
        // Each reading carries the current elapsed realtime as its timestamp.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[]{x, y, z}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        // About 15 ms per reading, so 40 readings span roughly 600 ms of real time.
        Thread.sleep(15);
    }

    @Test
    public void postureAndShakesAreReportedOutsideTheIgnoredTime() throws Exception {
        SensorManager manager = context.getSystemService(SensorManager.class);
        ShadowSensorManager sensors = shadowOf(manager);
        // A shadow accelerometer is registered so the detector has a sensor to listen to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        GeoSensorEventDetector.GeoSensorEventListener listener = new GeoSensorEventDetector.GeoSensorEventListener() {
            @Override
            public void onGeoSensorChanged(int x, int y, int z) {
            }

            @Override
            public void onGeoSensorEvent(int event) {
                events.add(event);
            }
        };
        GeoSensorEventDetector detector = new GeoSensorEventDetector();
        detector.onCreate(context, listener);

        // After startDetection(10_000), twenty readings with z at -9.8 and six shakes of ±25 on x
        // must report no event at all.
        detector.startDetection(10_000);
        for (int i = 0; i < 20; i++) sample(sensors, accelerometer, 0, 0, -9.8f);
        for (int i = 0; i < 6; i++) sample(sensors, accelerometer, i % 2 == 0 ? 25 : -25, 0, -9.8f);
        assertTrue(events.isEmpty());

        // Started again without an argument, readings with z at +9.8 must now report screen-up,
        // and the shakes that follow must report a shake.
        detector.startDetection();
        for (int i = 0; i < 40; i++) sample(sensors, accelerometer, 0, 0, 9.8f);
        assertTrue(events.contains(GeoSensorEventDetector.EVENT_SCREEN_UP));
        for (int i = 0; i < 6; i++) sample(sensors, accelerometer, i % 2 == 0 ? 25 : -25, 0, 9.8f);
        assertTrue(events.contains(GeoSensorEventDetector.EVENT_SHAKE));
        detector.stopDetection();

        // A new detector at high sensitivity on a device lying still reports no shake.
        events.clear();
        GeoSensorEventDetector still = new GeoSensorEventDetector();
        still.onCreate(context, listener);
        // High sensitivity must still not turn ten steady readings into a shake.
        still.setShakeSensitivity(GeoSensorEventDetector.SHAKE_SENSITIVITY_HIGH);
        still.startDetection();
        for (int i = 0; i < 10; i++) sample(sensors, accelerometer, 0, 0, 9.8f);
        assertFalse(events.contains(GeoSensorEventDetector.EVENT_SHAKE));
        still.stopDetection();
    }
}
