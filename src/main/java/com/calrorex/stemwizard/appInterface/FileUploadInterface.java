package com.calrorex.stemwizard.appInterface;

import com.calrorex.stemwizard.dao.FileInfo;

/**
 * Callback used when a file upload is requested for a row.
 */
public interface FileUploadInterface {
    /**
     * fileType is the list the row belongs to: HomeTabActivity.ISEF_FILE, COMMON_FILE or
     * REQUIRED_FILE.
     */
    void onUploadImage(FileInfo mFileInfo, int fileType);
}
