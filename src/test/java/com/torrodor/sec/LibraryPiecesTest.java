/*
 * Exercises pieces of the sec package one at a time, wiring their fields by hand rather than
 * through a real screen. Covered are the back-press dispatcher and its callbacks, a flow grid
 * helper, a highlighting adapter, a guideline view, a job service engine, saved-state parcels, a
 * message callback and a spinner scroll view. Small subclasses record what the code under test
 * calls, such as Manager counting back-stack pops and Worker counting handled work.
 */
package com.torrodor.sec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.RippleDrawable;
import android.os.IBinder;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.BackPressedDispatcher;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Counts pops instead of touching a real back stack, and ignores the enable switch.
     */
    static final class Manager extends BackStackManager {
        int pops;

        @Override
        public void setBackPressEnabled(boolean enabled) {
        }

        @Override
        public void popBackStackImmediate() {
            pops++;
        }
    }

    /**
     * Links the manager and callback both ways before registering, under the lifecycle handed in
     * through the lambda.
     */
    private static Manager addCallback(BackPressedDispatcher dispatcher, Lifecycle lifecycle, boolean enabled) {
        Manager manager = new Manager();
        BackPressedCallback callback = new BackPressedCallback();
        callback.enabled = enabled;
        callback.fragmentManager = manager;
        manager.backPressedCallback = callback;
        dispatcher.addCallback(() -> lifecycle, callback);
        return manager;
    }

    @Test
    public void dispatcherRoutesPressesAndRegistersWhileEnabled() {
        int[] fallback = {0};
        BackPressedDispatcher dispatcher = new BackPressedDispatcher(() -> fallback[0]++);
        List<OnBackInvokedCallback> registered = new ArrayList<>();
        // A fake platform dispatcher that keeps a list of the callbacks currently registered.
        dispatcher.invokedDispatcher = new OnBackInvokedDispatcher() {
            @Override
            public void registerOnBackInvokedCallback(int priority, OnBackInvokedCallback callback) {
                registered.add(callback);
            }

            @Override
            public void unregisterOnBackInvokedCallback(OnBackInvokedCallback callback) {
                registered.remove(callback);
            }
        };
        LifecycleRegistry lifecycle = LifecycleRegistry.createUnsafe(() -> null);
        lifecycle.setCurrentState(Lifecycle.State.CREATED);
        Manager first = addCallback(dispatcher, lifecycle, true);
        Manager second = addCallback(dispatcher, lifecycle, false);
        // With two callbacks added and one enabled, the dispatcher registers only its own shared
        // callback, once.
        assertEquals(List.of(dispatcher.onBackInvokedCallback), registered);

        // Only first is enabled, so this press pops first.
        dispatcher.onBackInvokedCallback.onBackInvoked();
        second.backPressedCallback.enabled = true;
        // The change callback tells the dispatcher about the enable. The next press goes to
        // second, the later one added, so each manager pops once.
        second.backPressedCallback.enabledChangedCallback.invoke();
        dispatcher.onBackInvokedCallback.onBackInvoked();
        assertEquals(1, first.pops);
        assertEquals(1, second.pops);

        // Cancelling both unregisters the platform callback, and a press with nothing left reaches
        // the fallback lambda.
        first.backPressedCallback.cancellables.get(0).cancel();
        second.backPressedCallback.cancellables.get(0).cancel();
        assertTrue(registered.isEmpty());
        dispatcher.onBackPressed();
        assertEquals(1, fallback[0]);

        // Under a destroyed lifecycle addCallback registers nothing, so no cancellable is stored.
        lifecycle.setCurrentState(Lifecycle.State.DESTROYED);
        assertTrue(addCallback(dispatcher, lifecycle, true).backPressedCallback.cancellables.isEmpty());
    }

    @Test
    public void flowGridConnectsChainsAndMeasures() {
        // A 2 by 2 grid with a and b above c and d; a and b form the horizontal chain and a and c
        // the vertical one.
        FlowGridHelper flow = new FlowGridHelper();
        ConstraintWidget a = new ConstraintWidget(), b = new ConstraintWidget();
        ConstraintWidget c = new ConstraintWidget(), d = new ConstraintWidget();
        flow.wrapMode = 2;
        flow.chainSizes = new int[]{2, 2};
        flow.gridChildren = new ConstraintWidget[]{a, b, c, d};
        flow.gridSize = 4;
        flow.horizontalChains = new ConstraintWidget[]{a, b};
        flow.verticalChains = new ConstraintWidget[]{a, c};
        flow.startMargin = 3;
        flow.horizontalGap = 5;
        flow.layoutGrid(new LayoutPass());
        // a hangs off the flow's left edge by startMargin 3, and b follows a's right edge at gap
        // 5. c sits under a, and d lines up with b's left and c's top.
        assertSame(flow.left, a.left.target);
        assertEquals(3, a.left.margin);
        assertSame(a.right, b.left.target);
        assertEquals(5, b.left.margin);
        assertSame(a.bottom, c.top.target);
        assertSame(b.left, d.left.target);
        assertSame(c.top, d.top.target);

        ConstraintWidgetContainer container = new ConstraintWidgetContainer();
        // The measurer hands back the requested size and a baseline of 7, so each result traces
        // back to its inputs.
        container.measurer = (widget, params) -> {
            params.measuredWidth = params.horizontalDimension;
            params.measuredHeight = params.verticalDimension;
            params.measuredBaseline = 7;
        };
        flow.parent = container;
        flow.measureRequest = new MeasureParams();
        // With these height settings, d's height comes from the 0.5 percent: half of 200 is 100.
        d.dimensionBehaviors[1] = 3;
        d.matchConstraintDefaultHeight = 2;
        d.matchConstraintPercentHeight = 0.5f;
        assertEquals(100, flow.resolveWidth(d, 200));
        assertEquals(100, d.getHeight());
        assertEquals(7, d.baselineDistance);
    }

    @Test
    public void adapterHighlightsTheCurrentText() {
        // The adapter compares each item with the dropdown's text, b.
        DropdownTextView dropdown = new DropdownTextView(context);
        dropdown.setText("b");
        dropdown.selectedItemColor = Color.RED;
        dropdown.selectedItemRippleColor = ColorStateList.valueOf(0x800000FF);
        ColorArrayAdapter adapter = new ColorArrayAdapter(dropdown, context, android.R.layout.simple_list_item_1, new String[]{"a", "b"});
        FrameLayout parent = new FrameLayout(context);
        // Item a gets no background; item b matches the text and gets a ripple, and the tint list
        // takes the selected color.
        assertNull(adapter.getView(0, null, parent).getBackground());
        assertTrue(adapter.getView(1, null, parent).getBackground() instanceof RippleDrawable);
        assertEquals(Color.RED, adapter.backgroundTintList.getDefaultColor());
    }

    @Test
    public void guidelineStoresItsPositionAndStaysGone() {
        GuidelineView guide = new GuidelineView(context);
        guide.setLayoutParams(new GuidelineLayoutParams(0, 0));
        // Both begin and percent land in the layout params, and the later setVisibility still
        // leaves the view gone.
        guide.setGuidelineBegin(12);
        guide.setGuidelinePercent(0.25f);
        guide.setVisibility(View.VISIBLE);
        GuidelineLayoutParams params = (GuidelineLayoutParams) guide.getLayoutParams();
        assertEquals(12, params.guideBegin);
        assertEquals(0.25f, params.guidePercent, 0f);
        assertEquals(View.GONE, guide.getVisibility());
    }

    public static final class Worker extends JobIntentService {
        int runs;

        @Override
        protected void onHandleWork() {
            runs++;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    @Test
    public void jobEngineStartsAndCancelsItsTask() throws Exception {
        // onStartJob starts a task kept in mCurProcessor; waiting on it for up to 5 seconds shows
        // that onHandleWork ran once.
        Worker service = Robolectric.setupService(Worker.class);
        JobServiceCompatEngine engine = new JobServiceCompatEngine(service);
        engine.onStartJob(null);
        JobWorkTask task = service.mCurProcessor;
        task.get(5, TimeUnit.SECONDS);
        assertEquals(1, service.runs);
        // Stopping cancels the task. The field is cleared by work on the main looper, hence the
        // idle before the null check.
        engine.onStopJob(null);
        assertTrue(task.isCancelled());
        ShadowLooper.idleMainLooper();
        assertNull(service.mCurProcessor);
    }

    @Test
    public void savedStateRoundTrips() {
        // Three states are written in order and, after rewinding, read back in the same order.
        Parcel parcel = Parcel.obtain();
        new BaseSavedState(new Rect(1, 2, 3, 4)) {}.writeToParcel(parcel, 0);
        BaseSavedState.EMPTY_STATE.writeToParcel(parcel, 0);
        BaseSavedState.EMPTY_STATE.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The first read restores the Rect; the second read with no class loader and the CREATOR
        // read both yield the shared EMPTY_STATE instance.
        assertEquals(new Rect(1, 2, 3, 4), new BaseSavedState(parcel, Rect.class.getClassLoader()) {}.superState);
        assertSame(BaseSavedState.EMPTY_STATE, new BaseSavedState(parcel, null) {}.superState);
        assertSame(BaseSavedState.EMPTY_STATE, BaseSavedState.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    @Test
    public void messageCallbackHandsWhatZeroToItsTarget() {
        List<Object> payloads = new ArrayList<>();
        MessageTarget target = new MessageTarget() {
            @Override
            public void handle(Object payload) {
                // handle runs while the target's lock is held, which it checks itself.
                assertTrue(Thread.holdsLock(lock));
                payloads.add(payload);
            }
        };
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper(), new MessageCallback(target));
        // A what-0 message with an object passes that object on, and an empty what-0 passes null;
        // what 1 is not handled and returns false.
        handler.obtainMessage(0, "record").sendToTarget();
        handler.sendEmptyMessage(0);
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Arrays.asList("record", null), payloads);
        assertEquals(false, new MessageCallback(target).handleMessage(handler.obtainMessage(1)));
    }

    @Test
    public void spinnerScrollerIsCreatedOnItsContext() {
        // The listener methods get empty bodies only so the view can be built.
        SpinnerScrollView scroller = new SpinnerScrollView(context) {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        };
        assertSame(context, scroller.getContext());
    }
}
