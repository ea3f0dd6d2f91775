/*
 * Maps between item indexes and pixel coordinates for a row or column of items described by a
 * com.rd.draw.data.a_2. g and h give an item's x and y, choosing between the main-axis value and
 * the fixed cross-axis value by data.g(), and a returns whichever lies on the main axis. d
 * hit-tests a touch point back to an index, and e turns a position and offset into a target index
 * and a progress clamped to [0, 1], mirroring the index for RTL.
 */
package com.rd.e;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Calculates x and y coordinates of views using position, radius and stroke etc.
 */

public class a_2 {

    public static int a(@Nullable com.rd.draw.data.a_2 data, int position) {

        int coordinate = 0;

        if (data == null) {
            return coordinate;

        } else if (data.g() == com.rd.draw.data.b_2.HORIZONTAL) {
            return g(data, position);

        } else {
            return h(data, position);
        }
    }

    /**
     * Walks slots along the main axis: the first is 2*radius + stroke/2 + gap/2 wide, later ones
     * use the full gap, and the cross coordinate must lie in [0, length]. With radius 6, stroke 2,
     * gap 4 the slots are [0, 15] and [15, 32]; 15 hits index 0 because earlier slots are tested
     * first. Returns -1 outside every slot.
     */
    private static int b(@NonNull com.rd.draw.data.a_2 data, float xAxis, float yAxis) {
        int count = data.c();
        final int radius = data.m();
        final int stroke = data.s();
        final int gap = data.h();
        int length;

        if (data.g() == com.rd.draw.data.b_2.HORIZONTAL) {
            length = data.d();
        } else {
            length = data.v();
        }

        int start = 0;
        for (int i = 0; i < count; i++) {
            int offset = i > 0 ? gap : (gap / 2);
            int end = start + ((radius * 2) + (stroke / 2) + offset);
            boolean xVal = xAxis >= start && xAxis <= end;
            boolean yVal = yAxis >= (0) && yAxis <= length;

            if (xVal && yVal) {
                return i;
            } else {
                start = end;
            }
        }

        return -1;
    }

    /**
     * Consecutive values differ by 2*radius + padding + 2*(stroke/2): with stroke 2, radius 6,
     * padding 4, index 0 gives 7 and index 1 gives 25. An index outside [0, count) returns the
     * last value plus radius + padding + stroke/2, 36 for two items, plus 2*radius more (48) when
     * data.b() is DROP.
     */
    private static int c(@NonNull com.rd.draw.data.a_2 data, int position) {

        int offset = 0;
        final int count = data.c();
        final int radius = data.m();
        final int stroke = data.s();
        final int padding = data.h();

        for (int i = 0; i < count; i++) {
            final int value = (stroke / 2) + (radius) + offset;
            if (position == i) {
                return value;
            } else {
                offset = value + (radius + padding + (stroke / 2));
            }
        }

        if (data.b() == com.rd.b.d.a_2.DROP) {
            offset = offset + radius * 2;
        }

        return offset;
    }

    /**
     * For vertical layouts x and y are swapped so b always gets the main-axis coordinate first;
     * null data gives -1.
     */
    public static int d(@Nullable com.rd.draw.data.a_2 data, float x, float y) {

        int touchIndex = -1;
        if (data == null) {
            return touchIndex;

        } else if (data.g() == com.rd.draw.data.b_2.HORIZONTAL) {
            return b(data, x, y);

        } else {
            return b(data, y, x);
        }
    }

    /**
     * Example without RTL: selection 2, position 2, offset 0.3 returns (3, 0.3); position 1,
     * offset 0.3 leaves the selection at 2 and returns (1, 0.7).
     */
    public static Pair<Integer, Float> e(
            @NonNull com.rd.draw.data.a_2 data,
            int position,
            float positionOffset,
            boolean isRtl) {

        final int count = data.c();
        int selectedPosition = data.q();

        if (isRtl) {
            // Mirrors the index: with count 5, position 1 becomes 3.
            position = (count - 1) - position;
        }

        if (position < 0) {
            position = 0;

        } else if (position > count - 1) {
            position = count - 1;
        }

        // Without RTL, the position is passed to data.V and becomes the selection when it is ahead
        // of it or more than one item behind.
        if (position > selectedPosition || (isRtl && position - 1 < selectedPosition) || (!isRtl && position + 1 < selectedPosition)) {
            data.V(position);
            selectedPosition = position;
        }

        // At the selected item with a nonzero offset, the target is the neighbour in reading
        // direction and the offset is kept; otherwise the offset is inverted as 1 - offset.
        if (selectedPosition == position && positionOffset != 0) {
            if (isRtl) {
                position = position - 1;
            } else {
                position = position + 1;
            }
        } else {
            positionOffset = 1 - positionOffset;
        }

        if (positionOffset > 1) {
            positionOffset = 1;

        } else if (positionOffset < 0) {
            positionOffset = 0;
        }

        return new Pair<>(position, positionOffset);
    }

    /**
     * Cross-axis value: one radius, or three for DROP, e.g. 6 or 18 for radius 6.
     */
    private static int f(@NonNull com.rd.draw.data.a_2 data) {
        int length = data.m();
        if (data.b() == com.rd.b.d.a_2.DROP) {
            length += data.m() * 2;
        }

        return length;
    }

    public static int g(@Nullable com.rd.draw.data.a_2 data, int position) {
        if (data == null) {
            return 0;
        }

        final int offset;

        if (data.g() == com.rd.draw.data.b_2.HORIZONTAL) {
            offset = c(data, position);
        } else {
            offset = f(data);
        }

        // data.j() is added to the result from either branch.
        return offset + data.j();
    }

    public static int h(@Nullable com.rd.draw.data.a_2 data, int position) {
        if (data == null) {
            return 0;
        }

        final int offset;

        if (data.g() == com.rd.draw.data.b_2.HORIZONTAL) {
            offset = f(data);
        } else {
            offset = c(data, position);
        }

        // data.l() is added the same way for y.
        return offset + data.l();
    }
}
