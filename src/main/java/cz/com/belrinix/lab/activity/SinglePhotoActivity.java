/*
 * Shows one image file full-screen in a zoomable view, rotated by its EXIF orientation, with a
 * progress bar until the image is ready or fails to load. The path arrives as an intent extra set
 * by startActivity and is kept in mFileName, which both onCreate and the download menu action
 * read. The download action copies the file through exportFile into a folder on external storage.
 * It then opens the copy in another app through a FileProvider URI with read permission granted.
 */
package cz.com.belrinix.lab.activity;

import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import cz.com.belrinix.lab.AppConfig;
import cz.com.belrinix.lab.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class SinglePhotoActivity extends BaseActivity {
    /**
     * Intent extra key carrying the image path; onCreate requires it through checkExtras before
     * anything else runs.
     */
    public static final String EXTRA_IMAGE = "image";
    private ProgressBar mProgressBar;

    /**
     * Path read from EXTRA_IMAGE; used to display the image, to read its EXIF data and to name the
     * exported copy.
     */
    private String mFileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkExtras(EXTRA_IMAGE);
        setContentView(R.layout.activity_single_photo);
        mFileName = getIntent().getStringExtra(EXTRA_IMAGE);
        mProgressBar = findView(R.id.progress_bar);
        // The bar stays visible until the listener below reports either ready or a load error.
        setProgressBarVisibility(View.VISIBLE);

        final TextView errorHint = findView(R.id.error_hint);
        SubsamplingScaleImageView imageView = findView(R.id.image);
        // Both callbacks hide the progress bar; only the error case also reveals the error hint.
        imageView.setOnImageEventListener(new SubsamplingScaleImageView.DefaultOnImageEventListener() {
            @Override
            public void onReady() {
                super.onReady();
                setProgressBarVisibility(View.GONE);
            }

            @Override
            public void onImageLoadError(Exception e) {
                super.onImageLoadError(e);
                setProgressBarVisibility(View.GONE);
                errorHint.setVisibility(View.VISIBLE);
            }
        });

        // Orientation is applied before setImage is called; an unreadable EXIF block only prints a
        // trace in debug builds and the image loads without rotation.
        try {
            int orientation = getOrientation(mFileName);
            // A result of -1 leaves the view's orientation untouched, so a mirrored
            // ORIENTATION_FLIP_HORIZONTAL image is shown unrotated.
            if (orientation >= 0) {
                imageView.setOrientation(orientation);
            }
        } catch (IOException e) {
            if (AppConfig.DEBUG) {
                e.printStackTrace();
            }
        }

        imageView.setImage(ImageSource.uri(mFileName));
    }

    @Override
    public String getScreenName() {
        return getString(R.string.single_photo_activity);
    }

    // Returns the rotation in degrees from the EXIF data, or -1 if it is unknown
    private int getOrientation(String fileName) throws IOException{
        ExifInterface exif = new ExifInterface(fileName);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED);

        // Only the four pure rotations map to degrees; mirrored layouts fall to -1, and an absent
        // TAG_ORIENTATION yields ORIENTATION_UNDEFINED and so -1 too.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;

            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;

            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;

            case ExifInterface.ORIENTATION_NORMAL:
                return 0;

            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_TRANSVERSE:
            case ExifInterface.ORIENTATION_UNDEFINED:
            default:
                return -1;
        }
    }

    private void setProgressBarVisibility(int visibility) {
        mProgressBar.setVisibility(visibility);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the base post-create setup and passes false to setHomeAsUpEnabled.
        setHomeAsUpEnabled(false);
    }

    /**
     * Static launcher; the path put here is what onCreate reads back into mFileName.
     */
    public static void startActivity(Context context, String imagePath) {
        Intent intent = new Intent(context, SinglePhotoActivity.class);
        intent.putExtra(EXTRA_IMAGE, imagePath);
        context.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_single_photo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.photo_close) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.photo_download) {
            // With no path the download does nothing, yet the event is still reported as handled.
            if (mFileName != null) {
                File image = new File(mFileName);
                // The target is a folder named BelrinixLab at the root of external storage, so the
                // copy lives outside the app's private files.
                String path = Environment.getExternalStorageDirectory() + File.separator + "BelrinixLab" + File.separator;
                File exportDir = new File (path);

                try {
                    File exportedFile = exportFile(image, exportDir);
                    // The authority string must match a FileProvider declared for the app, or
                    // getUriForFile throws; the read grant lets the viewing app open the exported
                    // file.
                    Uri fileUri = FileProvider.getUriForFile(this,"cz.com.belrinix.lab.fileprovider", exportedFile);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(fileUri, "image/*");
                    startActivity(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.camera_save_failed, Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies src into dst under the name IMG_ followed by the source file name. For example,
     * /a/b/photo.jpg becomes dst/IMG_photo.jpg. Throws when dst cannot be created or a file cannot
     * be opened. An existing file of the same name is overwritten.
     */
    private File exportFile(File src, File dst) throws IOException {
        // mkdir creates only one level, so the parent directory must already exist.
        if (!dst.exists()) {
            if (!dst.mkdir()) {
                throw new IOException("Cannot create " + dst);
            }
        }
        // The name comes from mFileName, not src: text after the last slash, so a path with no
        // slash gives idx 0 and the whole string is kept.
        int idx = mFileName.lastIndexOf("/")+1;
        String fileName = mFileName.substring(idx, mFileName.length());
        File expFile = new File(dst.getPath()+File.separator+"IMG_"+fileName);
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        // If the output cannot be opened, the already opened input channel is closed before the
        // exception is rethrown.
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(expFile).getChannel();
        } catch (FileNotFoundException e) {
            if (inChannel != null)
                inChannel.close();
            throw e;
        }

        try {
            // Copies the whole file from position 0 in one transferTo call; the finally block
            // closes both channels even if the copy throws.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
        return expFile;
    }
}
