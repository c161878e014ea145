/*
 * Checks that a QR label saved as a picture comes back unchanged through the scanner's album path.
 * The test encodes a label as a QR bitmap and writes it as a PNG to the app cache. It then taps
 * scan on CarPreActivity, builds the CaptureActivity from the intent that was started, and taps
 * the album button. It answers the album's content request with the PNG's file URI and reads the
 * finished activity's result.
 */
package com.cymetra.scrapcarpda;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.cymetra.scrapcarpda.zxing.activity.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Native graphics mode gives Bitmap real pixels and real PNG compression, so the decoder reads
 * actual image data.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest extends AppTestBase {
    @Test
    public void readsALabelFromAPictureInTheAlbum() throws Exception {
        // The label has semicolon-separated fields, one of them empty, and non-ASCII text, so the
        // round trip also checks that the UTF-8 hint below holds.
        String label = "B2026001;;监销;鄂A12345;蓝色;小型轿车;白色;LFV000111;E1;2026-12-01";
        BitMatrix qr = new QRCodeWriter().encode(label, BarcodeFormat.QR_CODE, 300, 300,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // Copies each QR module one to one into the bitmap; both are 300 by 300, so no scaling is
        // needed.
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                picture.setPixel(x, y, qr.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File png = new File(app.getCacheDir(), "label.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        login(ALL);
        CarPreActivity screen = open(CarPreActivity.class);
        click(screen, R.id.scan);
        until(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        // The scan screen must be started for a result under request code 999.
        assertEquals(999, scan.requestCode);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        ArrayList<View> album = new ArrayList<>();
        // Finds the album control by its visible text; get(0) fails if no view shows it.
        capture.getWindow().getDecorView().findViewsWithText(album, "相册", View.FIND_VIEWS_WITH_TEXT);
        album.get(0).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Answers the picker as a gallery would, handing back a file URI to the PNG written above.
        shadowOf(capture).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        until(capture::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        // The decoded text comes back in the SCAN_RESULT extra and must match the encoded label
        // character for character.
        assertEquals(label, shadowOf(capture).getResultIntent().getStringExtra("SCAN_RESULT"));
    }
}
