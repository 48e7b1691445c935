/*
 * Checks the app's custom views and helpers by building them on a bare activity and laying them
 * out at fixed sizes. Each test then draws the view into a bitmap, feeds it events or reads the
 * values it computes. The layout helper measures with exact specs before laying out at the origin,
 * so each view has known bounds before it is drawn or queried. Native graphics mode makes drawing
 * into a Bitmap produce real pixels, which the scrim and divider tests read.
 */
package com.mivorio.dev689882.app735469;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.support.v4.view.NestedScrollingParent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {
    /**
     * A plain Activity, set up once per test instance, supplies the context and resources.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void layout(View view, int width, int height) {
        // EXACTLY specs force the given size whatever the view would ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void scrimIsDrawnOverTheInsetsOnly() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build());
        layout(layout, 100, 100);

        // A 10 px top inset: y 5 lies inside it and y 50 lies below it.
        layout.fitSystemWindows(new Rect(0, 10, 0, 0));
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));

        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertNotEquals(Color.RED, bitmap.getPixel(50, 50));
    }

    @Test
    public void tintFollowsTheDrawableState() {
        TintableImageView image = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@color/abc_primary_text_material_dark").build());
        // The expected colour is the list's colour for the enabled state, resolved from the same
        // resource.
        int enabled = activity.getResources().getColorStateList(R.color.abc_primary_text_material_dark, null)
                .getColorForState(new int[] {android.R.attr.state_enabled}, 0);

        image.setEnabled(true);
        PorterDuffColorFilter enabledFilter = (PorterDuffColorFilter) image.getColorFilter();
        // The filter is read while the view is enabled and before it is disabled, because the
        // filter changes with the state.
        image.setEnabled(false);

        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), enabledFilter);
        assertNotEquals(enabledFilter, image.getColorFilter());
    }

    /** A vertical list of four white rows, which allow a divider or not. */
    private RecyclerView rows(final boolean divide) {
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Each row is a white view 100 px wide and 10 px high, so all four rows fit well
                // inside the 200 px height used below.
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
                row.setBackgroundColor(Color.WHITE);
                // The holder answers the decoration's divider question with the flag given to
                // rows, the same answer for all four rows.
                class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerFilter {
                    Row(View view) {
                        super(view);
                    }

                    @Override
                    public boolean allowsDivider() {
                        return divide;
                    }
                }
                return new Row(row);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        return recycler;
    }

    @Test
    public void dividerDecorationPadsTheEdgesAndDividesTheRest() {
        RecyclerView recycler = rows(false);
        layout(recycler, 100, 200);
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null,
                LinearLayoutManager.VERTICAL);
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);

        Rect header = new Rect();
        decoration.getItemOffsets(header, recycler.getChildAt(0), recycler, null);
        Rect first = new Rect();
        decoration.getItemOffsets(first, recycler.getChildAt(1), recycler, null);
        Rect last = new Rect();
        decoration.getItemOffsets(last, recycler.getChildAt(3), recycler, null);

        // With every row refusing a divider, child 0 gets no offset. The top of child 1 exceeds
        // the last child's by exactly one padding, and only the last child gets bottom padding.
        assertEquals(new Rect(0, 0, 0, 0), header);
        assertEquals(padding, first.top - last.top);
        assertEquals(0, first.bottom);
        assertEquals(padding, last.bottom);
    }

    @Test
    public void dividerIsDrawnInTheGapAboveTheItem() {
        RecyclerView recycler = rows(true);
        // Added before layout, so the decoration's offsets open the gaps between the rows.
        recycler.addItemDecoration(new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL));
        layout(recycler, 100, 200);
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        recycler.draw(new Canvas(bitmap));

        View second = recycler.getChildAt(1);
        // One pixel above the second row lies in the gap above it, where a divider is drawn when
        // the rows allow one.
        assertNotEquals(Color.TRANSPARENT, bitmap.getPixel(50, second.getTop() - 1));
    }

    /** A parent that records the nested scrolls its child dispatches. */
    static final class RecordingParent extends FrameLayout implements NestedScrollingParent {
        /**
         * Each entry is {dyConsumed, dyUnconsumed} from one nested scroll.
         */
        final List<int[]> scrolls = new ArrayList<>();

        RecordingParent(Activity activity) {
            super(activity);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            // Accepts every nested scroll, so the web view's scrolls reach onNestedScroll.
            return true;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            scrolls.add(new int[] {dyConsumed, dyUnconsumed});
        }
    }

    @Test
    public void webViewDispatchesItsScrollToTheNestedParent() {
        RecordingParent parent = new RecordingParent(activity);
        NestedScrollWebView webView = new NestedScrollWebView(activity, null);
        parent.addView(webView);
        layout(parent, 100, 100);

        // A down event and then a move 30 px lower, both at x 50, form one drag.
        webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        webView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 80, 0));

        // The page is at its top: pulling down 30 px consumes nothing and leaves -30 to the parent.
        assertEquals(1, parent.scrolls.size());
        assertEquals(0, parent.scrolls.get(0)[0]);
        assertEquals(-30, parent.scrolls.get(0)[1]);
    }

    @Test
    public void focusChangesReachTheListener() {
        final List<String> calls = new ArrayList<>();
        // The listener logs each callback as a string, so the order and the canDuck flag can be
        // compared in one check.
        AudioFocusHelper helper = new AudioFocusHelper(activity, new FocusListener() {
            @Override
            public void onFocusGained() {
                calls.add("gained");
            }

            @Override
            public void onFocusLost(boolean canDuck) {
                calls.add("lost " + canDuck);
            }
        });
        AudioManager audioManager = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);

        assertTrue(helper.requestFocus(AudioManager.AUDIOFOCUS_GAIN));
        // The listener the helper registered is taken from the last request the shadow
        // AudioManager recorded, and focus changes are fed to it directly.
        AudioManager.OnAudioFocusChangeListener registered = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        registered.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        registered.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        registered.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);

        // A ducking loss, a full loss and a gain map to lost true, lost false and gained, in that
        // order.
        assertEquals("[lost true, lost false, gained]", calls.toString());
        assertFalse(calls.contains("lost null"));
    }
}
