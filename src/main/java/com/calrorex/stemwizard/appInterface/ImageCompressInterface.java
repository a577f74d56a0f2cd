/*
 * Callback receiving the file path of a compressed image.
 */
package com.calrorex.stemwizard.appInterface;

public interface ImageCompressInterface {
    void onImageCompressed(String imagePath);
}
