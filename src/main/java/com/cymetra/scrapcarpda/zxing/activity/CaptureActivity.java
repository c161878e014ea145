/*
 * QR scanner screen. When the preview surface exists, surfaceCreated opens the camera and starts
 * preview callbacks; each frame passes the decoding flag so at most one worker thread decodes at a
 * time, while the album path decodes a down-sampled picture on its own thread. Both paths use
 * decode and report through onImageDecodeSuccess, which returns the text and finishes, or
 * onImageDecodeFailed, which only toasts. The camera is released when the surface goes away.
 */
package com.cymetra.scrapcarpda.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.cymetra.scrapcarpda.R;
import com.cymetra.scrapcarpda.zxing.decode.BitmapLuminanceSource;
import com.cymetra.scrapcarpda.zxing.decode.DecodeImgCallback;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a QR code from the camera's preview frames or from a picture picked from the album, and
 * finishes with RESULT_OK and the text under "SCAN_RESULT" (UserBaseActive.ScanBarcode, request 999).
 * Without a camera only the album works.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback, DecodeImgCallback {
    private static final int REQUEST_ALBUM = 1;

    private Camera camera;
    private Camera.Size previewSize;
    /** Set while a frame is being decoded; frames arriving meanwhile are skipped. */
    private volatile boolean decoding = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        ((SurfaceView) findViewById(R.id.capture_preview)).getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() gives the first back-facing camera and null when there is none; that
            // case returns with no preview, leaving the album.
            camera = Camera.open();
            if (camera == null) {
                return;
            }
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            // Read after the parameters are applied; onPreviewFrame needs this size to interpret
            // the frame bytes.
            previewSize = camera.getParameters().getPreviewSize();
            // Rotates only the displayed preview for a portrait screen; the frame bytes keep the
            // sensor's layout, and QR codes are read in any orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure releases whatever was opened so the camera is not held, and points the
            // user to the album.
            releaseCamera();
            Toast.makeText(this, "无法打开相机，请从相册选择", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (decoding) {
            return;
        }
        // Set on the callback thread before the worker starts, so frames arriving during a decode
        // return at once; the worker clears it when done, hit or miss.
        decoding = true;
        int width = previewSize.width;
        int height = previewSize.height;
        new Thread(() -> {
            // The whole frame is the crop area; PlanarYUVLuminanceSource reads the first width ×
            // height bytes as luminance, which is the Y plane of the default NV21 preview data.
            Result result = decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
            if (result != null) {
                onImageDecodeSuccess(result);
            }
            decoding = false;
        }).start();
    }

    /** null when the picture holds no readable QR code. */
    private Result decode(LuminanceSource source) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Labels are printed with UTF-8 QR text (Util.printCarBarcode).
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (Exception e) {
            // Not found, checksum and format errors all come back as null.
            return null;
        }
    }

    public void openAlbum(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_ALBUM);
    }

    public void goback(View view) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful album pick with a content Uri goes on; a cancelled pick leaves the
        // screen scanning.
        if (requestCode != REQUEST_ALBUM || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        new Thread(() -> {
            try {
                // Camera photos are scaled down to about 1000 pixels a side before decoding.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(in, null, options);
                }
                // E.g. 4000 × 3000 gives 4000 / 1000 = 4, a bitmap of about 1000 × 750; a long
                // side under 2000 pixels gives 1, decoded at full size.
                options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 1000);
                options.inJustDecodeBounds = false;
                Bitmap bitmap;
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                }
                Result result = decode(new BitmapLuminanceSource(bitmap));
                if (result != null) {
                    onImageDecodeSuccess(result);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached when no code is found or anything above throws, so each album pick ends in
            // either a result or a toast.
            onImageDecodeFailed();
        }).start();
    }

    @Override
    public void onImageDecodeSuccess(Result result) {
        runOnUiThread(() -> {
            // A second success posted before the screen is gone, e.g. from the album and a preview
            // frame, is ignored so the result is set once.
            if (isFinishing()) {
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("SCAN_RESULT", result.getText());
            setResult(RESULT_OK, intent);
            finish();
        });
    }

    @Override
    public void onImageDecodeFailed() {
        runOnUiThread(() -> Toast.makeText(this, "未识别到二维码", Toast.LENGTH_SHORT).show());
    }
}
