/*
 * Mirrors remote requests into the local SQLite tables requests, photos and prep_ids. update does
 * a full rebuild inside one transaction: it drops and recreates the tables, inserts a row per
 * request with its vermin/prep rows, and downloads each remote photo into the private images dir
 * before recording it. updateFast instead walks the existing local rows and matches each to a
 * request by remote_id. It rewrites only rows whose fields or prep rows differ, and deletes local
 * rows that the list no longer holds. Database access goes through the RequestsDatabase
 * singleton's writable database, so every call shares its connection and transaction.
 */
package cz.com.belrinix.lab.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cz.com.belrinix.lab.AppConfig;
import cz.com.belrinix.lab.remote.object.Photo;
import cz.com.belrinix.lab.remote.object.PrepForVermin;
import cz.com.belrinix.lab.remote.object.Request;
import cz.com.belrinix.lab.remote.object.UserAccount;
import cz.com.belrinix.lab.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

public class RequestsDatabaseUpdater {


    /**
     * Looks the singleton up on each call; this class holds no database reference of its own.
     */
    private SQLiteDatabase getWritableDatabase() {
        return RequestsDatabase.getInstance().getWritableDatabase();
    }



    public void clearDatabase() {
        // One transaction, so a screen that reads meanwhile never finds the tables missing.
        getWritableDatabase().beginTransaction();
        try {
            getWritableDatabase().execSQL("DROP TABLE requests");
            getWritableDatabase().execSQL("DROP TABLE photos");
            getWritableDatabase().execSQL("DROP TABLE prep_ids");
            // Recreates the dropped tables empty; because it runs before setTransactionSuccessful,
            // an exception here rolls back the drops too.
            RequestsDatabase.performCreate(getWritableDatabase());
            getWritableDatabase().setTransactionSuccessful();
        } finally {
            getWritableDatabase().endTransaction();
        }
    }


    /**
     * Replaces all local request data with the account's requests. If any insert, prep parse or
     * photo download throws, the transaction is never marked successful. The tables then roll back
     * to their previous contents, including the drop and recreate done by clearDatabase.
     */
    public void update(UserAccount account) throws IOException {


        // Without a user the stored user id is left as it was.
        if (account.mUser != null) {
            RequestsDatabase.setUserId(account.mUser.mId);
        }

        // clearDatabase opens its own transaction inside this one; Android nests them, so its
        // changes only become permanent when this outer transaction commits.
        getWritableDatabase().beginTransaction();

        try {

            // Local tables are rebuilt from scratch with the account's requests
            clearDatabase();

            Log.v("RequestsDatabaseUpdater", "clearDatabase");

            List<Request> requests = account.getRequests();
            ContentValues values;

            int requestId;
            for (Request request : requests) {

                values = new ContentValues();

                values.put("remote_id", request.mRemoteId);
                // Contact fields come from the account's user, not the request, so every inserted
                // row carries the same name, email and phone.
                values.put("name", account.mUser.mName);
                values.put("email", account.mUser.mEmail);
                values.put("phone", account.mUser.mPhone);


                values.put("description", request.mDescription);
                values.put("comment", request.mComments);
                values.put("cultures_id", request.mCultureId);
                values.put("latitude", request.mLatitude);
                values.put("longitude", request.mLongitude);
                values.put("vermin_comments", request.mVerminComments);
                // A null feedback comment is stored as an empty string, matching how checkChanges
                // treats null when comparing later.
                values.put("feed_back_comments", request.mFeedbackComments == null ? "" : request.mFeedbackComments);
                values.put("protect_comments", request.mProtectionComments);
                values.put("vermin_id", request.mVerminId);
                values.put("time", request.getUpdateTime());
                values.put("contact_id", request.mContactId);
                values.put("obl_id", request.mOblId);
                values.put("district_id", request.mDistrict);
                values.put("status", request.mStatusId);
                // Freshly synced rows start unread (0); updateRequest later sets read_status to 1.
                values.put("read_status", 0);
                values.put("api_version", request.mApiVersion);
                values.put("solution_vermin_ids", request.getVerminIds());

                for (PrepForVermin pr:request.getPrepForVermins()) {
                    Log.v("vermin",pr.toString());
                }

                // The new row id links the prep_ids and photos rows below to this request.
                requestId = (int) getWritableDatabase().insert("requests", null, values);

                for (PrepForVermin pr:request.getPrepForVermins()) {
                    // getVermins must be a decimal integer string; anything else throws
                    // NumberFormatException and aborts the whole update.
                    insertVerminPrep(pr.getPreps(), requestId, Integer.parseInt(pr.getVermins()),pr.getVerminName());

                }

                List<Photo> photos = request.mRemotePhotos;

                // Reverses request.mRemotePhotos in place, so photos are downloaded and recorded
                // in the opposite of the received order, and the request object keeps the reversed
                // list.
                Collections.reverse(photos);



                // Download each remote photo into the private images dir
                for (Photo photo : photos) {

                    if (photo.mUri == null) {
                        continue;
                    }

                    String url = AppConfig.serverUrl("http://photos.example/") + photo.mUri;
                    // The local file name is the last URL path segment, e.g. a uri ending in
                    // /abc/img7.jpg gives img7.jpg; two photos with the same last segment share
                    // one file.
                    String path = url.substring(url.lastIndexOf("/") + 1, url.length());
                    String imgPath = RequestsUtils.getRequestImagesDir() + File.separator + path;

                    File f = new File(imgPath);
                    writePhoto(new URL(url), f);
                    // Recorded only after the download finished; a failed download throws before
                    // this row is added.
                    RequestsDatabase.getInstance().addPhoto(f.getAbsolutePath(), photo.mId, requestId);


                }

            }
            getWritableDatabase().setTransactionSuccessful();

        } finally {

            getWritableDatabase().endTransaction();

        }



    }


