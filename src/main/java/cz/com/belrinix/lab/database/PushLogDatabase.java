/*
 * Local SQLite log of push notifications about vermin alarms, held in a single push table whose
 * rows become AlarmVermin objects through AlarmVermin.fromCursor. init creates one shared helper
 * from the application context, and getInstance returns null until it has run. Entries are looked
 * up, marked and deleted by pushlog_id rather than by the autoincrement id. read_status 1 counts
 * as unread and 0 as read: getUnreadPushLogCount counts 1s, updatePushLogReadStatusToRead writes
 * 0, and getPushLogReadStatus reports true for 0.
 */
package cz.com.belrinix.lab.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cz.com.belrinix.lab.remote.object.AlarmVermin;
import cz.com.belrinix.lab.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class PushLogDatabase extends SQLiteOpenHelper {

	private static PushLogDatabase mInstance=null;
	/**
	 * onUpgrade only adds the prepsids column for versions up to 2; an upgrade from 3 runs no
	 * statement.
	 */
	private static final int DATABASE_VERSION = 4;
	private static final String DATABASE_NAME = "pushlog.db";
	static final String TABLE_PUSH = "push";
	
	public static final String PUSH_LOG_ID = "pushlog_id";
	public static final String PUSH_LOG_CULTURE_ID = "cultureid";
	public static final String PUSH_LOG_MESSAGE = "message";
	public static final String PUSH_LOG_TIME = "timeCreated";
	public static final String PUSH_PREPS_IDS = "prepsids";
	public static final String PUSH_LOG_VERMIN_ID = "verminid";
	public static final String PUSH_LOG_STATUS = "read_status";
	

	/**
	 * Holds the application context, which outlives any Activity passed to init.
	 */
	static Context mContext;

	private PushLogDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	/**
	 * Only the first call creates the helper; later calls just store the context again.
	 */
	public static void init(Context context) {
		mContext = context.getApplicationContext();
		if (mInstance == null) {

			mInstance = new PushLogDatabase(mContext);

		}
	}

	public static PushLogDatabase getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		performCreate(database);
	}

	/**
	 * pushlog_id carries no unique constraint, so adding the same alarm twice gives two rows with
	 * that id.
	 */
	static void performCreate(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE " + TABLE_PUSH + " (id"
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ PUSH_PREPS_IDS + " TEXT,"
				+ PUSH_LOG_ID + " INTEGER,"
				+ PUSH_LOG_CULTURE_ID + " INTEGER, "	
				+ PUSH_LOG_VERMIN_ID + " INTEGER,"
				+ PUSH_LOG_MESSAGE + " TEXT, "
				+ PUSH_LOG_TIME + " TEXT,"
				+ PUSH_LOG_STATUS + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Versions 1 and 2 gain the prepsids column here.
		if (oldVersion <= 2 && newVersion >= 3) {
			db.execSQL("ALTER TABLE " + TABLE_PUSH + " ADD COLUMN " + PUSH_PREPS_IDS + " TEXT");
		}
	}
	
	/**
	 * Reads every row in table order; an empty table gives an empty list.
	 */
	public List<AlarmVermin> getPushLogList() 
	{
		
		List<AlarmVermin> arrayList = new ArrayList<AlarmVermin>();

		Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_PUSH, null);
		try
		{
			if (cursor.moveToFirst())
			{
				do
				{
					arrayList.add(AlarmVermin.fromCursor(cursor));
				}
				while (cursor.moveToNext());
			}
			
			
			
		}
		finally 
		{
			Utils.closeCursor(cursor);

			
		}
		
		return arrayList;
		
	
	}
	
	
	
	/**
	 * Returns null when no row has the pushlog id, and the first row when several do.
	 */
	public AlarmVermin getAlarmVerminById(int pushLogId) {

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_PUSH + " where pushlog_id="+ pushLogId, null);
		
		try
		{
			if(cursor.moveToFirst()==false)
						 
			{
				return null;
			}
				else
				{
					cursor.moveToFirst();
					return AlarmVermin.fromCursor(cursor);
				}
		}
			
		finally
		{
			Utils.closeCursor(cursor);
		}
	}
	
	public int getUnreadPushLogCount() 
	{
		
		// Counts only rows whose status is 1, i.e. unread entries.
		String query = "SELECT COUNT(" + PUSH_LOG_STATUS + ") FROM " + TABLE_PUSH + " WHERE " + PUSH_LOG_STATUS + " = 1 ";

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
	 * Reads the read status of the push log entry with the given pushlog id.
	 */
	public boolean getPushLogReadStatus(int pushLogId)
	{
			
		Cursor cursor = null;
		String getQuery="SELECT "+PUSH_LOG_STATUS+" FROM "+TABLE_PUSH+" WHERE "+PUSH_LOG_ID+" = "+pushLogId;
		try
		{
			cursor = getReadableDatabase().rawQuery(getQuery,null);
			cursor.moveToFirst();
			int readStatus=Utils.getInt(cursor, PUSH_LOG_STATUS);
			// Returns true when the status is 0, the read state set by
			// updatePushLogReadStatusToRead.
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
	
	/**
	 * Marks every row with this pushlog id as read.
	 */
	public void updatePushLogReadStatusToRead(int pushlogId)
	{
		
		ContentValues data = new ContentValues();
		data.put(PUSH_LOG_STATUS, 0);
		final SQLiteDatabase db = getWritableDatabase();
		db.update(TABLE_PUSH, data, PUSH_LOG_ID + " = " + pushlogId, null);
	}
	
	public void removePushAlarmVermin(int pushlogId) {

		final SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_PUSH, PUSH_LOG_ID + " = " + pushlogId, null);
		
	}
	
	/**
	 * Keeps only the listed pushlog ids and deletes every other row; e.g. "3, 5" runs NOT IN (?,?)
	 * with "3" and "5" bound.
	 */
	public void removeAllPushVermin(String pushlogIds) {
		
	     SQLiteDatabase db = this.getWritableDatabase();
	     List<String> ids = new ArrayList<String>();
	     for (String id : pushlogIds.split(","))
	     {
	    	 String trimmed = id.trim();
	    	 if (!trimmed.isEmpty())
	    	 {
	    		 ids.add(trimmed);
	    	 }
	     }
	     StringBuilder placeholders = new StringBuilder();
	     for (int i = 0; i < ids.size(); i++)
	     {
	    	 placeholders.append(i == 0 ? "?" : ",?");
	     }
	     String query = "DELETE FROM " + TABLE_PUSH + " WHERE " + PUSH_LOG_ID + " NOT IN (" + placeholders + ")";
	     
	     db.execSQL(query, ids.toArray(new Object[ids.size()]));
	     // Closes the shared handle; the next getReadableDatabase or getWritableDatabase call
	     // opens it again.
	     db.close();		
	}
	
	
	/**
	 * Returns the new row id, or -1 if the insert fails; read_status should be 1 for unread or 0
	 * for read, to match the other methods.
	 */
	public long addPushAlarmVermin( AlarmVermin alarmVermin,int read_status) {	
	
		ContentValues data = new ContentValues();
		data.put(PUSH_LOG_ID, alarmVermin.getPushLogId());
		data.put(PUSH_LOG_CULTURE_ID, alarmVermin.getCultureId());
		data.put(PUSH_LOG_VERMIN_ID, alarmVermin.getVerminId());
		data.put(PUSH_PREPS_IDS, alarmVermin.getPrepsids());
		data.put(PUSH_LOG_MESSAGE, alarmVermin.getMessage());
		data.put(PUSH_LOG_TIME, alarmVermin.getDate());
		data.put(PUSH_LOG_STATUS, read_status);
		
		final SQLiteDatabase db = getWritableDatabase();
		return db.insert(TABLE_PUSH, null, data);
	}
	
}
