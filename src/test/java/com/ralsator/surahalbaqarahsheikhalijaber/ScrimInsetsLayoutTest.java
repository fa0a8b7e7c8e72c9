/*
 * Checks that ScrimInsetsFrameLayout and ScrimInsetsLinearLayout, given a red insetForeground,
 * paint it only over the system-window insets. drawCornerAndCentre applies insets of 10 at the top
 * and 20 at the bottom to a 100×100 layout, draws it, and samples three pixels in the column at
 * x=50.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {

    private static final int SCRIM = 0xFFFF0000;

    private static int[] drawCornerAndCentre(ViewGroup layout) {
        // The insets are dispatched before measure and draw, so they are known when the layout
        // paints.
        layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 10, 0, 20)).build());
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // y=5 lies in the top band (rows 0–9), y=50 in the content, and y=90 in the bottom band
        // (rows 80–99).
        return new int[]{bitmap.getPixel(50, 5), bitmap.getPixel(50, 50), bitmap.getPixel(50, 90)};
    }

    @Test
    public void bothLayoutsPaintTheScrimOverTheInsetsOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The attribute gives both layouts the same scrim colour as SCRIM, so the assertions can
        // compare pixels exactly.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#FFFF0000").build();
        int[] frame = drawCornerAndCentre(new ScrimInsetsFrameLayout(activity, attrs));
        int[] linear = drawCornerAndCentre(new ScrimInsetsLinearLayout(activity, attrs));
        for (int[] pixels : new int[][]{frame, linear}) {
            assertEquals(SCRIM, pixels[0]);
            // Nothing else draws in the centre, so that pixel of the new bitmap stays 0
            // (transparent).
            assertEquals(Color.TRANSPARENT, pixels[1]);
            assertEquals(SCRIM, pixels[2]);
        }
    }
}
