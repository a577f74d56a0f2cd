/*
 * Shows a list of image paths as thumbnails, one image_uploaded cell per entry. It uses the
 * caller's list directly, so appended paths appear once the caller notifies. Each bind builds the
 * thumbnail again with Utility.generateThumbnail on the thread that binds the row.
 */
package com.calrorex.stemwizard.appAdapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calrorex.stemwizard.R;
import com.calrorex.stemwizard.utility.Utility;

import java.util.ArrayList;
import java.util.List;

public class ImageListAapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Not copied; null entries still count toward getItemCount.
     */
    private final List<String> mData;

    public ImageListAapter(ArrayList<String> data) {
        mData = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_uploaded, parent, false);
        return new ImageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ImageViewHolder uploadedFIleImageHolder = (ImageViewHolder) holder;
        // Null paths clear the recycled ImageView, so it shows no earlier entry's bitmap.
        if (mData.get(position) != null) {
            uploadedFIleImageHolder.imageView.setImageBitmap(Utility.generateThumbnail(mData.get(position)));
        } else {
            uploadedFIleImageHolder.imageView.setImageBitmap(null);
        }

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Holds the single ImageView, looked up once per inflated cell.
     */
    static class ImageViewHolder extends RecyclerView.ViewHolder {

        final View v;
        final ImageView imageView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            v = itemView;
            imageView = (ImageView) v.findViewById(R.id.imageView);
        }
    }
}
