/*
 * Adapts an Android Bitmap into a ZXing LuminanceSource by reducing each pixel to one byte, stored
 * in a row-major array that the constructor fills once.
 */
package com.cymetra.scrapcarpda.zxing.decode;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

public class BitmapLuminanceSource extends LuminanceSource {

    private byte _bmpByteArray[];

    public BitmapLuminanceSource(Bitmap bitmap) {
        super(bitmap.getWidth(), bitmap.getHeight());
        int[] pix=new int[bitmap.getWidth()*bitmap.getHeight()];
        _bmpByteArray = new byte[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pix, 0, getWidth(), 0, 0, getWidth(), getHeight());
        // Only the lowest byte (blue channel) of each ARGB pixel is kept as luminance
        for (int n=0;n<pix.length;n++)
        {
            _bmpByteArray[n]=(byte)pix[n];
        }
    }

    @Override
    public byte[] getMatrix() {
        return _bmpByteArray;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        // Row y starts at offset y times width: for y=2 on a 100-pixel-wide image, bytes 200 to
        // 299 are copied.
        System.arraycopy(_bmpByteArray, y * getWidth(), row, 0, getWidth());
        return row;
    }
}
