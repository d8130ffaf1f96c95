/*
 * Read-only queries over a prepackaged catalogue database of vermins, their photos, cultures,
 * preparations and regional contacts, opened through SQLiteAssetHelper from the app's assets. init
 * must run before getInstance, which otherwise returns null. Methods that return a Cursor leave
 * closing it to the caller; methods that return a String or int read the first row and close their
 * cursor in a finally block. The two-argument vermin filter builds an SQL fragment that the
 * one-argument getVermin appends to its base query, and splitIds and placeholders together turn a
 * comma-separated id string into bound IN parameters.
 */
package cz.com.belrinix.lab.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import cz.com.belrinix.lab.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BelrinixDatabase extends SQLiteAssetHelper
{

	public static final String PREPS_NAME = "prepname";
	public static final String PHOTOS_PHOTO = "photo";
	public static final String VERMIN_NAME = "name";
	public static final String PHOTO_DESCRIPTION = "photodescription";
	public static final String VERMIN_LONG_NAME = "long_name";
	public static final String VERMIN_ID = "id";
	public static final String VERMIN_INFECTION_SOURCE = "infection_source";
	public static final String VERMIN_SYMPTOMS = "symptoms";
	public static final String VERMIN_PROTECT_DESCRIPTION = "protect_description";
	public static final String VERMIN_ECO_VALUE = "eco_value";
	public static final String VERMIN_CONDITIONS = "conditions";
	/**
	 * With setForcedUpgrade, raising this number makes the helper replace the installed database
	 * file with the asset copy rather than migrate it.
	 */
	private static final int DATABASE_VERSION = 2;
	public static final String DATA_VERSION_KEY = "data_version";
	public static final String DATABASE_NAME = "database.db";
	/**
	 * Stays null until init runs; init replaces it on every call, since it has no null check.
	 */
	private static BelrinixDatabase mInstance = null;

	private BelrinixDatabase(Context context) 
	{
		super(context, DATABASE_NAME, null ,DATABASE_VERSION);
		// Forced upgrade drops the local copy on a version increase, so no upgrade scripts are
		// needed for this catalogue.
		this.setForcedUpgrade();
	}

	public static void init(Context context)
	{
		mInstance= new BelrinixDatabase(context);

	}

	public static BelrinixDatabase getInstance()
	{
		return mInstance;
	}


	/**
	 * Binds verminId as a parameter and returns at most the rows for that id, with the not_in_list
	 * flag included for callers to test.
	 */
	public Cursor getVerminShortInfo(String verminId) {

		String query="SELECT " + VERMIN_ID + ", " + VERMIN_NAME + ", " + VERMIN_LONG_NAME +", not_in_list"+ " FROM vermins WHERE " + VERMIN_ID+" = ?";
		SQLiteDatabase db=getReadableDatabase();

		return db.rawQuery(query, new String[] { verminId });
	}

	/**
	 * Splits on commas, trims each piece and drops empty ones, so " 4, ,12 " gives ["4","12"] and
	 * "" gives an empty array; a null argument throws from split.
	 */
	private static String[] splitIds(String ids)
	{
		List<String> list = new ArrayList<String>();
		for (String id : ids.split(","))
		{
			String trimmed = id.trim();
			if (!trimmed.isEmpty())
			{
				list.add(trimmed);
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Builds one bound placeholder per id, e.g. 3 gives "?,?,?"; a count of 0 gives "", which
	 * leaves the clause as IN ().
	 */
	private static String placeholders(int count)
	{
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < count; i++)
		{
			builder.append(i == 0 ? "?" : ",?");
		}
		return builder.toString();
	}

	/**
	 * Matches preps_for_vermins.id against each id in the comma-separated list and joins in the
	 * preparation columns; the caller closes the cursor.
	 */
	public Cursor getPreps(String verminIds) 
	{
		String query = "SELECT preps.id, idZZR, groupid, link, " + PREPS_NAME + ", doze, preps_rating"
				+ " FROM preps_for_vermins JOIN preps ON preps_id = preps.id"
			    + " WHERE preps_for_vermins.id in (%s)";
		final String[] args = splitIds(verminIds);
		// Only the "?" marks go into the SQL text, and the values are bound from args, so the
		// number of marks always equals the number of values.
		query = String.format(query, placeholders(args.length));
		return getReadableDatabase().rawQuery(query, args);
	}

	public Cursor getPrepNames(String ids )
	{
		final String[] args = splitIds(ids);
		final String query = String.format(
		 "SELECT id, idZZR, groupid, link, " + PREPS_NAME +
		 " FROM preps WHERE id in (%s)",placeholders(args.length));
		return getReadableDatabase().rawQuery(query, args);
	}

	/**
	 * The culture id is formatted in with %d, so it can only appear as a number; the result is the
	 * cultname of the first row.
	 */
	public String getCultureByIdName(int cultureId)
	{
		final String query = String.format(
			"SELECT cultname FROM cultures WHERE id = %d", cultureId) ;

		final Cursor cursor = getReadableDatabase().rawQuery(query,null);

		try
		{
			cursor.moveToFirst();
			return Utils.getString(cursor, "cultname");
		}
		finally
		{
			Utils.closeCursor(cursor);
		}


	}

	/**
	 * Preparations for one vermin, optionally limited to one culture, with one row per
	 * preparation.
	 */
	public Cursor getPreps(int verminId, int cultureId, boolean showDoze) 
	{


		if (showDoze) {
			throw new RuntimeException("showDoze not implemented");
		}

		String cultureString="";
		// A cultureId below 1 adds no culture condition, so preparations for every culture are
		// returned.
		if (cultureId >= 1) {
			cultureString=" AND culture_id = "+cultureId;
		}

		String query = "SELECT preps.id, idZZR, groupid, link, " + PREPS_NAME
				+ ", preps_rating"
				+ " FROM vermins_cultures JOIN preps_for_vermin_culture ON vermins_cultures.id = vermin_for_cultures_id"
				+ " JOIN preps ON preps.id = preps_id"
				+ " WHERE vermin_id = %d %s"
				+ " GROUP BY preps.id";

		// Ranks ratings 3, 2, 1, 0, 4 in that order, then by name; a rating outside 0–4 gets a
		// NULL rank, which SQLite sorts first in ascending order.
		query=query+" ORDER BY CASE preps_rating WHEN 3 THEN 1 WHEN 2 THEN 2 WHEN 1 THEN 3 WHEN 0 THEN 4 WHEN 4 THEN 5 END, "+PREPS_NAME+" ";
		// For verminId 7 and cultureId 2 the clause becomes "WHERE vermin_id = 7  AND culture_id =
		// 2".
		query = String.format(query, verminId, cultureString);
		return getReadableDatabase().rawQuery(query, null);
	}

	/**
	 * extraQuery is appended after the base WHERE conditions and before GROUP BY, so it must begin
	 * with " AND ...".
	 */
	public Cursor getVermin(String extraQuery)
	{



		String query = "SELECT vermins_cultures.vermin_id, vermins.id, name, photo, vermin_type_id"
				+ " FROM vermins_cultures LEFT JOIN vermins ON vermins."+ VERMIN_ID +" = vermins_cultures.vermin_id"
				+ " LEFT JOIN photos ON photos.vermin_id = vermins." + VERMIN_ID
				+ " WHERE (main_photo = 1 OR photo_order IS NULL) and vermins.id is not null";
		if (!TextUtils.isEmpty(extraQuery))
		{
			query+=extraQuery;
		}
		// Grouping by vermin id gives one row per vermin, and Android's LOCALIZED collation sorts
		// names by the device locale.
		query+=" GROUP BY vermins." + VERMIN_ID + " ORDER BY " + VERMIN_NAME + " COLLATE LOCALIZED ASC";
		Log.v("query", query);

		return getReadableDatabase().rawQuery(query, null);

	}

	/**
	 * Builds the extra conditions for getVermin(String); a cultureId or typeId of 0 or less adds
	 * no condition for it.
	 */
	public Cursor getVermin(int cultureId, int typeId, String text )
	{
		String extraQuery="";
		if(cultureId>0)
		{
			extraQuery += " AND vermins_cultures.culture_id = " + cultureId;
			// Keeps photos with no culture, culture 0, or the chosen culture, so a general photo
			// still shows under a culture filter.
			extraQuery += " AND (photos.culture_id IS NULL OR photos.culture_id = 0 OR photos.culture_id = " + cultureId + ") ";

		}
		if(typeId>0)
		{
			extraQuery += " AND vermin_type_id = " + typeId;
		}
		if(text!=null)
		{
			// sqlEscapeString quotes the value and doubles single quotes, so text "ab" becomes
			// LIKE '%ab%'; any % or _ typed in text still act as wildcards.
			extraQuery += " AND vermins." + VERMIN_NAME +" LIKE " + DatabaseUtils.sqlEscapeString("%" + text + "%");
		}
		// Vermins flagged not_in_list are left out of every listing from this method.
		extraQuery+=" AND (vermins.not_in_list IS NULL or vermins.not_in_list = 0) ";
		return getVermin(extraQuery);
	}

	/**
	 * Takes two queries: the vermin's type picks the detail table, and the second query joins that
	 * table with the vermin, its culture rows and its photos.
	 */
	public Cursor getSingleVermin(int verminId, int cultureId)
	{
		String selectVerminTypeIdQuery = "SELECT vermin_type_id FROM vermins WHERE id = " + verminId;
		Cursor typeIdCursor = getReadableDatabase().rawQuery(selectVerminTypeIdQuery, null);

		// A vermin that the local catalogue lacks has no type, and gets an empty cursor below.
		int verminTypeId = 0;
		try
		{
			if (typeIdCursor.moveToFirst())
				verminTypeId = Utils.getInt(typeIdCursor, "vermin_type_id");
		}
		finally
		{
			Utils.closeCursor(typeIdCursor);
		}

		// vermin type id -> table holding the type specific details
		Map<Integer, String> verminTypeMap = new HashMap<Integer, String>();
		
		// Type 2 reads diseases_details, 3 pests_details and 1 weeds_details; any other type
		// yields an empty one-column cursor.
		verminTypeMap.put(2,"diseases_details");
		verminTypeMap.put(3,"pests_details");
		verminTypeMap.put(1,"weeds_details");
		if (!verminTypeMap.containsKey(verminTypeId))
			return new MatrixCursor(new String[] { "vermin_type_id" });
		

		// %1$s and the plain %s both take the table name, the plain %d takes verminId as the
		// second argument and %3$d takes cultureId; e.g. type 3, vermin 5 gives FROM pests_details
		// ... WHERE pests_details.vermin_id = 5.
		String query= "SELECT vermins.*, photos.*,%1$s.*,vermins_cultures.comment, vermins_cultures.alternative_active_substance, vermins_cultures.protect_description"
				+ " FROM %s LEFT JOIN vermins ON vermins."+ VERMIN_ID + " = %1$s.vermin_id"
				+ " LEFT JOIN vermins_cultures ON vermins_cultures.vermin_id = %1$s.vermin_id"
				+ " LEFT JOIN photos ON photos.vermin_id = %1$s.vermin_id ";

		if(cultureId>0)
		{
			query+="WHERE %1$s.vermin_id = %d AND (photos.culture_id=%3$d OR photos.culture_id IS NULL OR photos.culture_id = 0) AND (main_photo = 1 OR main_photo IS NULL)";
					 
		
		}
		else
		{
			// Without a culture the cultureId argument is simply unused by the format.
			query+="WHERE %1$s.vermin_id = %d AND (main_photo = 1 OR main_photo IS NULL)";
		}
		
		
		Log.v("vermin", String.format(query,verminTypeMap.get(verminTypeId), verminId,cultureId));
		return getReadableDatabase().rawQuery(String.format(query,verminTypeMap.get(verminTypeId), verminId,cultureId), null);
	}

	/**
	 * Photos of one vermin, optionally limited to culture-free photos and those of one culture;
	 * GROUP BY photo drops duplicate file entries before ordering by photo_order.
	 */
	public Cursor getImagesFor(int verminId, int cultureId)
	{
		String query;
		if (cultureId > 0) {
			query = "SELECT photo, photodescription FROM photos" +
				" WHERE photos.vermin_id = %d AND (culture_id IS NULL OR culture_id = 0 OR culture_id = " + cultureId + ") ";
			
			
		}
		else
		{
			query = "SELECT photo, photodescription FROM photos" +
					" WHERE photos.vermin_id = %d ";
		}
		
		query = query+ "GROUP BY photo ";
		query=query+"ORDER BY photo_order ASC";
		Log.v("image", query);
		// Only the vermin id is left as %d here, since cultureId was concatenated in above.
		return getReadableDatabase().rawQuery(String.format(query, verminId), null);
	}
	
	public String getContactName(int oblId, int districtId)
	{
		// districtId holds a comma-separated list such as "4, 12, 7", or a single id. The three
		// patterns match an id in the middle, at the end, or at the start of that list; the
		// equality matches a single id. oblId is not used.
		String query="SELECT name_fam FROM contacts WHERE contacts.districtId LIKE '% "+districtId+",%' OR contacts.districtId LIKE '%, "+districtId+"' OR contacts.districtId LIKE '"+districtId+",%' OR contacts.districtId = ?";		
		SQLiteDatabase db=getReadableDatabase();
		// The bound argument serves only the equality test; for districtId 12 the patterns match
		// "4, 12, 7", "4, 12" and "12, 7" but not "4, 112, 7".
		Cursor cursor=db.rawQuery(query, new String[] { String.valueOf(districtId) });

		try
		{
		      cursor.moveToFirst();
		      return Utils.getString(cursor, "name_fam");
		}
		finally 
		{
		      Utils.closeCursor(cursor);
		}
		

	}
	
	/**
	 * Uses the same district matching as getContactName and returns the id of the first matching
	 * contact.
	 */
	public int getContactId(int oblId, int districtId)
	{
		String query="SELECT contacts.id FROM contacts WHERE contacts.districtId LIKE '% "+districtId+",%' OR contacts.districtId LIKE '%, "+districtId+"' OR contacts.districtId LIKE '"+districtId+",%' OR contacts.districtId = ?";	
		SQLiteDatabase db=getReadableDatabase();
		Cursor cursor=db.rawQuery(query, new String[] { String.valueOf(districtId) });

		try
		{
			cursor.moveToFirst();
			return Utils.getInt(cursor,"id");
		}

		finally
		{
			Utils.closeCursor(cursor);
		}
		
	}
	
	
	/**
	 * Returns every column of one contact; the caller closes the cursor.
	 */
	public Cursor getContact(int contactId)
		
	{
		final String query= String.format("SELECT * FROM contacts WHERE contacts.id = %d",contactId);
		return getReadableDatabase().rawQuery(query,null);
	}
}
