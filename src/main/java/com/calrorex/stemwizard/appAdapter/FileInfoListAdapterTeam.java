/*
 * Binds a list of FileInfo entries to row_fileinfo cards in a RecyclerView. Each card's status
 * icon comes from the entry's doc_status, and its label from the category name or the ISEF form. A
 * tap reports the entry and this adapter's fileType to the FileUploadInterface set through
 * setOnFileUploadListner. fileType also decides whether approved entries keep their upload icon.
 * The adapter keeps the caller's list, so callers change that list and then notify.
 */
package com.calrorex.stemwizard.appAdapter;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.calrorex.stemwizard.HomeTabActivity;
import com.calrorex.stemwizard.R;
import com.calrorex.stemwizard.appInterface.FileUploadInterface;
import com.calrorex.stemwizard.dao.FileInfo;
import com.calrorex.stemwizard.webservice.AppController;

import java.util.ArrayList;
import java.util.List;

public class FileInfoListAdapterTeam extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list, stored without copying; null entries are allowed and bind nothing.
     */
    private final List<FileInfo> mData;
    private ImageLoader mImageLoader;
    /**
     * Must be set before any card is tapped, because the click listener calls it without a null
     * check.
     */
    private FileUploadInterface mFileUploadInterface;
    private int lastPosition = -1;
    /**
     * Compared with HomeTabActivity.REQUIRED_FILE and passed back on every tap.
     */
    int fileType;


    public FileInfoListAdapterTeam(ArrayList<FileInfo> data, int fileType) {
        mData = data;
        this.fileType=fileType;
    }

    public void setOnFileUploadListner(FileUploadInterface fileUploadInterface) {
        mFileUploadInterface = fileUploadInterface;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_fileinfo, parent, false);
        return new FileInfoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final FileInfo fileInfo = mData.get(position);
        FileInfoViewHolder fileInfoViewHolder = (FileInfoViewHolder) holder;
        if (fileInfo != null) {
            // Fetched once from AppController on the first non-null bind and then reused.
            if (mImageLoader == null) mImageLoader = AppController.getInstance().getImageLoader();
            if (TextUtils.isEmpty(fileInfo.getFile_name())||fileInfo.getFile_name().equals("Upload file")) {
                fileInfoViewHolder.uploadedImage.setVisibility(View.GONE);
            } else {
                fileInfoViewHolder.uploadedImage.setVisibility(View.GONE);
            }
            // Set back to visible on every bind, because a recycled holder may still carry the
            // GONE set for an approved entry.
            fileInfoViewHolder.uploadIcon.setVisibility(View.VISIBLE);


            // SUBMITTED and NOTAPPROVED share the waiting icon; any other status string falls to
            // the not-submitted icon.
            switch (fileInfo.getDoc_status()) {
                case "SUBMITTED":
                    fileInfoViewHolder.categoryIcon.setImageResource(R.mipmap.home_activity_waiting);
                    break;
                case "APPROVED":
                    fileInfoViewHolder.categoryIcon.setImageResource(R.mipmap.home_activity_approved);
                    // Approved entries stay re-uploadable only in the required files.
                    if(HomeTabActivity.REQUIRED_FILE!=fileType)
                    {
                        fileInfoViewHolder.uploadIcon.setVisibility(View.GONE);
                    }
                    break;
                case "NOTAPPROVED":
                    fileInfoViewHolder.categoryIcon.setImageResource(R.mipmap.home_activity_waiting);
                    break;
                default:
                    fileInfoViewHolder.categoryIcon.setImageResource(R.mipmap.home_activity_not_submitted);
                    break;
            }

            // Uses the same rule as the upload screen: "0" shows the category name, and any other
            // value shows the isef_forms text.
            if (fileInfo.getIsef_forms().equals("0")) {
                fileInfoViewHolder.fileType.setText(fileInfo.getCategory_name());
            } else {
                fileInfoViewHolder.fileType.setText(fileInfo.getIsef_forms());
            }
            // A new listener on each bind captures this position's entry, so a recycled card
            // reports the entry it now shows.
            fileInfoViewHolder.card_view.setOnClickListener(new onUploadImageClickListner(fileInfo));


        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Caches the row's views, so each lookup happens once per inflated row.
     */
    static class FileInfoViewHolder extends RecyclerView.ViewHolder {

        final View v;
        final NetworkImageView uploadedImage;
        final ImageView uploadIcon;
        final ImageView categoryIcon;
        final TextView fileType;
        final CardView card_view;

        public FileInfoViewHolder(View itemView) {
            super(itemView);
            v = itemView;
            uploadedImage = (NetworkImageView) v.findViewById(R.id.uploadedImage);
            uploadIcon = (ImageView) v.findViewById(R.id.uploadIcon);
            fileType = (TextView) v.findViewById(R.id.fileType);
            categoryIcon = (ImageView) v.findViewById(R.id.categoryIcon);
            card_view=(CardView)v.findViewById(R.id.card_view);

        }
    }


    /**
     * fileType is read from the adapter when the card is clicked, not captured at bind time.
     */
    private class onUploadImageClickListner implements View.OnClickListener {


        final FileInfo fileInfo;

        public onUploadImageClickListner(FileInfo fileInfo) {
            this.fileInfo = fileInfo;
        }

        @Override
        public void onClick(View view) {
            mFileUploadInterface.onUploadImage(fileInfo,fileType);
        }
    }
}
