/*
 * A pair of callbacks reporting whether decoding an image produced a ZXing Result.
 */
package com.cymetra.scrapcarpda.zxing.decode;

import com.google.zxing.Result;

public interface DecodeImgCallback {
    void onImageDecodeSuccess(Result result);
    void onImageDecodeFailed();
}
