/*
 * Shows one image and lets the user drag it with one finger or pinch-zoom it with two. The image
 * comes from a File extra loaded by Picasso, or, when a "name" extra is present, from a database
 * row whose ID is that name. That row is fetched on a worker thread and handed to the ImageView on
 * the UI thread. Touch handling keeps a working matrix and a saved copy. Each move rebuilds the
 * working matrix from the saved copy plus the total offset or scale since the gesture began.
 */
package com.cymetra.scrapcarpda;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import util.DBUtil;
import util.Util;

public class ImagePreviewActivity extends  Activity   implements View.OnTouchListener  {

    private ImageView image_preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        image_preview=findViewById(R.id.image_preview);
        String name=getIntent().getStringExtra("name");
        // With no "name" extra, the caller is expected to pass a File under "file".
        if(name==null){
            File file= (File) getIntent().getSerializableExtra("file");
            Picasso.with(this).load(file).into(image_preview);
        }
        else{
            showpic(name);
        }
        image_preview.setOnTouchListener(this);
    }
    /**
     * name must parse as an integer. Otherwise the NumberFormatException is caught and shown in an
     * alert, like any query or connection error.
     */
    private void showpic( String name){
        new Thread(()->{
            Connection con=null;
            PreparedStatement stmt=null;
            ResultSet res=null;
            try {
                con=DBUtil.getSQLConnection(this,DBUtil.DATA_DB);

                // The database name comes from the "file_db" setting and is joined into the SQL
                // text, while the ID is bound as a parameter. "top 1" limits the loop below to at
                // most one row.
                String sql = "select top 1 Picture,ID from "+getSharedPreferences("db_config", MODE_PRIVATE).getString("file_db", "")+".dbo.UploadPicture where ID=? order by ID desc";
                stmt = con.prepareStatement(sql);

                stmt.setInt(1,Integer.parseInt(name));
                res = stmt.executeQuery();


                while (res.next()) {
                    byte[] buffer = res.getBytes("Picture");
                    // A SQL NULL picture makes getBytes return null, and the resulting exception
                    // is caught below.
                    Bitmap bitmap= BitmapFactory.decodeByteArray(buffer,0,buffer.length,null);
                    // The bitmap is applied on the UI thread because views may only be changed
                    // there.
                    runOnUiThread(()->{
                        image_preview.setImageBitmap(bitmap);
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
                Util.showAlertDialog(this,e.getMessage());

            } finally {
                // Runs after both success and failure, so the connection opened above is handed
                // back in every case.
                DBUtil.close(res, stmt, con);
            }
        }).start();
    }

    private static final int NONE = 0;//初始状态
    private static final int DRAG = 1;//拖动
    private static final int ZOOM = 2;//缩放
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private int mode = NONE;
    /**
     * Finger distance when the pinch started, used as the divisor for the zoom scale.
     */
    private float oriDis = 1f;
    private PointF startPoint = new PointF();
    private PointF midPoint = new PointF();

    /** 两手指的距离 */
    private float distance(MotionEvent event) {

        // Uses pointers 0 and 1, so it is only called once a second finger is down. For example,
        // dx 30 and dy 40 give 50.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return Float.valueOf(String.valueOf(Math.sqrt(x * x + y * y)));
    }


    /** 两手指的中间点 */
    private PointF middle(MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        return new PointF(x / 2, y / 2);
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // MATRIX scale type is needed for setImageMatrix below to take effect.
        image_preview.setScaleType(ImageView.ScaleType.MATRIX);
        ImageView imageView = (ImageView) v;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Starts from the matrix currently displayed, so a drag continues from where the
                // image already sits.
                matrix.set(imageView.getImageMatrix());
                savedMatrix.set(matrix);
                //设置开始点位置
                startPoint.set(event.getX(), event.getY());
                mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oriDis = distance(event);
                // A spread of 10 px or less leaves the mode as DRAG, which also keeps the later
                // scale ratio from dividing by a near-zero distance.
                if (oriDis > 10f) {
                    savedMatrix.set(matrix);
                    midPoint = middle(event);
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the gesture, and moves are ignored until a new first
                // touch.
                mode = NONE;
                break;
            case MotionEvent.ACTION_UP:
                mode = NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                // The offset is total, not per event. A start of (100,200) and a finger at
                // (130,180) translate the saved matrix by (30,-20).
                if (mode == DRAG) {
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                } else if (mode == ZOOM) {
                    float newDist = distance(event);
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);
                        // Fingers spreading from 50 px to 100 px give scale 2, centred on the
                        // midpoint from the pinch start.
                        float scale = (newDist / oriDis);
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                }
                break;
        }
        imageView.setImageMatrix(matrix);
        // Returning true consumes the event so that later MOVE and UP events keep arriving.
        return true;
    }

}
