/*
 * Tests the platform services the native engine calls: views laid over the engine's layout,
 * permission checks and requests, text-to-speech, and picking images from the gallery or camera.
 * Results go back through native methods that NativeLog records; setUp clears that log. Most UI
 * work is posted to the main looper, so idle() runs before checks that depend on it. Image results
 * are checked by decoding the JPEG bytes that reached the native side.
 */
package klib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import klib.other.PermissionHelper;

import org.axmol.cpp.AppActivity;
import org.axmol.lib.AxmolEngine;
import org.axmol.lib.natives.NativeLog;
import org.axmol.lib.natives.ShadowImagePicker;
import org.axmol.lib.natives.ShadowPermissionHelper;
import org.axmol.lib.natives.ShadowSpeechText;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowImagePicker.class, ShadowPermissionHelper.class, ShadowSpeechText.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceServicesTest {
    // FileProvider authority passed to the picker; the camera's output Uri must use it.
    private static final String AUTHORITY = "com.ralvenex.itw.itwfantanhd.fileprovider";
    private AppActivity activity;

    @Before
    public void setUp() {
        NativeLog.clear();
        // A fresh AppActivity per test, so each test has its own record of started activities and
        // permission requests.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Writes a blank JPEG of the given size into the cache directory, to be handed to the picker
    // by file Uri.
    private File image(String name, int w, int h) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream os = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return file;
    }

    // the JPEG that starts at offset in the bytes the named native method received
    private static Bitmap jpeg(String call, int offset) {
        byte[] bytes = (byte[]) NativeLog.last(call)[0];
        // Every JPEG starts with the FF D8 start-of-image marker, so this confirms that offset
        // points at an image before decoding it.
        assertEquals(0xFFD8, (bytes[offset] & 0xFF) << 8 | bytes[offset + 1] & 0xFF);
        return BitmapFactory.decodeByteArray(bytes, offset, bytes.length - offset);
    }

    @Test
    public void viewOverlay() {
        // addView returns the tag that later calls use; the view lands at child 0 of the engine
        // layout once the looper runs.
        int tag = UIView.addView(new TextView(activity), null);
        idle();
        View view = AxmolEngine.getLayout().getChildAt(0);
        UIView.setVisible(tag, false);
        idle();
        assertEquals(View.GONE, view.getVisibility());
        UIView.removeView(tag);
        idle();
        assertEquals(0, AxmolEngine.getLayout().getChildCount());
    }

    @Test
    public void permissions() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // With only INTERNET and network state granted, the ungranted list joins READ_MEDIA_IMAGES
        // and POST_NOTIFICATIONS with a \1 separator.
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES + "\1" + Manifest.permission.POST_NOTIFICATIONS, PermissionHelper.getPermissionsNoGrant());
        assertFalse(PermissionHelper.isAllPermissionsGranted());
        // READ_EXTERNAL_STORAGE is granted from Android 13 on
        PermissionHelper.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        // This request is answered at once as granted, without going through the activity.
        assertEquals(true, NativeLog.last("nativeRequirePermissionResult")[1]);

        PermissionHelper.requestPermission(Manifest.permission.POST_NOTIFICATIONS);
        // the user denies; the system hands the answer to the activity
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, NativeLog.last("nativeRequirePermissionResult")[0]);
        assertEquals(false, NativeLog.last("nativeRequirePermissionResult")[1]);
        // A result with no grant entries reports an empty permission name.
        activity.onRequestPermissionsResult(3001, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[0]);
        assertEquals("", NativeLog.last("nativeRequirePermissionResult")[0]);
    }

    @Test
    public void speech() {
        SpeechText.release();
        // With no engine ready, speak returns false.
        assertFalse(SpeechText.speak("seven"));
        // the device's speech engine answers; it has no Chinese voice, so that engine is released
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(shadowOf(tts).isShutdown());
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        // With English available, the new engine keeps English, speech succeeds, and the
        // completion callback hands back the spoken text.
        SpeechText.init(2);
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.ENGLISH, shadowOf(tts).getCurrentLanguage());
        assertTrue(SpeechText.speak("seven of hearts"));
        idle();
        assertEquals("seven of hearts", NativeLog.last("nativeSpeechTextCompleted")[0]);
    }

    @Test
    public void pickedImagesComeBackAsJpeg() throws Exception {
        ImagePicker.openImagePicker(AUTHORITY, 1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // 3000 by 1000 is scaled so the long side becomes 2048: 1000 × 2048 / 3000 = 682.7,
        // rounded to 683.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image("wide.jpg", 3000, 1000))));
        Bitmap bmp = jpeg("ImagePickerResult", 0);
        assertEquals(2048, bmp.getWidth());
        assertEquals(683, bmp.getHeight());

        // A cancelled pick reports null to the native side.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(NativeLog.last("ImagePickerResult")[0]);

        ImagePicker.openImagePicker(AUTHORITY, 2);
        Intent data = new Intent();
        // Two images picked together arrive as ClipData items and go back as one buffer.
        data.setClipData(new ClipData("p", new String[]{"image/*"}, new ClipData.Item(Uri.fromFile(image("a.jpg", 10, 10)))));
        data.getClipData().addItem(new ClipData.Item(Uri.fromFile(image("b.jpg", 20, 10))));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, data);
        // a little-endian count, then each image's length and JPEG bytes
        assertEquals(2, ((byte[]) NativeLog.last("ImagePickerMultipleResult")[0])[0]);
        // Offset 8 skips the 4-byte count and the first image's 4-byte length, so the first image,
        // 10 pixels wide, starts there.
        assertEquals(10, jpeg("ImagePickerMultipleResult", 8).getWidth());
    }

    @Test
    public void cameraPhotoIsTurnedByItsOrientation() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        // A resolvable capture activity makes the picker use the camera, and the output Uri it
        // passes comes from the FileProvider.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ImagePicker.openImagePicker(AUTHORITY, 0);
        Intent capture = shadowOf(activity).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(AUTHORITY, output.getAuthority());

        // The picker has already created the output file in the pictures directory. Replacing it
        // with a 40 by 20 photo tagged ROTATE_90 means the returned image is turned, so its height
        // becomes 40.
        File photo = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0];
        image("shot.jpg", 40, 20).renameTo(photo);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(40, jpeg("ImagePickerResult", 0).getHeight());
    }
}
