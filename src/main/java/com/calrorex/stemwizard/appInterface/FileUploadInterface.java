package com.calrorex.stemwizard.appInterface;

import com.calrorex.stemwizard.dao.FileInfo;

/**
 * Callback used when a file upload is requested for a row.
 */
public interface FileUploadInterface {
    /**
     * positon is the row's index in the adapter list.
     */
    void onUploadImage(FileInfo mFileInfo, int positon);
}
