/*
 * Lets native code request a photo from the camera, or one or more images from a picker, and hands
 * back JPEG bytes through two native callbacks. openImagePicker registers one listener with
 * AxmolEngine on first use and starts the activity. onActivityResult later matches the request
 * code and loads each image through handleImageWithUri, which reads the EXIF orientation, then
 * rotates, flips and downsizes the image via ensureImage and re-encodes it as JPEG. The camera
 * path keeps its temp file path in a static field between those two calls. Failures are reported
 * as a null single result.
 */
package klib;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.axmol.lib.AxmolEngine;

public class ImagePicker implements PreferenceManager.OnActivityResultListener {
    /**
     * Request codes this listener claims; any other code is left to other listeners.
     */
    static private final int RC_CAMERA = 2001;
    static private final int RC_PICK_IMAGE = 2002;
    static private final int RC_PICK_MULTI_IMAGE = 2003;
    /**
     * Values of openImagePicker's mode argument; any value other than 0 or 2 falls through to a
     * single-image pick.
     */
    private static final int MODE_CAMERA = 0, MODE_SINGLE_IMAGE = 1, MODE_MULTIPLE_IMAGE = 2;

    /**
     * Guards registration so that only one listener instance is added, however often
     * openImagePicker runs.
     */
    static private boolean initialized = false;
    /**
     * Written by openImagePicker and read back when the RC_CAMERA result arrives; a later camera
     * request overwrites it.
     */
    static private String m_strPictureFile = "";

    /*
     * native interface
     */
    public native void ImagePickerResult(byte[] bytes);

    /**
     * Receives the packed buffer built in onActivityResult: a little-endian int count, then for
     * each image a little-endian int length followed by that many JPEG bytes.
     */
    public native void ImagePickerMultipleResult(byte[] bytes);

