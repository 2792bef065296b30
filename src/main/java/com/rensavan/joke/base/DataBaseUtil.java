/*
 * Wraps one SQLite connection that stores shared joke rows in xhdata and per-user flags (stored,
 * vote and others) in xhuser. The two tables are joined through temporary views built for one user
 * id. open(userId) must run before any other method, because every read and write uses the
 * connection it creates; calling it again closes the old connection and builds the views for the
 * new user. Jokes go in through the replace methods and come back through queryJokeFromDB and
 * getJokeDetailFromDB, which merge the user's flags into Joke objects. All instance methods are
 * synchronized, so one object can be shared between threads.
 */
package com.rensavan.joke.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rensavan.joke.data.Joke;

public class DataBaseUtil {
	private DatabaseHelper dbHelp;
	private SQLiteDatabase sqlDB;
	
	/**
	 * SQLite has no boolean type, so flags are stored as these integers.
	 */
	public static final int VALUE_TRUE = 1;
	public static final int VALUE_FALSE = 0;
	
	private static final String DATABASE_NAME = "xhdb";
	
	public static final String TABLE_DATA = "xhdata";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_DATAID = "id";
	public static final String KEY_REDISPK = "redispk";
	public static final String KEY_TYPE = "type";
	public static final String KEY_UNAME = "uname";
	public static final String KEY_AVATAR = "avatar";
	public static final String KEY_TITLE = "title";
	public static final String KEY_CTEXT = "ctext";
	public static final String KEY_CGRAPH = "cgraph";
	public static final String KEY_SPEAK = "speak";
	public static final String KEY_FAV = "fav";
	public static final String KEY_HATE = "hate";
	public static final String KEY_CREDATA = "credata";
	public static final String KEY_ZTID = "ztid";
	public static final String KEY_UPDTIME = "updtime";

	
	/**
	 * The unique index idkey keeps one row per joke id. type must be 1 to 5 or the write fails the
	 * CHECK, and updtime defaults to the insertion time in seconds, computed from local time.
	 */
	public static final String SQL_CREATE_TABLE_DATA = "create table " + TABLE_DATA + "("
			+ "_id integer primary key autoincrement,"
			
			+ "id integer not null,"
			+ "redispk integer not null,"
			+ "type integer,"
			+ "uname nvarchar(200),"
			+ "avatar char(200),"
			+ "title text,"
			+ "ctext text,"
			+ "cgraph varchar(2000),"
			+ "speak integer default 0,"
			+ "fav integer default 0,"
			+ "hate integer default 0,"
			+ "credata integer,"
			+ "ztid integer default 0,"
			+ "updtime timestamp default(strftime('%s',datetime('now','localtime'))),"
			
			+ "CHECK(type in(1,2,3,4,5))"

			+ ");";
	
	public static final String SQL_CREATE_INDEX_IDKEY = 
			"create unique index if not exists idkey on " + TABLE_DATA + "(id);";
	
	
	public static final String TABLE_USER = "xhuser";
	public static final String KEY_USERID = "userid";
	public static final String KEY_ISSTORE = "isstore";
	public static final String KEY_ISDIGG = "isdigg";
	public static final String KEY_ISSPEAK = "isspeak";
	public static final String KEY_ISUPJOKE = "isupjoke";
	public static final String KEY_STATE = "state";

	
	/**
	 * Holds per-user flags for a joke, unique on (userid, id) through userkey. isdigg allows 0, 1
	 * or 2 and the other checked flags allow 0 or 1; any other value fails the write.
	 */
	public static final String SQL_CREATE_TABLE_USER = "create table " + TABLE_USER + "("
			+ "_id integer primary key autoincrement,"
			
			+ "userid integer not null,"
			+ "id integer not null,"
			+ "redispk integer not null,"
			+ "isstore integer default 0 check(isstore in(0,1)),"
			+ "isdigg integer default 0 check(isdigg in(0,1,2)),"
			+ "isspeak integer default 0 check(isspeak in(0,1)),"
			+ "isupjoke integer default 0 check(isupjoke in(0,1)),"
			+ "state integer default 0" 
			+ ");";
	
	public static final String SQL_CREATE_INDEX_USERKEY = 
			"create unique index if not exists userkey on " + TABLE_USER + "(userid,id);";
	
	
	public static final String VIEW_USER = "xhvuser";
	/**
	 * Temp views exist only on the connection that made them, and "if not exists" keeps the first
	 * definition, so the %d user id stays fixed until the connection closes. This view holds only
	 * jokes the user has a flag row for.
	 */
	public static final String SQL_CREATE_VIEW_USER = "create temp view if not exists " + VIEW_USER + 
			" as select * from " + TABLE_USER + " as a inner join " + TABLE_DATA + " as b on a.id = b.id where userid = %d;";
	
