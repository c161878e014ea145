/*
 * Robolectric tests of three photo screens. CarTakephotoActivity finds a car by scan, collects
 * camera and album photos, refuses album picks it cannot read, uploads to HBSCDFile.UploadPicture
 * with pType 80, then lists, shows and deletes the rows. CarOutsideTakepictureActivity requires
 * position, number and category before uploading to HBSCDOutSidePhoto.UploadPicture, and shows its
 * rows with pType -2. ShowPicturelistActivity writes the pictures matching pType and ID to files
 * for a grid whose taps open ImagePreviewActivity. Connection use is checked by comparing
 * sessions() before an upload with closed(before) after the list reloads.
 */
package com.cymetra.scrapcarpda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

/** Job 11: the photo screens. */
public class PhotoTest extends AppTestBase {
    private static final String FILES = "HBSCDFile.UploadPicture";
    private static final String OUTSIDE = "HBSCDOutSidePhoto.UploadPicture";

    @Test
    public void carTakephotoUploadsCameraAndAlbumPhotosListsAndDeletesThem() throws Exception {
        login(ALL);
        // The returned id is what the upload must store as both bID and BillNo.
        int id = car("B1", "CB1");
        CarTakephotoActivity a = open(CarTakephotoActivity.class);
        // the car panel first shows with a found car
        assertEquals(View.GONE, a.findViewById(R.id.main_content).getVisibility());
        // The scanned code begins with B1, the first argument given to car above.
        scan(a, "B1;;监销");
        until(() -> text(a, R.id.car_car_no).equals("鄂A12345"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_content).getVisibility());
        photo(a);
        // a picked picture with no file path (another documents app, a download by a non-numeric id,
        // an app's provider without _data) is refused with a toast
        String[] providers = {"com.android.externalstorage.documents", "com.android.providers.downloads.documents"};
        for (String authority : providers) {
            ResolveInfo info = new ResolveInfo();
            info.providerInfo = new ProviderInfo();
            info.providerInfo.authority = authority;
            // A resolve entry for PROVIDER_INTERFACE makes the authority count as a documents
            // provider, so DocumentsContract recognises the Uris built below as document Uris.
            shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
        }
        Uri shared = Uri.parse("content://some.app.files/picture/1");
        RoboCursor names = new RoboCursor();
        // The cursor offers only _display_name and no _data column, so no file path can be read
        // for this Uri.
        names.setColumnNames(Arrays.asList("_display_name"));
        names.setResults(new Object[][] {{"1.jpg"}});
        shadowOf(a.getContentResolver()).setCursor(shared, names);
        for (Uri picked : new Uri[] {DocumentsContract.buildDocumentUri(providers[0], "primary:DCIM/1.jpg"),
                DocumentsContract.buildDocumentUri(providers[1], "msf:12"), shared}) {
            // Resetting clears the previous round's toast, so untilToast cannot match a stale one.
            ShadowToast.reset();
            press(a, "相册");
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(picked));
            untilToast("无法读取该图片");
        }
        // All three picks were refused, leaving only the photo added by photo(a).
        assertEquals(1, a.photoList.size());
        // the album: SelectPhoto asks a gallery for a picture (request 2), which answers with its content Uri
        press(a, "相册");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The MediaStore insert yields a content Uri, and the JPEG bytes are written behind it so
        // the picture can be decoded.
        Uri picture = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        try (OutputStream out = a.getContentResolver().openOutputStream(picture)) {
            out.write(jpeg());
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        until(() -> a.photoList.size() == 2);

        press(a, "提交");
        // The first submit is refused until a remark is entered.
        untilDialog("请选择说明");
        type(a, R.id.edit_remark, "左前45度");
        int before = sessions();
        press(a, "提交");
        untilDialog("提交成功");
        // Both photos are stored: pType 80, the car id as bID and as text BillNo, the typed
        // remark, maker u1, and a FileSize equal to the stored bytes.
        assertEquals("2", value("select count(*) from " + FILES + " where pType=80 and bID=? and BillNo=?"
                + " and picRemark='左前45度' and Maker='u1' and FileSize=length(Picture)", id, String.valueOf(id)));
        // The newest row's file name is the car number plus _pz2, the second photo's number.
        assertEquals(id + "|鄂A12345_pz2.jpg", value("select bID||'|'||FileName from " + FILES + " order by ID desc"));
        assertEquals(0, a.photoList.size());

        TableLayout table = a.findViewById(R.id.rdrecord_table);
        // Three children are the header plus one row per uploaded photo; deleting one leaves two.
        until(() -> table.getChildCount() == 3);
        closed(before);
        TableRow row = (TableRow) table.getChildAt(1);
        assertEquals("左前45度", ((TextView) row.getChildAt(3)).getText().toString());
        // 查看图片 hands the car's pictures to ShowPicturelist
        row.getChildAt(7).performClick();
        Intent show = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowPicturelistActivity.class.getName(), show.getComponent().getClassName());
        // Both extras are passed as strings, the car id included.
        assertEquals("80", show.getStringExtra("pType"));
        assertEquals(String.valueOf(id), show.getStringExtra("ID"));
        // 删行, confirmed
        row.getChildAt(6).performClick();
        confirmDelete();
        until(() -> table.getChildCount() == 2);
        // The confirmed delete removed exactly one database row.
        assertEquals("1", value("select count(*) from " + FILES));
    }

    @Test
    public void carOutsideTakepictureNeedsPlaceNumberAndCategoryThenUploadsListsAndDeletes() throws Exception {
        login(ALL);
        CarOutsideTakepictureActivity a = open(CarOutsideTakepictureActivity.class);
        photo(a);
        photo(a);
        // the delete mark of the first photo in the grid (BaseActive.deletePhoto)
        File second = a.photoList.get(1);
        GridView grid = a.findViewById(R.id.grid_photo);
        until(() -> grid.getChildCount() == 2);
        // performClick returns true only when a click listener is attached.
        assertTrue(grid.getChildAt(0).findViewById(R.id.photo_delete).performClick());
        assertEquals(1, a.photoList.size());
        assertEquals(second, a.photoList.get(0));
        idle();
        // After idling, the adapter reports one item, so the grid was refreshed as well as the
        // list.
        assertEquals(1, grid.getAdapter().getCount());

        String[] rules = {"请选择位置", "请选择序号", "请选择说明"};
        int[] fields = {R.id.et_carposition, R.id.et_carno, R.id.et_piccategory};
        String[] values = {"东区3排", "A07", "外观"};
        // Each submit is refused for the next missing field, in the order position, number,
        // category; the loop fills that field before retrying.
        for (int i = 0; i < 3; i++) {
            press(a, "提交");
            untilDialog(rules[i]);
            type(a, fields[i], values[i]);
        }
        type(a, R.id.et_piccontent, "左侧");
        int before = sessions();
        press(a, "提交");
        untilDialog("提交成功");
        // The file name is built from the typed number A07 plus _pz1, and FileSize must equal the
        // stored picture's length.
        assertEquals("东区3排|A07|外观|左侧|A07_pz1.jpg|u1", value("select CarPosition||'|'||CarNo||'|'||PicCategory||'|'"
                + "||PicContent||'|'||FileName||'|'||Maker from " + OUTSIDE + " where FileSize=length(Picture)"));
        // After a successful upload the category is cleared while the number is kept for the next
        // photo.
        assertEquals("", text(a, R.id.et_piccategory));
        assertEquals("A07", text(a, R.id.et_carno));

        TableLayout table = a.findViewById(R.id.rdrecord_table);
        until(() -> table.getChildCount() == 2);
        closed(before);
        TableRow row = (TableRow) table.getChildAt(1);
        String pictureId = value("select ID from " + OUTSIDE);
        // Column 1 of a row shows the database ID of its picture.
        assertEquals(pictureId, ((TextView) row.getChildAt(1)).getText().toString());
        // 查看图片: ShowPicturelist reads the outside photo by its ID
        row.getChildAt(10).performClick();
        Intent show = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowPicturelistActivity.class.getName(), show.getComponent().getClassName());
        // pType -2 makes ShowPicturelist look up an outside photo by the ID extra rather than by
        // bID.
        assertEquals("-2", show.getStringExtra("pType"));
        assertEquals(pictureId, show.getStringExtra("ID"));

        row.getChildAt(9).performClick();
        confirmDelete();
        until(() -> table.getChildCount() == 1);
        assertEquals("0", value("select count(*) from " + OUTSIDE));

        // an insert that fails closes both connections as well
        photo(a);
        type(a, R.id.et_piccategory, "外观");
        // The wait below ends when any newer dialog replaces this one.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        failing(OUTSIDE, () -> {
            press(a, "提交");
            until(() -> ShadowAlertDialog.getLatestAlertDialog() != last);
        });
    }

    @Test
    public void showPicturelistShowsTheRecordsPicturesAndATapPreviewsOne() throws Exception {
        login(ALL);
        byte[] jpeg = jpeg();
        // Only the first two rows match pType 80 and bID 7; the others differ in pType or in bID,
        // so the grid must show exactly two.
        for (Object[] r : new Object[][] {{80, 7}, {80, 7}, {91, 7}, {80, 8}}) {
            sql("insert into " + FILES + "(pType,bID,Picture) values(?,?,?)", r[0], r[1], jpeg);
        }
        sql("insert into " + OUTSIDE + "(CarNo,Picture) values('A1',?)", jpeg);
        sql("insert into " + OUTSIDE + "(CarNo,Picture) values('A2',?)", jpeg);
        // The folder must exist before the screen opens, since it saves the pictures there.
        cameraFolder();
        ShowPicturelistActivity a = open(ShowPicturelistActivity.class, "pType", "80", "ID", "7");
        GridView grid = a.findViewById(R.id.grid_photo);
        until(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 2);
        assertEquals("1.JPG|2.JPG", a.photoList.get(0).getName() + "|" + a.photoList.get(1).getName());
        assertTrue(a.photoList.get(1).length() > 0);
        // This grid is view-only, so the delete mark is hidden.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.photo_delete).getVisibility());

        // tapping a photo opens the preview of its file
        assertTrue(grid.getChildAt(1).findViewById(R.id.photo).performClick());
        Intent preview = shadowOf(a).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview receives the File itself as the serializable extra file.
        assertEquals(a.photoList.get(1), preview.getSerializableExtra("file"));
        ImagePreviewActivity p = Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup().get();
        ImageView image = p.findViewById(R.id.image_preview);
        // Picasso hands its results over in 200 ms batches: let the (Robolectric) clock run while waiting
        until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return image.getDrawable() instanceof BitmapDrawable;
        });
        // 64 is the width of the bitmap jpeg() encodes, so the preview holds the picture at its
        // full size.
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // pType -2: one outside photo, by its own ID
        ShowPicturelistActivity outside = open(ShowPicturelistActivity.class, "pType", "-2", "ID", "2");
        GridView outsideGrid = outside.findViewById(R.id.grid_photo);
        until(() -> outsideGrid.getVisibility() == View.VISIBLE && outsideGrid.getChildCount() == 1);
        // The single outside picture is named 2.JPG, matching the requested ID 2.
        assertEquals("2.JPG", outside.photoList.get(0).getName());
    }

    /** The handheld's camera folder, where ShowPicturelist saves the pictures (the app never creates it). */
    private static void cameraFolder() {
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").mkdirs();
    }

    private static void confirmDelete() {
        // The positive button confirms the delete; idle then runs the work it posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 64 by 48 bitmap compressed at quality 90 gives a small valid JPEG that both the
        // upload and Picasso can decode.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

}
