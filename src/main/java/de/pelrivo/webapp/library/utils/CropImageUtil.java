/*
 * Launches the UCrop cropping screen from an activity with shared styling: full compression
 * quality, no free-style cropping, hidden bottom controls and colors from the app's resources. The
 * camera variant crops in place, writing back to its source URI, and fixes a 1:1 ratio only when
 * asked for "1:1". The gallery variant always crops square into a new file in the app's external
 * pictures directory. getRealPathFromURI turns a content URI into the file path stored in its
 * media DATA column, wrapped as a Uri. UCrop's start hands the result back through the activity's
 * result callback.
 */
package de.pelrivo.webapp.library.utils;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.yalantis.ucrop.UCrop;

import de.pelrivo.webapp.library.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class CropImageUtil {
    public static void cropImageForCamera(Uri imageUri, Activity activity, String aspectRatio) {

        UCrop.Options options = new UCrop.Options();
        options.setCompressionQuality(100);
        options.setFreeStyleCropEnabled(false);
        // A null or any other ratio string leaves the aspect ratio to UCrop's defaults.
        if (aspectRatio != null) {
            if (aspectRatio.equalsIgnoreCase("1:1")) {
                options.withAspectRatio(1, 1);
            }
        }
        options.setHideBottomControls(true);
        // Caps the bitmap size UCrop decodes the source to at 4096.
        options.setMaxBitmapSize(4096);
        options.setToolbarColor(ContextCompat.getColor(activity, R.color.toolbarColor));
        options.setStatusBarColor(ContextCompat.getColor(activity, R.color.statusBarColor));
        options.setToolbarWidgetColor(ContextCompat.getColor(activity, R.color.activeControlsWidgetColor));

        // Source and destination are the same URI, so the cropped result overwrites the camera
        // image.
        UCrop.of(imageUri, imageUri)
                .withOptions(options)
                .start(activity);
    }

    public static void cropImageForGallery(final Uri sourceUri, Activity activity) {
        // The output file is named by the current day as day-month-year followed by "_copy.jpg",
        // inside the app-specific pictures directory.
        String path = Uri.parse(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()).toString()
                + "/" + new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(System.currentTimeMillis()) + "_copy" + ".jpg";
        Uri destUri = Uri.parse("file://" + path);

        UCrop.Options options = new UCrop.Options();
        options.setCompressionQuality(100);
        options.setFreeStyleCropEnabled(false);
        options.withAspectRatio(1, 1);
        options.setHideBottomControls(true);
        options.setToolbarColor(ContextCompat.getColor(activity, R.color.toolbarColor));
        options.setStatusBarColor(ContextCompat.getColor(activity, R.color.statusBarColor));
        options.setToolbarWidgetColor(ContextCompat.getColor(activity, R.color.activeControlsWidgetColor));

        // sourceUri is read as a plain file path, such as the Uri returned by getRealPathFromURI,
        // and is turned into a file URI here.
        Uri srcUri = Uri.parse("file://" + sourceUri.toString());
        UCrop.of(srcUri, destUri)
                .withOptions(options)
                .start(activity);
    }

    public static Uri getRealPathFromURI(Uri contentUri, Activity activity) {
        String[] proj = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = activity.getContentResolver().query(contentUri, proj, null, null, null)) {
            // Throws when the provider has no DATA column; only the first row is read.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return Uri.parse(cursor.getString(column_index));
        }
    }
}
