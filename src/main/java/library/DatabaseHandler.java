/*
 * Stores toll records in a local SQLite table with five columns and answers lookups by toll id.
 * Each public method opens its own database through the helper, runs one insert, query, delete or
 * count, and closes the database before returning, so callers never hold a shared open handle. A
 * version change runs onUpgrade, which drops and recreates the table and loses every stored row.
 */
package library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class DatabaseHandler extends SQLiteOpenHelper {
	/**
	 * Raising this number makes the helper call onUpgrade on the next open, which wipes the table.
	 */
	private static final int DATABASE_VERSION = 1;
	 private static final String DATABASE_NAME = "teva";
	 private static final String TABLE_NAME = "teva_toll";
	 private static final String KEY_ID = "id";
	 private static final String KEY_TOLLID = "toll_id";
	 private static final String KEY_NAME = "name";
	 private static final String KEY_LOCATION = "location";
	 private static final String KEY_PRICE = "price";
	 
	 public DatabaseHandler(Context context) {
		 super(context, DATABASE_NAME, null, DATABASE_VERSION);
	 }
	 
	 @Override
	 public void onCreate(SQLiteDatabase db) {
		 // "id INTEGER PRIMARY KEY" makes id an alias of the SQLite rowid, so it is filled in on
		 // insert. Every other column, price included, is stored as TEXT.
		 String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_TOLLID + " TEXT,"
	                + KEY_NAME + " TEXT," 
				 	+ KEY_LOCATION + " TEXT,"
				 	+ KEY_PRICE + " TEXT)";
		 db.execSQL(CREATE_TABLE);
	 }
	 
	 // Writes one toll row to the table
	 public void insertTollDetails(String toll_id, String toll_name, String toll_location, String toll_price){
		 SQLiteDatabase db = this.getWritableDatabase();
		 ContentValues values = new ContentValues();
		 values.put(KEY_TOLLID, toll_id);
		 values.put(KEY_NAME, toll_name);
		 values.put(KEY_LOCATION, toll_location);
		 values.put(KEY_PRICE, toll_price);
		 // No id is put in the values, so SQLite assigns the next rowid for each inserted row.
		 db.insert(TABLE_NAME, null, values);
		 db.close(); // Closing database connection
	 }
	 
	 public HashMap<String, String> getTollDetails(String toll_id) {
	        HashMap<String,String> toll_details = new HashMap<String,String>();
	        String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_TOLLID + " = ?"; 
	 
	        SQLiteDatabase db = this.getReadableDatabase();
	        // The toll id is bound as a parameter, not pasted into the SQL. A null toll_id becomes
	        // the text "null" through String.valueOf.
	        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(toll_id) });
	 
	        if (cursor != null){
	        	if(cursor.moveToNext()){
		            do{
		            	// Every matching row writes the same two keys, so the map keeps the values
		            	// of the last match. The map is empty when nothing matches. getInt reads
		            	// the TEXT toll_id through SQLite's numeric conversion.
		            	toll_details.put("ID",""+ cursor.getInt(cursor.getColumnIndex("id")));
		            	toll_details.put("TOLLID", ""+ cursor.getInt(cursor.getColumnIndex("toll_id")));
		            }while(cursor.moveToNext());
	        	}
	        }
	        cursor.close();
	        db.close();
	        return toll_details;
	    }
	 
	 public void deleteRows() {
	        SQLiteDatabase db = this.getWritableDatabase();
	        // The where clause "id >= 0" matches rows whose id is zero or more, which covers every
	        // rowid SQLite assigns on its own.
	        db.delete(TABLE_NAME, "id >= 0", null);        db.close();
	    }
	 
	 public int getRowCount(String toll_id) {
	        String countQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE " + KEY_TOLLID + " = ?";
	        SQLiteDatabase db = this.getReadableDatabase();
	        Cursor cursor = db.rawQuery(countQuery, new String[] { String.valueOf(toll_id) });
	        // getCount walks the whole result set, so the count equals the number of rows with
	        // this toll id, and zero when there are none.
	        int rowCount = cursor.getCount();
	        cursor.close();
	        db.close();
	        return rowCount;
	    }
	 
	 
	 @Override
	 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		 	// Dropping the table discards all local rows before onCreate builds the schema again.
		 	db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		 	onCreate(db);
	 }
}
