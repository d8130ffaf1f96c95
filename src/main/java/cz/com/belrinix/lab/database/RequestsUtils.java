/*
 * Static helpers for request photos and request rows. They name and create JPEG files, locate the
 * private photo dir and the public Pictures dir, and copy files into the private dir. They also
 * trigger media scans, broadcast a requests-changed event, and build ContentValues and SQL
 * fragments. The private dir comes from the Context held by the RequestsDatabase singleton, so
 * that singleton must exist before getRequestImagesDir, ownFile or isPrivate is called.
 */
package cz.com.belrinix.lab.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cz.com.belrinix.lab.service.UpdateService;
import cz.com.belrinix.lab.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RequestsUtils {

    public static File createImageFile(File dir) throws IOException {

        File   image = generateJpegFileName(dir);
        image.createNewFile();

        return image;

    }

    /**
     * Names have one-second precision, so two calls in the same second give the same file;
     * createImageFile ignores createNewFile's false result and returns that file anyway.
     */
    public static File generateJpegFileName(File dir) {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return new File(dir+ File.separator+"JPEG_" + timeStamp + "_"+".jpg");
    }




    /**
     * getDir creates the directory if it does not exist yet.
     */
    public static File getRequestImagesDir() {
        return RequestsDatabase.getInstance().mContext.getDir("request_photos", Context.MODE_PRIVATE);
    }

    public static File getPublicPhotosDir() {

        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /**
     * Copies f into the private dir under its own name, overwriting any file there with that name;
     * the source is left in place.
     */
    public static File ownFile(File f) throws IOException {

        String imgPath = RequestsUtils.getRequestImagesDir() + File.separator + f.getName();
        File newFile = new File(imgPath);

        copy(f, newFile);

        return newFile;

    }

    /**
     * True only when f's direct parent equals the private dir by path comparison; files in
     * subfolders, or paths written differently such as relative ones, give false.
     */
    public static boolean isPrivate(File f){
        File privateDir=RequestsUtils.getRequestImagesDir();
        File dir=f.getParentFile();
        if(dir==null){
            return false;
        }
        if(dir.compareTo(privateDir)==0){
            return true;
        }
        return false;
    }

    public static void copy(File from, File to) throws IOException {

        FileChannel inChannel = null;
        FileChannel outChannel = null;
        FileInputStream fin = null;
        FileOutputStream fos = null;

        try {
            fin = new FileInputStream(from);
            inChannel = fin.getChannel();

            fos = new FileOutputStream(to);
            outChannel = fos.getChannel();

            // Copies the whole file in a single transferTo call starting at position 0.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (fin != null) {
                fin.close();
            }
            if (fos != null) {
                fos.close();
            }
        }

    }

    public static void scanMediaFiles(Context context, String... paths) {
        MediaScannerConnection.scanFile(context, paths, null, null);
    }



    public static void sendRequestsChanged(Context context){
        Intent intent = new Intent(UpdateService.ACTION_REQUESTS_CHANGED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }



    /**
     * Wraps the ids, joined with ", ", in parentheses, the shape an SQL IN clause takes.
     */
    static String idsToString(List<Integer> ids) {
        return "(" + Utils.concatenate(ids, ", ") + ")";
    }

    static void putIfNotNull(ContentValues values, String column, String value) {
        if (value != null) {
            values.put(column, value);
        }
    }

    /**
     * For numbers zero counts as absent, so a real 0 can't be written through this overload or the
     * long one.
     */
    static void putIfNotNull(ContentValues values, String column, int value) {
        if (value != 0) {
            values.put(column, value);
        }
    }

    static void putIfNotNull(ContentValues values, String column, long value) {
        if (value != 0) {
            values.put(column, value);
        }
    }



    /**
     * Reads the time column as epoch milliseconds and formats it with the device's default time
     * zone and locale.
     */
    public static String getDateTime(Cursor c, String format) {
        long updateTime = Utils.getLong(c, "time");
        return new SimpleDateFormat(format).format(new Date(updateTime));
    }

    static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

}
