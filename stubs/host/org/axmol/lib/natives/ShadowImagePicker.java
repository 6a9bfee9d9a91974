// Stand-in for the engine's native half of klib.ImagePicker (see NativeLog).
package org.axmol.lib.natives;

import klib.ImagePicker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Replaced under Robolectric: results are only recorded in NativeLog.
 */
@Implements(ImagePicker.class)
public class ShadowImagePicker {
    @Implementation
    protected void ImagePickerResult(byte[] bytes) {
        NativeLog.record("ImagePickerResult", (Object) bytes);
    }

    @Implementation
    protected void ImagePickerMultipleResult(byte[] bytes) {
        NativeLog.record("ImagePickerMultipleResult", (Object) bytes);
    }
}