    /**
     * Stores one vermin/prep pairing for a request; prepIds is kept as the string received.
     */
    private void insertVerminPrep(String prepIds, int requestId, int verminId,String verminName) {

        ContentValues values = new ContentValues();
        values.put("prep_ids", prepIds);
        values.put("request_id", requestId);
        values.put("vermin_id", verminId);
        values.put("vermin_name", verminName);
        getWritableDatabase().insert("prep_ids", null, values);

    }

    /**
     * Reads the columns checkChanges compares, plus the id and remote_id that updateFast uses to
     * match rows.
     */
    private Cursor getRequestsIds() {


        String sql = "SELECT "
                + "id" + ","
                + "status" + ","
                + "remote_id" + ", "
                + "vermin_id" + ","
                + "vermin_comments" + ","
                + "comment" + ","
                + "obl_id" + ","
                + "district_id" + ", "
                + "feed_back_comments" + ","
                + "protect_comments" + ","
                + "time" + ","
                + "contact_id" + ","
                + "solution_vermin_ids" + ","
                + "status"
                + " FROM " + "requests";


        return getWritableDatabase().rawQuery(sql, null);
    }

    /**
     * Only existing local rows are touched: a request in the list with no local row is not
     * inserted here. Local rows whose remote_id is missing from the list are deleted via
     * removeRequest. All changes share one transaction, and the cursor is closed in finally after
     * it ends.
     */
    public void updateFast(List<Request> requests) {
        Cursor c = getRequestsIds();
        // Rewinds before the moveToNext loop so the first row is not skipped.
        c.moveToPosition(-1);


        getWritableDatabase().beginTransaction();

        try {

            while (c.moveToNext()) {
                int remoteId = Utils.getInt(c, "remote_id");
                int requestId = Utils.getInt(c, "id");

                int statusId = Utils.getInt(c, "status");

                // Linear search for each local row, so the cost is the number of local rows times
                // the list size.
                Request request = getByRemoteId(requests, remoteId);

                Log.v("status_id", "" + statusId);
                Log.v("status", "" + (request != null ? request.getStatusId() : ""));

                if (request != null) {
                    if (checkChanges(c, request)) {
                        updateRequest(request, requestId);
                    }
                } else {
                    RequestsDatabase.getInstance().removeRequest(requestId);
                }
            }



            getWritableDatabase().setTransactionSuccessful();

        } finally {
            getWritableDatabase().endTransaction();
            Utils.closeCursor(c);
        }


    }

    /**
     * Returns true as soon as one compared field differs. Both sides of each text compare map null
     * to empty, e.g. a NULL comment column against a null mComments counts as no change. If the
     * scalar fields match, the prep rows are compared next. A different count counts as a change,
     * and so does any stored row that has no request prep with the same prep_ids and vermin id.
     * When getPrepForVermins is null the prep check is skipped.
     */
    private boolean checkChanges(Cursor c, Request request) {
        int requestId = Utils.getInt(c, "id");
        int statusId = Utils.getInt(c, "status");
        int verminId = Utils.getInt(c, "vermin_id");
        String comments = Utils.getString(c, "comment");
        if (comments == null) {
            comments = "";
        }
        String verminComments = Utils.getString(c, "vermin_comments");
        if (verminComments == null) {
            verminComments = "";
        }
        String feedbackComments = Utils.getString(c, "feed_back_comments");
        if (feedbackComments == null) {
            feedbackComments = "";
        }
        String protectionComments = Utils.getString(c, "protect_comments");
        if (protectionComments == null) {
            protectionComments = "";
        }

        int contactId = Utils.getInt(c, "contact_id");
        int oblId = Utils.getInt(c, "obl_id");
        int districtId = Utils.getInt(c, "district_id");


        if (statusId != request.getStatusId()) {
            return true;
        }

        if (verminId != request.mVerminId) {
            return true;
        }

        if (!(request.mVerminComments != null ? request.mVerminComments : "").equals(verminComments)) {
            return true;
        }

        if (!(request.mComments != null ? request.mComments : "").equals(comments)) {
            return true;
        }

        if (!(request.mFeedbackComments != null ? request.mFeedbackComments : "").equals(feedbackComments)) {
            return true;
        }

        if (!(request.mProtectionComments != null ? request.mProtectionComments : "").equals(protectionComments)) {
            return true;
        }

        if (contactId != request.mContactId) {
            return true;
        }

        if (oblId != request.mOblId) {
            return true;
        }

        if (districtId != request.mDistrict) {
            return true;
        }


        boolean hasChanged=true;

        // Every stored prep row must match one of the request's preps
        Cursor cursor=getPrepsByRequestId(requestId);
        if(request.getPrepForVermins()!=null){
            if(cursor.getCount()!=request.getPrepForVermins().size()){
                Utils.closeCursor(cursor);
                return true;

            }


            cursor.moveToPosition(-1);
            while (cursor.moveToNext()){
                String preps=Utils.getString(cursor, "prep_ids");
                String vermin="";
                int vermin_id=Utils.getInt(cursor, "vermin_id");
                // Builds the vermin id as text, e.g. 12 becomes "12", because PrepForVermin holds
                // vermins as a string.
                vermin+=vermin_id;
                // Reset for each stored row; it stays true only if no request prep matches this
                // row.
                hasChanged=true;
                for (PrepForVermin prep : request.getPrepForVermins()) {

                    if(!(prep.getPreps().equals("")?"":prep.getPreps()).equals(preps))
                        continue;
                    if(!prep.getVermins().equals(vermin)){
                        continue;
                    }
                    hasChanged=false;

                }

                // Closed here because returning early skips the close at the end.
                if(hasChanged){Utils.closeCursor(cursor);return true;}

            }



        }


        Utils.closeCursor(cursor);
        return false;
    }


