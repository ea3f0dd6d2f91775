/*
 * Styles a Fresco drawee view on Android P and later: the image is center-cropped around its
 * middle, and when rounding is already set up, the corners are painted over in opaque white.
 */
package app.selection;

import android.graphics.PointF;
import android.os.Build;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

public class ImageHierarchyHelper {
    public static void applyImageStyle(SimpleDraweeView draweeView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            GenericDraweeHierarchy hierarchy = draweeView.getHierarchy();
            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            hierarchy.setActualImageFocusPoint(new PointF(0.5f, 0.5f));
            RoundingParams rounding = hierarchy.getRoundingParams();

            if (rounding != null) {
                rounding.setOverlayColor(0xFFFFFFFF);
                // The changed rounding params are set back on the hierarchy so the change takes
                // effect.
                hierarchy.setRoundingParams(rounding);
            }
        }
    }
}
