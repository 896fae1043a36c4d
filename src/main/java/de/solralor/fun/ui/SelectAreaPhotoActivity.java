package de.solralor.fun.ui;

/**
 * The HD build's screen for a picked photo; it takes the same extras and shows the photo.
 */
public class SelectAreaPhotoActivity extends PreviewMontageImageActivity {
}
