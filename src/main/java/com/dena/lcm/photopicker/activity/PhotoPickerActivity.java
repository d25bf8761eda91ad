/*
 * Lets the user pick one image from the device's media store. onCreate first fills mImagePaths
 * from a query. It then builds a three-column GridView: the adapter reads that same list, and the
 * click handler returns the tapped path. The list is filled once and not changed afterwards, so
 * adapter positions and click positions point at the same entries.
 */
package com.dena.lcm.photopicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the device's images, newest first, in a grid. Tapping one finishes with RESULT_OK and its
 * file path in the result extra "imagePath"; going back finishes with RESULT_CANCELED.
 */
public class PhotoPickerActivity extends Activity {
    public static final String EXTRA_IMAGE_PATH = "imagePath";
    private static final int COLUMN_COUNT = 3;

    /**
     * Shared by the adapter and the click handler; cell n in the grid is index n here.
     */
    private List<String> mImagePaths = new ArrayList<>();
    private int mItemSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the adapter is set, so the grid's first getCount already sees every loaded
        // path.
        loadImagePaths();

        // A gap of two density-independent pixels; at density 3 this is 6 px.
        int spacing = (int) (2 * getResources().getDisplayMetrics().density);
        // Side of each square cell: the screen width minus the two gaps, split in three. For a
        // 1080 px screen at density 3, (1080 - 6 * 2) / 3 = 356 px.
        mItemSize = (getResources().getDisplayMetrics().widthPixels - spacing * (COLUMN_COUNT - 1)) / COLUMN_COUNT;
        GridView gridView = new GridView(this);
        gridView.setNumColumns(COLUMN_COUNT);
        gridView.setHorizontalSpacing(spacing);
        gridView.setVerticalSpacing(spacing);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setAdapter(new ImageAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra(EXTRA_IMAGE_PATH, mImagePaths.get(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        setContentView(gridView);
    }

    private void loadImagePaths() {
        // Only the file path column is requested, and rows come newest first by DATE_ADDED.
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves the list empty, so the grid shows no cells.
        if (cursor == null) {
            return;
        }
        try {
            int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            while (cursor.moveToNext()) {
                String path = cursor.getString(dataIndex);
                // Rows whose path is null or whose file is no longer on disk are skipped, so every
                // listed path existed at load time.
                if (path != null && new File(path).exists()) {
                    mImagePaths.add(path);
                }
            }
        } finally {
            // Closed even if reading a row throws.
            cursor.close();
        }
    }

    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mImagePaths.size();
        }

        @Override
        public String getItem(int position) {
            return mImagePaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is a recycled cell that this method made, so it is already an ImageView
            // of the right size; only new cells get the layout and scale settings.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(PhotoPickerActivity.this);
                imageView.setLayoutParams(new AbsListView.LayoutParams(mItemSize, mItemSize));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            // Glide loads into the view asynchronously; when a view is reused for another
            // position, the new request replaces the earlier one for that view.
            Glide.with(PhotoPickerActivity.this).load(new File(getItem(position))).centerCrop().into(imageView);
            return imageView;
        }
    }
}
