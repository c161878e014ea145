/*
 * Shared base for the screens: onCreate builds the progress hud the subclasses show, takePhoto
 * hands the camera a new MediaStore row and keeps its Uri in photoUri for the request-10 result,
 * and deletePhoto drops one entry from photoList and refreshes photoAdapter, so both fields must
 * be set before those buttons are pressed.
 */
package com.cymetra.scrapcarpda;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.util.LinkedList;

import adapter.PhotoAdapter;

/**
 * Base of every screen: the progress hud, and the photos that the photo screens take, show and
 * upload.
 */
public class BaseActive extends AppCompatActivity {
    KProgressHUD hud;
    LinkedList<File> photoList;
    PhotoAdapter photoAdapter;
    /** The MediaStore row the camera writes the last photo into (request 10). */
    Uri photoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hud = KProgressHUD.create(this);
    }

    /** take_photo_block: the camera writes into a new MediaStore row; onActivityResult gets request 10. */
    public void takePhoto(View view) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, 10);
    }

    /** image_item's photo_delete: its tag is the position in photoList. */
    public void deletePhoto(View view) {
        // The double cast unboxes the tag so the remove(int) overload drops that position; passing
        // the Integer itself would call remove(Object) and find nothing in a list of File.
        photoList.remove((int) (Integer) view.getTag());
        photoAdapter.notifyDataSetChanged();
    }
}
