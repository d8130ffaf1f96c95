/*
 * Local store for requests the user creates, their photo files and their preparation rows, kept in
 * three tables of requests.db. init creates one shared helper and sets the static context that the
 * user id and user name helpers read from default SharedPreferences, so those helpers need init
 * first too. A request is inserted by addRequest with a timestamp and read_status 0. Photos are
 * attached through addPhoto, which copies non-private files so the stored path points to an owned
 * file. updateRequest swaps photos by remote id and then rewrites the request row. removeRequest
 * deletes the photo files before the rows that record their paths. read_status 1 marks an unread
 * request for badge counts and 0 a read one.
 */
package cz.com.belrinix.lab.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import cz.com.belrinix.lab.remote.object.Photo;
import cz.com.belrinix.lab.remote.object.SolutionVermin;
import cz.com.belrinix.lab.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RequestsDatabase extends SQLiteOpenHelper
{
	private static RequestsDatabase mInstance=null;
	/**
	 * Each step in onUpgrade is tied to a version range, so raising this requires a matching new
	 * block there.
	 */
	private static final int DATABASE_VERSION = 11;
	private static final String DATABASE_NAME = "requests.db";
	static final String TABLE_REQUESTS = "requests";
	static final String TABLE_PHOTOS = "photos";
	public static final String PHOTO_ID ="id";

	public static final String PHOTO_PHOTO ="photo";

	/**
	 * Returned by getUserId when SharedPreferences holds no user id.
	 */
	public static final int USER_ID_NONE = -1;
	public static final String REQUEST_STATUS = "status";
	public static final String REQUEST_ID = "id";
	public static final String OBL_ID = "obl_id";
	public static final String DISTRICT_ID = "district_id";
	public static final String CONTACT_ID = "contact_id";
	public static final String VERMIN_ID = "vermin_id";
	/**
	 * The table name and the column VERMIN_PREP_IDS share the same text "prep_ids".
	 */
	static final String TABLE_PREPS = "prep_ids";
	public static final String VERMIN_NAME = "vermin_name";
	public static final String VERMIN_PREP_IDS = "prep_ids";
	private static final String PREF_USER_NAME = "userName";

	private static final String FIELD_USER_ID = "user_id";

	/**
	 * Application context set by init; the static preference helpers use it and so fail to work
	 * before init.
	 */
	static Context mContext;

	private RequestsDatabase(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	public static void init(Context context)
	{
		mContext = context.getApplicationContext();
		if (mInstance == null)
		{
			mInstance= new RequestsDatabase(mContext);
		}

	}

	public static RequestsDatabase getInstance()
	{
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		performCreate(database);
	}

	static void performCreate(SQLiteDatabase database) 
	{
		database.execSQL("CREATE TABLE " + TABLE_REQUESTS + " (" 
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "remote_id INTEGER, "
				+ "name TEXT, "
				+ "email TEXT, "
				+ "phone TEXT, "
				+ "description TEXT, "
				+ "comment TEXT, "
				+ "latitude REAL, "
				+ "longitude REAL, "
				+ "time INTEGER, "
				+ REQUEST_STATUS + " INTEGER, "
				+ "cultures_id INTEGER, "
				+ "vermin_comments TEXT,"
				+ OBL_ID +" INTEGER, "
				+ DISTRICT_ID +" INTEGER, "
				+ VERMIN_ID +" INTEGER, "
				+ "protect_comments, "
				+ "feed_back_comments TEXT, "
				+ CONTACT_ID + " INTEGER,"
				+ "read_status INTEGER, "
				+ "solution_vermin_ids TEXT, "
				+ "api_version INTEGER"
				+ ")");

		// id is an INTEGER PRIMARY KEY and so the rowid, remote_id holds the server's photo id,
		// and photo holds the local file path.
		database.execSQL("CREATE TABLE " + TABLE_PHOTOS + " ("
				+ PHOTO_ID+" INTEGER PRIMARY KEY, "
				+ "request_id INTEGER, "
				+ "remote_id INTEGER, "
				+ PHOTO_PHOTO+" TEXT)");
		database.execSQL("CREATE TABLE "+ TABLE_PREPS + " ("
				+ "id INTEGER PRIMARY KEY, "
				+ "request_id INTEGER, "
				+ VERMIN_NAME +" TEXT, "
				+ "prep_id INTEGER, "
				+ "vermin_id INTEGER, "
				+ VERMIN_PREP_IDS +" TEXT)");
	}

	/**
	 * The version-range tests let a jump over several versions run every block that applies in
	 * order; e.g. 8 to 11 runs the blocks for 9, 10 and 11.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

		if (oldVersion == 1 && newVersion >= 2)
		{
			db.execSQL("ALTER TABLE " + TABLE_REQUESTS + " ADD COLUMN contact_id INTEGER");
		}
		if ((oldVersion <= 2) && (newVersion >= 8))
		{
			db.execSQL("ALTER TABLE " + TABLE_REQUESTS + " ADD COLUMN read_status INTEGER");
		}
		if ((oldVersion <= 8) && (newVersion >= 9))
		{
			db.execSQL("ALTER TABLE " + TABLE_REQUESTS + " ADD COLUMN solution_vermin_ids TEXT");
			db.execSQL("ALTER TABLE " + TABLE_REQUESTS + " ADD COLUMN api_version INTEGER");
			db.execSQL("ALTER TABLE " + TABLE_PREPS + " ADD COLUMN vermin_id INTEGER");
			db.execSQL("ALTER TABLE " + TABLE_PREPS + " ADD COLUMN prep_ids TEXT");
		}
		if ((oldVersion <= 9) && (newVersion >= 10))
		{
			db.execSQL("ALTER TABLE " + TABLE_REQUESTS + " ADD COLUMN " + OBL_ID + " INTEGER");
			db.execSQL("ALTER TABLE " + TABLE_REQUESTS + " ADD COLUMN " + DISTRICT_ID + " INTEGER");
		}
		if ((oldVersion <= 10) && (newVersion >= 11))
		{
			db.execSQL("ALTER TABLE " + TABLE_PREPS + " ADD COLUMN " + VERMIN_NAME + " TEXT");
		}

	}

	/**
	 * Every prep row stored for the request, in table order; none gives an empty list.
	 */
	public List<SolutionVermin> getSolutionVermins(int requestId)
	{

		List<SolutionVermin> verminsList = new ArrayList<SolutionVermin>();

		Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_PREPS + " WHERE request_id = " + requestId, null);
		try
		{
			if (cursor.moveToFirst())
			{
				do
				{
					verminsList.add(SolutionVermin.fromCursor(cursor));
				}
				while (cursor.moveToNext());
			}



		}
		finally
		{
			Utils.closeCursor(cursor);


		}

		return verminsList;


	}

	/**
	 * Deletes files first because their paths come from the photo rows deleted afterwards.
	 */
	public void removeRequest(int requestId)
	{
		//remove files
		Cursor cursor = getPhotos(requestId);
		try
		{
			String filePath;
			// Moving to -1 places the cursor before the first row, so the loop visits every row.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext())
			{
				filePath = Utils.getString(cursor, PHOTO_PHOTO);
				final File photo =new File(filePath);
				photo.delete();
			}
		}
		finally
		{
			Utils.closeCursor(cursor);
		}

		// remove from database
		getWritableDatabase().delete(TABLE_PHOTOS, "request_id = " + requestId, null);
		getWritableDatabase().delete(TABLE_REQUESTS, REQUEST_ID + " = " + requestId, null);
	}

	/**
	 * Returns USER_ID_NONE when no user id is stored. mContext must be set by init first.
	 */
	public static int getUserId()
	{
		return PreferenceManager.getDefaultSharedPreferences(mContext).getInt(FIELD_USER_ID, USER_ID_NONE);
	}

	public static void setUserId(int userId)
	{
		// apply writes the preference in the background without blocking the caller.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt(FIELD_USER_ID, userId).apply();
	}

	public Cursor getPhotos(int id)
	{
		final String query = String.format("SELECT photos.id, photos.photo, photos.remote_id FROM photos WHERE photos.request_id = %d", id);
		return getReadableDatabase().rawQuery(query, null);
	}

	/**
	 * If the file is not private, RequestsUtils.ownFile supplies an owned file and its absolute
	 * path is stored instead; the insert returns the new row id or -1.
	 */
	public long addPhoto(String imageFullPath, int photoId, int requestId) throws IOException
	{
		File file = new File(imageFullPath);

		if (RequestsUtils.isPrivate(file) == false)
		{
			file = RequestsUtils.ownFile(file);
			imageFullPath = file.getAbsolutePath();
		}
		final ContentValues data = new ContentValues();
		data.put("request_id", requestId);
		data.put("remote_id", photoId);
		data.put(PHOTO_PHOTO, imageFullPath);

		return getWritableDatabase().insert(TABLE_PHOTOS, null, data);
	}

	/**
	 * Changes the caller's ContentValues: time is set to the current millis and read_status to 0,
	 * replacing any values given.
	 */
	public long addRequest(ContentValues data)
	{
		data.put("time", RequestsUtils.getCurrentTimeMillis());
		data.put("read_status", 0);
		return getWritableDatabase().insert(TABLE_REQUESTS, null, data);
	}

	/**
	 * Deletes removed photos by remote_id, adds new ones, then updates the row; an IOException
	 * from addPhoto leaves earlier deletions and inserts in place.
	 */
	public void updateRequest(ContentValues data, List<Photo> newPhotos, List<Photo> removedPhotos, int requestId)  throws IOException
	{

		final String deletedIds = RequestsUtils.idsToString(Photo.toIds(removedPhotos));
		// The clause is "remote_id in " followed by this string, so it must form a parenthesised
		// list such as (3,4).
		getWritableDatabase().delete(TABLE_PHOTOS, "remote_id in " + deletedIds, null);

		for (Photo photo : newPhotos)
		{
			// Each photo goes through addPhoto, which may copy the file.
			addPhoto(photo.mUri, photo.mId, requestId);
		}
		getWritableDatabase().update(TABLE_REQUESTS, data, "id = "+requestId, null);
	}

	public Cursor getRequest(int requestId)
	{
		final String query = "SELECT * FROM " + TABLE_REQUESTS + " WHERE id = " + requestId;
		return getReadableDatabase().rawQuery(query, null);
	}

	public void clearAllBadges()
	{
		getWritableDatabase().execSQL("update requests set read_status = 0");
	}

	public Cursor getAllRequest() 
	{
		final String query = "SELECT * FROM " + TABLE_REQUESTS;
		return getReadableDatabase().rawQuery(query, null);
	}

	/**
	 * The inner join leaves out requests with no photos, and grouping by request_id gives one
	 * photo per request, newest request first.
	 */
	public Cursor getRequestsSummary() 
	{
		String query = "SELECT " + TABLE_REQUESTS + ".id, time, status, photo"
				+ " FROM " + TABLE_REQUESTS + " JOIN " + TABLE_PHOTOS + " ON request_id = " + TABLE_REQUESTS + ".id"
				+ " GROUP BY request_id ORDER BY time DESC"; 
		return getReadableDatabase().rawQuery(query, null);
	}

	public int getRequestsCount()
	{
		final String query = "SELECT COUNT(*) FROM " + TABLE_REQUESTS;
		Cursor cursor = null;
		try
		{
			cursor = getReadableDatabase().rawQuery(query, null);
			cursor.moveToFirst();
			return cursor.getInt(0);
		}
		finally
		{
			Utils.closeCursor(cursor);
		}
	}

	public int getUnreadRequestsCount() 
	{
		// Counts only rows with read_status 1, i.e. unread requests.
		final String query = "SELECT COUNT(read_status) FROM requests WHERE read_status = 1 ";
		Cursor cursor = null;
		try
		{
			cursor = getReadableDatabase().rawQuery(query, null);
			cursor.moveToFirst();
			return cursor.getInt(0);
		}
		finally
		{
			Utils.closeCursor(cursor);
		}
	}

	/**
	 * Returns true when read_status is 0, the read value written by updateRequestReadStatusToRead.
	 */
	public boolean getRequestsReadStatus(int request_id)
	{

		Cursor cursor = null;
		String getQuery="SELECT read_status FROM "+TABLE_REQUESTS+" WHERE id = "+request_id;
		try
		{
			cursor = getReadableDatabase().rawQuery(getQuery,null);
			cursor.moveToFirst();
			int readStatus=Utils.getInt(cursor,"read_status");
			if(readStatus==0)
			{
				return true;
			}
			else
			{
				return false;
			}

		}

		finally
		{
			Utils.closeCursor(cursor);
		}
		
	}

	public void updateRequestReadStatusToRead(int request_id)
	{
		
		ContentValues data = new ContentValues();
		data.put("read_status", 0);
		final SQLiteDatabase db = getWritableDatabase();
		db.update(TABLE_REQUESTS, data, REQUEST_ID + " = " + request_id, null);
	}

	public void setKnownUserData(String userName)
	{
		
		// Only the name is kept in preferences; getKnownUserData reads phone and email from the
		// oldest request.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(PREF_USER_NAME, userName).apply();
	}

	/**
	 * Returns null when there are no requests, even if a name is stored; otherwise the name comes
	 * from preferences, defaulting to "", and email is trimmed.
	 */
	public UserData getKnownUserData()
	{
		final String query = "SELECT name, email, phone FROM requests ORDER BY ROWID ASC LIMIT 1";
		final Cursor cursor = getReadableDatabase().rawQuery(query, null);
		try
		{
			if (cursor.getCount() <= 0)
			{
				return null;
			}
			cursor.moveToFirst();
			final UserData data = new UserData();
			data.mName = PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREF_USER_NAME, "");
			data.mPhone = Utils.getString(cursor, "phone");
			data.mMail = Utils.getString(cursor, "email").trim(); 
			
			return data;
		}
		finally
		{
			Utils.closeCursor(cursor);
		}
	}

	/**
	 * Raised by getLocalIdByRemoteId when no request has the remote id.
	 */
	public static class DatabaseException extends Exception
	{
		public DatabaseException(String message)
		{
			super(message);
		}
	}

	/**
	 * Returns the remote_id of the request with this local id.
	 */
	public int getRemoteIdByLocalId(int localId)
	{
		final String query ="SELECT remote_id FROM "+TABLE_REQUESTS+" WHERE id = " +localId;
		
		final Cursor cursor =getReadableDatabase().rawQuery(query,null);
		try
		{
			cursor.moveToFirst();
			return Utils.getInt(cursor,"remote_id");
		}
		finally
		{
			Utils.closeCursor(cursor);
		}

	}
	
	/**
	 * Throws DatabaseException when no request has the remote id; with several matches the first
	 * row's id is returned.
	 */
	public int getLocalIdByRemoteId(int remoteId) throws DatabaseException
	{
		final String query="SELECT id FROM "+TABLE_REQUESTS+" WHERE remote_id = " + remoteId;
		
		final Cursor cursor =getReadableDatabase().rawQuery(query,null);
		try
		{
			if(cursor.getCount() == 0)
			{
				throw new DatabaseException("Unable to match remote ID with local ID. Remote ID: "+remoteId);
			}
			else
			{
				cursor.moveToFirst();
				return Utils.getInt(cursor,"id");
			}
		}
		finally
		{
			Utils.closeCursor(cursor);
		}
	}

	/**
	 * Plain holder whose private fields are filled only by getKnownUserData in the outer class.
	 */
	public static class UserData
	{
		private String mName;
		private String mPhone;
		private String mMail;

		public String getName()
		{
			return mName;
		}

		public String getPhone()
		{
			return mPhone;
		}

		public String getMail()
		{
			return mMail;
		}
	}
}