	public static final String VIEW_DATA = "xhvdata";
	/**
	 * Keeps every joke and adds the user's flag columns, which are null where the user has no row.
	 */
	public static final String SQL_CREATE_VIEW_DATA = "create temp view if not exists " + VIEW_DATA + 
			" as select * from " + TABLE_DATA + " as a left join " + 
			"(select * from " + TABLE_USER + " where userid = %d) as b" +
			" on a.id = b.id;";

	
	
	private Context context;
	
	public DataBaseUtil(Context context) {
		this.context = context;
	}
	
	/**
	 * Closing first drops the temporary views with the old connection, so views are rebuilt for
	 * cuserId on the new one. It returns this so the call can be chained.
	 */
	public synchronized DataBaseUtil open(int cuserId){
		if(null != sqlDB && sqlDB.isOpen()){
			sqlDB.close();
		}
		if(null != dbHelp){
			dbHelp.close();
		}
		dbHelp = new DatabaseHelper(context, DATABASE_NAME, null, 1);
		
		sqlDB = dbHelp.openDBWithUserId(cuserId);

		
		return this;
	}
	
	public synchronized void close() {
		if(null != sqlDB && sqlDB.isOpen()){
			sqlDB.close();
		}
		if(null != dbHelp){
			dbHelp.close();
		}
	}
	
	/**
	 * A null array is ignored. Each joke is written on its own with no surrounding transaction,
	 * and a row that fails only makes replaceJokeInDB return -1 while the loop goes on.
	 */
	public synchronized void batchReplaceJokeInDB(Joke[] cjokeList){
		if(null == cjokeList){
			return;
		}
		
		int jitemSize = cjokeList.length;
		
		Joke jItem;
		for(int i = 0;i < jitemSize;++i){
			jItem = cjokeList[i];
			
			replaceJokeInDB(jItem);
		}
		
	}

	/**
	 * Returns the new row id, or -1 when the connection is closed or the write fails. open must
	 * have run first, or sqlDB is null here.
	 */
	public synchronized long replaceJokeInDB(Joke cjoke){
		if(!sqlDB.isOpen()){
			return -1;
		}
		
		ContentValues cddata = new ContentValues();
		
		cddata.put(KEY_DATAID, cjoke.getId());
		cddata.put(KEY_REDISPK, cjoke.getRedispk());
		cddata.put(KEY_TYPE, String.valueOf(cjoke.getType()));
		cddata.put(KEY_UNAME, cjoke.getNick());
		cddata.put(KEY_AVATAR, cjoke.getAvatar());
		cddata.put(KEY_TITLE, cjoke.getTitle());
		cddata.put(KEY_CTEXT, cjoke.getContent());
		// Image names are stored joined by tabs and split on tabs when read back, so a name
		// containing a tab would come back as two.
		cddata.put(KEY_CGRAPH, ComFunc.arrayImplode(cjoke.getCgraphs(), "\t"));
		cddata.put(KEY_SPEAK, cjoke.getNumComment());
		cddata.put(KEY_FAV, cjoke.getNumUp());
		cddata.put(KEY_HATE, cjoke.getNumDown());
		cddata.put(KEY_CREDATA, cjoke.getTime());
		cddata.put(KEY_ZTID, cjoke.getZtid());
		

		// replace deletes any row with the same joke id (index idkey) and inserts a new one. The
		// row therefore gets a new _id, and updtime resets to now.
		return sqlDB.replace(TABLE_DATA, null, cddata);
	}
	

	/**
	 * Writes the whole flag row for this user and joke. Because replace deletes the old row,
	 * columns not put here (isspeak, isupjoke, state) go back to their defaults.
	 */
	public synchronized long replaceUserInDB(int cuserId,Joke cjoke){
		if(!sqlDB.isOpen()){
			return -1;
		}
		
		ContentValues cddata = new ContentValues();
		
		cddata.put(KEY_USERID, cuserId);
		cddata.put(KEY_DATAID, cjoke.getId());
		cddata.put(KEY_REDISPK, cjoke.getRedispk());
		cddata.put(KEY_ISSTORE, cjoke.isStore());
		cddata.put(KEY_ISDIGG, cjoke.getDiggType());

		return sqlDB.replace(TABLE_USER, null, cddata);
	}
	
	/**
	 * Sets the one flag column named by cfield, which must be an xhuser column, and cvalue must
	 * pass that column's check. It returns 1 when an existing row is updated, otherwise the new
	 * row id, or -1 if the insert fails.
	 */
	public synchronized long replaceUserInDB(int cuserId,int cdataid,
			int credispk,String cfield,int cvalue){
		if(!sqlDB.isOpen()){
			return -1;
		}
		
		ContentValues cddata = new ContentValues();
		
		cddata.put(KEY_USERID, cuserId);
		cddata.put(KEY_DATAID, cdataid);
		cddata.put(KEY_REDISPK, credispk);

		cddata.put(cfield, cvalue);

		// Setting one field keeps the row's others: the row is updated where it exists.
		if (sqlDB.update(TABLE_USER, cddata, KEY_USERID + " = ? and " + KEY_DATAID + " = ?",
				new String[]{ cuserId + "", cdataid + "" }) > 0) {
			return 1;
		}
		return sqlDB.insert(TABLE_USER, null, cddata);
	}
	
