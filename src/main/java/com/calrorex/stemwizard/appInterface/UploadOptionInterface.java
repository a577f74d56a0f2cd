/*
 * Callbacks choosing gallery or camera as the source for a file entry.
 */
package com.calrorex.stemwizard.appInterface;

import com.calrorex.stemwizard.dao.FileInfo;

public interface UploadOptionInterface {
    void chooseFromGallery(FileInfo mFileInfo);

    void onTakePhoto(FileInfo mFileInfo);
}