    /**
     * The WHERE is built by concatenating the int id, so only a number reaches the SQL text.
     */
    private Cursor getPrepsByRequestId(int id){
        String sql="SELECT "+
                "request_id"+ ", "+
                "prep_ids"+","+
                "vermin_id"+
                " FROM "+
                "prep_ids"+
                " WHERE "+"request_id"+" ="+id;

        return getWritableDatabase().rawQuery(sql,null);

    }

    /**
     * Updates the row by local id. Prep rows are deleted and reinserted from the request, not
     * diffed. putIfNotNull leaves a column unchanged when the new string is null or the number is
     * 0. remote_id, status, vermin_id, contact_id, obl_id and district_id are always written.
     */
    private void updateRequest(Request request, int requestId) {

        ContentValues values = new ContentValues();
        values.put("remote_id", request.mRemoteId);
        values.put("status", request.mStatusId);


        clearPreps(requestId);
        for (PrepForVermin pr: request.getPrepForVermins()) {
            insertVerminPrep(pr.getPreps(),requestId,Integer.parseInt(pr.getVermins()),pr.getVerminName());
        }




        RequestsUtils.putIfNotNull(values, "vermin_comments", request.mVerminComments);
        RequestsUtils.putIfNotNull(values, "comment", request.mComments);
        RequestsUtils.putIfNotNull(values, "feed_back_comments", request.mFeedbackComments);
        values.put("vermin_id", request.mVerminId);
        RequestsUtils.putIfNotNull(values, "protect_comments", request.mProtectionComments);
        values.put("contact_id", request.mContactId);
        values.put("obl_id", request.mOblId);
        values.put("district_id", request.mDistrict);
        RequestsUtils.putIfNotNull(values, "time", request.getUpdateTime());
        RequestsUtils.putIfNotNull(values, "solution_vermin_ids", request.getVerminIds());
        // The value is always 1, so the non-zero guard never skips it and every updated row is
        // marked read.
        RequestsUtils.putIfNotNull(values, "read_status", 1);

        String whereClause = "id" + " = " + requestId;


        getWritableDatabase().update("requests", values, whereClause, null);




    }

    /**
     * First match wins if remote ids repeat; returns null when none matches.
     */
    private Request getByRemoteId(List<Request> requests, int remoteId) {
        for (Request req : requests) {
            if (req.mRemoteId == remoteId) {
                return req;
            }
        }

        return null;
    }

    /**
     * Deletes every prep_ids row of the given local request id.
     */
    public void clearPreps(int id){
        String whereClause = "request_id" + " = " + id;

        getWritableDatabase().delete("prep_ids",whereClause,null);
    }


    /**
     * Streams the response body straight into f in 20000-byte chunks, with 60-second connect and
     * read timeouts; an existing file is overwritten.
     */
    private void writePhoto(URL url, File f) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        final int TIMEOUT_REQUEST = 60000, TIMEOUT_CONNECT = 60000;
        conn.setConnectTimeout(TIMEOUT_CONNECT);
        conn.setReadTimeout(TIMEOUT_REQUEST);

        // HttpURLConnection throws IOException here on an error status, before the output file is
        // opened.
        InputStream is = conn.getInputStream();
        FileOutputStream fos = new FileOutputStream(f);

        try {
            byte[] buffer = new byte[20000];

            for (; ; ) {
                int read = is.read(buffer);

                if (read == -1) {
                    break;
                }

                fos.write(buffer, 0, read);
            }
            fos.flush();
        } finally {
            is.close();
            fos.close();
        }

        conn.disconnect();
    }


}