    /**
     * Keeps both sides at or below 2048 pixels and applies the EXIF orientation. The scale is the
     * smaller of the two ratios, capped at 1 so images are never enlarged: 4096x3072 gives
     * min(0.5, 0.667) = 0.5, or 2048x1536, while 1024x768 gives min(2, 2.67), capped to 1.
     */
    private Bitmap ensureImage(Bitmap img, int orientation) {
        float scaleX = 2048.0f / img.getWidth();
        float scaleY = 2048.0f / img.getHeight();
        float scale = Math.min(scaleX, scaleY);
        if (scale > 1.0f)
            scale = 1.0f;

        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                matrix.postScale(scale, scale);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-scale, scale);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // A vertical flip is built as a 180 degree turn followed by a horizontal mirror.
                matrix.postRotate(180);
                matrix.postScale(-scale, scale);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                matrix.postScale(scale, scale);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                matrix.postScale(scale, scale);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                matrix.postScale(scale, scale);
                break;
            // Transpose and transverse are each a quarter turn combined with a horizontal mirror.
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.postRotate(90);
                matrix.postScale(-scale, scale);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate(270);
                matrix.postScale(-scale, scale);
                break;
            case ExifInterface.ORIENTATION_UNDEFINED:
            default:
                matrix.postScale(scale, scale);
                break;
        }

        // A new bitmap is made whenever the image is downscaled or has any defined orientation,
        // ORIENTATION_NORMAL included; only an undefined orientation at scale 1 returns the input
        // unchanged.
        if (scale < 1.0f || orientation != ExifInterface.ORIENTATION_UNDEFINED)
            return Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, false);
        else
            return img;
    }

    /**
     * Returns JPEG bytes at quality 85, or null on any failure; an undecodable image gives a null
     * bitmap, whose use in ensureImage throws into the catch.
     */
    private byte[] handleImageWithUri(Uri uri) {
        byte[] result;
        try {
            // save the original orientation if it has.
            try (InputStream is = AxmolEngine.getActivity().getContentResolver().openInputStream(uri);
                 InputStream is2 = AxmolEngine.getActivity().getContentResolver().openInputStream(uri)) {
                try (var byteArrayOutputStream = new ByteArrayOutputStream()) {
                    // Two streams are opened because reading EXIF consumes the first; the bitmap
                    // is decoded from the second, starting at its beginning.
                    int orientation = new ExifInterface(is).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                    // Scaling images to less than 2048 pixels
                    Bitmap img = BitmapFactory.decodeStream(is2);
                    img = ensureImage(img, orientation);
                    img.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOutputStream);

                    result = byteArrayOutputStream.toByteArray();

                    // The bitmap is recycled once its JPEG bytes have been copied out.
                    img.recycle();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * authority goes to FileProvider.getUriForFile to share the camera's temp file; the picker
     * modes do not use it.
     */
    public static void openImagePicker(String authority, int mode) {
        if (!initialized) {
            initialized = true;
            AxmolEngine.addOnActivityResultListener(new ImagePicker());
        }

        final var activity = AxmolEngine.getActivity();

        if (mode == MODE_CAMERA) {
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // If no app handles image capture, or the temp file cannot be created, no activity
            // starts and no result callback follows.
            if (captureIntent.resolveActivity(activity.getPackageManager()) != null) {
                File pictureFile = null;
                String mFileName = "IMG_" + System.currentTimeMillis();
                try {
                    // The capturing app writes the photo into this file through the content URI
                    // passed as EXTRA_OUTPUT.
                    pictureFile = File.createTempFile(mFileName, ".jpg", activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                    m_strPictureFile = pictureFile.getAbsolutePath();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (pictureFile != null) {
                    Uri photoUri = FileProvider.getUriForFile(activity, authority, pictureFile);
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    activity.startActivityForResult(captureIntent, RC_CAMERA);
                }

            }
        } else {
            Intent intent = new Intent();
            intent.setType("image/*");
            if (mode == MODE_MULTIPLE_IMAGE)
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            String title = mode == MODE_MULTIPLE_IMAGE ? "Select Pictures" : "Select Picture";
            activity.startActivityForResult(Intent.createChooser(intent, title), mode == MODE_MULTIPLE_IMAGE ? RC_PICK_MULTI_IMAGE : RC_PICK_IMAGE);
        }
    }

    public ImagePicker() {
        // do nothing
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_CAMERA: {
                if (resultCode == Activity.RESULT_OK) {
                    // The photo is read back from the temp file path saved when the capture
                    // started.
                    byte[] result = handleImageWithUri(Uri.fromFile(new File(m_strPictureFile)));
                    if (result != null) {
                        ImagePickerResult(result);
                        return true;
                    }
                }

                ImagePickerResult(null);
                return true;
            }
            case RC_PICK_IMAGE: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    var uri = data.getData();
                    if (uri != null) {
                        byte[] result = handleImageWithUri(uri);
                        if (result != null) {
                            ImagePickerResult(result);
                            return true;
                        }
                    }
                }

                ImagePickerResult(null);
                return true;
            }
            case RC_PICK_MULTI_IMAGE: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    var uris = new ArrayList<Uri>();

                    // getData is checked first, so ClipData is read only when no single URI is
                    // present.
                    Uri singleUri = data.getData();
                    if (singleUri != null) {
                        uris.add(singleUri);
                    } else {
                        ClipData clipData = data.getClipData();
                        if (clipData != null) {
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                uris.add(clipData.getItemAt(i).getUri());
                            }
                        }
                    }

                    try (var baos = new ByteArrayOutputStream()) {
                        // The buffer starts with the number of selected images. For example,
                        // images of 1000 and 2000 bytes produce 4 + (4 + 1000) + (4 + 2000) = 3012
                        // bytes. An empty selection yields just a 4-byte count of 0 and is still
                        // delivered.
                        baos.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(uris.size()).array());
                        int count = 0;
                        for (var uri : uris) {
                            byte[] result = handleImageWithUri(uri);
                            if (result != null) {
                                baos.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(result.length).array());
                                baos.write(result);
                                count++;
                            }
                        }

                        // If any image failed to load, the whole batch is dropped and null goes
                        // out through the single-image callback instead.
                        if (count == uris.size()) {
                            ImagePickerMultipleResult(baos.toByteArray());
                            return true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                ImagePickerResult(null);
                return true;
            }
            default: {
                return false;
            }
        }
    }
}
