/*
 * Shows a scan result passed in intent extras: the text under "result" and, when present, a
 * barcode image decoded from the "barcode_bitmap" bytes. The image view is sized from the "width"
 * and "height" extras. With no extras at all, both views keep their layout defaults.
 */
package com.cymetra.scrapcarpda.zxing.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymetra.scrapcarpda.R;

public class ResultActivity extends Activity {

	private ImageView mResultImage;
	private TextView mResultText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);
		Bundle extras = getIntent().getExtras();
		mResultImage = findViewById(R.id.result_image);
		mResultText = findViewById(R.id.result_text);
		if (extras != null) {
			// Missing width or height extras read as 0 from getInt, which gives a zero-sized
			// image.
			int intWidth = extras.getInt("width");
			int intHeight = extras.getInt("height");
			LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(intWidth, intHeight);
			// Margins are converted from dp to pixels, 30 dp on top and 20 dp on each side, so the
			// spacing scales with density; e.g. at density 2.0, 30 dp becomes 60 px.
			lps.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					30, getResources().getDisplayMetrics());
			lps.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					20, getResources().getDisplayMetrics());
			lps.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					20, getResources().getDisplayMetrics());
			mResultImage.setLayoutParams(lps);

			String result = extras.getString("result");
			mResultText.setText(result);

			byte[] compressedBitmap = extras.getByteArray("barcode_bitmap");
			Bitmap barcode = null;
			if (compressedBitmap != null) {
				barcode = BitmapFactory.decodeByteArray(compressedBitmap,0,
						compressedBitmap.length, null);
				// The decoded bitmap is copied as a mutable RGB_565 bitmap before it is displayed.
				barcode = barcode.copy(Bitmap.Config.RGB_565, true);
			}
			// When no bytes were passed, barcode stays null and the image view shows no bitmap.
			mResultImage.setImageBitmap(barcode);
		}
	}
}
