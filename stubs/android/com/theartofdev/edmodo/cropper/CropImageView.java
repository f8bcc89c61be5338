/*
 * Stand-in for the image cropper library: only the guideline setting that the app passes.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
