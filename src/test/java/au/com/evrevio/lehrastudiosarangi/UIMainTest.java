/*
 * Draws the VolumeMeter from UIMain's layout into a bitmap and checks the colours of fixed pixels.
 * It then calls setAngle(90) and checks that the volume arm moved from pointing up to pointing
 * right.
 */
package au.com.evrevio.lehrastudiosarangi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UIMainTest {

    /**
     * The bitmap takes the view's laid-out size, so it needs a view that setup() has already
     * measured.
     */
    private static Bitmap draw(VolumeMeter meter) {
        Bitmap bitmap = Bitmap.createBitmap(meter.getWidth(), meter.getHeight(), Bitmap.Config.ARGB_8888);
        meter.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void volumeMeterDrawsDialClippedByMaskAndTurns() {
        UIMain activity = Robolectric.buildActivity(UIMain.class).setup().get();
        VolumeMeter meter = (VolumeMeter) activity.findViewById(R.id.volumeMeter);
        // A width of 128 puts the dial's centre at (64, 64), which the pixel checks below rely on.
        assertEquals(128, meter.getWidth());

        Bitmap still = draw(meter);
        assertEquals(0xFF202020, still.getPixel(2, 2));     // background, outside the mask
        assertEquals(0xFFB0B0B0, still.getPixel(64, 64));   // playbar_empty over volume
        assertEquals(0xFFFF8800, still.getPixel(64, 20));   // volume, pointing up
        // Zero is fully transparent: the new bitmap starts cleared and the mask leaves this pixel
        // undrawn.
        assertEquals(0, still.getPixel(110, 64));           // cut by the mask, nothing behind

        meter.setAngle(90);
        Bitmap turned = draw(meter);
        assertEquals(0xFFFF8800, turned.getPixel(108, 64)); // volume, pointing right
        // After the turn, the arm no longer covers the upper point, while the centre keeps
        // playbar_empty's colour.
        assertNotEquals(0xFFFF8800, turned.getPixel(64, 20));
        assertEquals(0xFFB0B0B0, turned.getPixel(64, 64));
    }
}
