/*
 * Robolectric tests that pin small helpers to fixed inputs and exact outputs. They cover duration,
 * size and percent text, and a string-keyed map written to one Parcel and read back. They also
 * check how audio focus codes map to gain and loss callbacks, and horizontal edge detection in the
 * web view. The last test covers a RecyclerView decoration that reserves and paints dividers only
 * around rows whose holder asks for one. The tests share nothing but the application context, so
 * they can run in any order.
 */
package com.mivorio.dev137436.app344417;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void formatsDurationsAndSizes() {
        // 3725 seconds are 1 hour (3600), 2 minutes (120) and 5 seconds, giving 1:02:05. Below an
        // hour, as with 125 giving 2:05, no hour field is printed.
        assertEquals("1:02:05", FormatUtils.formatDuration(3725));
        assertEquals("2:05", FormatUtils.formatDuration(125));
        // A negative count is expected to print as zero, and 999 milliseconds as 0:00, so a part
        // second is dropped rather than rounded up.
        assertEquals("0:00", FormatUtils.formatDuration(-4));
        assertEquals("0:00", FormatUtils.formatMillis(999));
        // 524288 is half of 1048576 and 3145728 is three times it, so both numbers print in
        // megabytes, the unit chosen for the total.
        assertEquals("0.5 of 3.0 MB", FormatUtils.formatBytesWithTotal(context, 524288, 3145728, "%.1f of %.1f %s"));
        assertEquals("2.0 KB", FormatUtils.formatBytes(context, 2048, "%.1f %s"));
        // A null context is accepted and still formats, while zero bytes, even with a context,
        // gives the unknown marker instead of a number.
        assertEquals("12.0 bytes", FormatUtils.formatBytes(null, 12, "%.1f %s"));
        assertEquals("<unknown> bytes", FormatUtils.formatBytes(context, 0, "%.1f %s"));
        assertEquals("50%", FormatUtils.formatPercent(1, 2));
    }

    @Test
    public void parcelableMapSurvivesAParcel() {
        Map<String, Bundle> map = new HashMap<>();
        Bundle value = new Bundle();
        value.putString("k", "v");
        map.put("one", value);
        Parcel parcel = Parcel.obtain();
        ParcelableMapUtils.writeParcelableMap(map, parcel);
        // A second, empty map is written straight after the first. The first read must therefore
        // consume exactly its own entries and leave the parcel at the start of the next map.
        ParcelableMapUtils.writeParcelableMap(new HashMap<String, Bundle>(), parcel);
        // Rewinding is needed because otherwise reading would begin past the written data.
        parcel.setDataPosition(0);
        Map<String, Bundle> read = ParcelableMapUtils.readParcelableMap(parcel, Bundle.class);
        assertEquals("v", read.get("one").getString("k"));
        assertTrue(ParcelableMapUtils.readParcelableMap(parcel, Bundle.class).isEmpty());
        parcel.recycle();
    }

    @Test
    public void focusCodesMapToGainAndLoss() {
        final List<String> heard = new ArrayList<>();
        AudioFocusHandler handler = new AudioFocusHandler(context, new FocusListener() {
            @Override public void onFocusGain() { heard.add("gain"); }
            @Override public void onFocusLoss(boolean canDuck) { heard.add(canDuck ? "duck" : "loss"); }
        });
        handler.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        handler.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        handler.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        handler.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        handler.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // The expected list shows that a transient gain produces no callback, and that both the
        // transient and the full loss report loss without ducking.
        assertEquals("[duck, loss, loss, gain]", heard.toString());
    }

    @Test
    public void webViewReportsItsHorizontalEdges() {
        final int[] offset = {0};
        // The overrides fix the scroll metrics at a range of 1200 and a visible extent of 1000, so
        // the content can move 200 pixels horizontally.
        ExtendedWebView view = new ExtendedWebView(context) {
            @Override protected int computeHorizontalScrollOffset() { return offset[0]; }
            @Override protected int computeHorizontalScrollRange() { return 1200; }
            @Override protected int computeHorizontalScrollExtent() { return 1000; }
        };
        assertFalse(view.canScrollInDirection(-1));
        assertTrue(view.canScrollInDirection(1));
        // At 199, one pixel short of the 200 limit, the view is still expected to report no room
        // to the right, so a position within one pixel of the end counts as the edge.
        offset[0] = 199;
        assertTrue(view.canScrollInDirection(-1));
        assertFalse(view.canScrollInDirection(1));
    }

    /**
     * The holder's divider answer is fixed when it is built, which lets the adapter choose per
     * view type which rows ask for a divider.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerAware {
        final boolean divider;
        Holder(View v, boolean divider) { super(v); this.divider = divider; }
        @Override public boolean isDividerEnabled() { return divider; }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dividersOnlyBeforeRowsThatAskForThem() {
        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        recycler.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
                View v = new View(context);
                v.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
                return new Holder(v, type == 1);
            }
            @Override public void onBindViewHolder(Holder holder, int position) { }
            // Only position 2 has view type 1, so only the third row's holder asks for a divider.
            @Override public int getItemViewType(int position) { return position == 2 ? 1 : 0; }
            @Override public int getItemCount() { return 4; }
        });
        // Measuring and laying out by hand creates the four 10-pixel rows as children, which
        // getItemOffsets needs, and 400 pixels leave room for all of them.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 100, 400);
        SelectiveDividerItemDecoration decoration =
            new SelectiveDividerItemDecoration(context, null, RecyclerView.VERTICAL);
        // One material padding is the unit the asserted offsets are compared against.
        int pad = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        int[] tops = new int[4];
        int[] bottoms = new int[4];
        for (int i = 0; i < 4; i++) {
            Rect rect = new Rect();
            decoration.getItemOffsets(rect, recycler.getChildAt(i), recycler, null);
            tops[i] = rect.top;
            bottoms[i] = rect.bottom;
        }
        // The offsets require no gap above the first row and exactly one padding above the second.
        // The divider row needs at least one padding, to fit the divider as well. The row after it
        // gets none, and the last row gets one padding underneath.
        assertEquals(0, tops[0]);
        assertEquals(pad, tops[1]);
        assertTrue(tops[2] >= pad);
        assertEquals(0, tops[3]);
        assertEquals(pad, bottoms[3]);

        // Drawn, the divider fills the end of the gap reserved above its row, not the row's top.
        recycler.addItemDecoration(decoration);
        // Once the decoration is added, measuring and laying out again lets the reserved gaps push
        // the rows down before anything is drawn.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 100, 400);
        // The bitmap has the recycler's size, so row coordinates are also pixel coordinates.
        Bitmap bitmap = Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888);
        decoration.onDraw(new Canvas(bitmap), recycler, null);
        int top = recycler.getChildAt(2).getTop();
        assertTrue(Color.alpha(bitmap.getPixel(50, top - 1)) > 0);
        // The row's own first pixel stays fully transparent, which reads as 0 in ARGB_8888.
        assertEquals(0, bitmap.getPixel(50, top));
    }
}