	/**
	 * Merges stored user flags into each joke in place. A null array throws NullPointerException,
	 * while null elements are skipped inside getJokeDetailFromDB.
	 */
	public synchronized void batchGetJokeDetailFromDB(Joke[] cjokeList){
		
		
		Joke jItem;
		for(int i = 0;i < cjokeList.length;++i){
			jItem = cjokeList[i];
			getJokeDetailFromDB(jItem);
		}
	}
	
	public synchronized void getJokeDetailFromDB(Joke cjoke){
		
		if(null == cjoke || !cjoke.isGood() || !sqlDB.isOpen()){
			return;
		}
		
		// The id is an int, so it is formatted straight into the where clause without quoting.
		// Only jokes the current user has a flag row for are found, because the query uses
		// xhvuser.
		String qWhere = String.format("%s = %d", KEY_DATAID,cjoke.getId());

		Cursor results = sqlDB.query(VIEW_USER, null, qWhere, null, null, null, null);
		
		if(null == results){
			return;
		}
		
		// No row leaves the joke unchanged, and the cursor is closed on both paths.
		boolean isExist = results.moveToFirst();
		
		if(!isExist){
			results.close();
			return;
		}
		
				
		cjoke.setStore(0 != results.getInt(results.getColumnIndex(KEY_ISSTORE)));
		
		// The counts already hold the kept vote, so restoring it does not count it again.
		int numUp = cjoke.getNumUp(), numDown = cjoke.getNumDown();
		cjoke.setDiggType(results.getInt(results.getColumnIndex(KEY_ISDIGG)));
		cjoke.setNumUp(numUp);
		cjoke.setNumDown(numDown);
		
		results.close();

	}
	
	/**
	 * Returns the current user's jokes whose column cfield equals cvalue, highest id first; for
	 * example, cfield isstore with cvalue 1 gives the stored jokes. cfield goes into the SQL text
	 * as a column name while cvalue is bound as an argument. Returns null when the connection is
	 * closed.
	 */
	public synchronized Joke[] queryJokeFromDB(String cfield,int cvalue){
		
		if(!sqlDB.isOpen()){
			return null;
		}
		
		String qWhere = String.format("%s = ?", cfield);
		String qOrder = String.format("%s DESC", KEY_DATAID);
		
		Cursor results = sqlDB.query(VIEW_USER, null, qWhere, 
				new String[]{ cvalue + "" },
				null, null, qOrder);
		
		if(null == results){
			return null;
		}
		
		// The array is sized from getCount before the loop, so each row fills the next slot and
		// every slot is filled.
		Joke[] retJoke = new Joke[results.getCount()];
		
		String tString;
		Joke tSubJoke;
		int i = 0;
		while (results.moveToNext()) {
			tSubJoke = new Joke();
			
			retJoke[i++] = tSubJoke;
			
			tSubJoke.setId(results.getInt(results.getColumnIndex(KEY_DATAID)));
			tSubJoke.setRedispk(results.getInt(results.getColumnIndex(KEY_REDISPK)));
			tSubJoke.setType(results.getInt(results.getColumnIndex(KEY_TYPE)));
			tSubJoke.setNick(results.getString(results.getColumnIndex(KEY_UNAME)));
			tSubJoke.setAvatar(results.getString(results.getColumnIndex(KEY_AVATAR)));
			tSubJoke.setTitle(results.getString(results.getColumnIndex(KEY_TITLE)));
			tSubJoke.setContent(results.getString(results.getColumnIndex(KEY_CTEXT)));
			
			
			if(null != (tString = 
					results.getString(results.getColumnIndex(KEY_CGRAPH))) && 
					tString.length() > 0){
				
				// A null or empty cgraph leaves the joke's images unset instead of making an array
				// holding one empty name.
				tSubJoke.setCgraphs(tString.split("\t"));
			}
			
			tSubJoke.setNumComment(results.getInt(results.getColumnIndex(KEY_SPEAK)));
			// The kept vote is restored before the counts, which already hold it.
			tSubJoke.setDiggType(results.getInt(results.getColumnIndex(KEY_ISDIGG)));
			tSubJoke.setNumUp(results.getInt(results.getColumnIndex(KEY_FAV)));
			tSubJoke.setNumDown(results.getInt(results.getColumnIndex(KEY_HATE)));
			
			tSubJoke.setTime(results.getLong(results.getColumnIndex(KEY_CREDATA)));
			
			tSubJoke.setZtid(results.getInt(results.getColumnIndex(KEY_ZTID)));
			
			// isstore is 0 or 1 by the table check, so any nonzero value reads as stored.
			tSubJoke.setStore(0 != results.getInt(results.getColumnIndex(KEY_ISSTORE)));
		}
		
		results.close();
		
		return retJoke;
	}
}
