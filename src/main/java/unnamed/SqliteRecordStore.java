/*
 * Stores byte-array records in one SQLite table per store name, all inside one database opened
 * through a shared static helper. openRecordStore caches one instance per lookup key in openStores
 * and counts its opens. Every record operation first checks that this count is positive.
 * closeRecordStore decrements the count, drops the instance from the cache at zero, and closes the
 * helper once no store remains cached. A RecordStoreStatus table holds a version and last-modified
 * time per store, bumped by triggers after each insert, delete and update. Checked store
 * exceptions escape undeclared through sneakyThrow.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import java.util.Enumeration;
import java.util.HashMap;

public final class SqliteRecordStore implements RecordStore, RecordSource {
	
	/**
	 * Shared by all stores; it is created lazily under the openStores lock and set back to null by
	 * closeDatabaseIfUnused.
	 */
	private static RecordStoreDatabase dbHelper;
	/**
	 * Maps a lookup key, made of the activity class name up to its first '$' followed by the store
	 * name, to the open instance; its monitor also guards dbHelper.
	 */
	private static HashMap openStores = new HashMap();
	
	private FormActivity owner;
	private String recordStoreName;
	private String tableName;
	private SQLiteDatabase database;
	/**
	 * Number of opens not yet closed; it starts at 1 from the constructor, so a new instance
	 * already counts as opened once.
	 */
	private int openCount = 0;
	
	private SqliteRecordStore(FormActivity owner, String recName, SQLiteDatabase database) {
		super();
		this.owner = owner;
		this.recordStoreName = recName;
		// double quotes are doubled so the name can be used inside quoted SQL
		this.tableName = this.recordStoreName == null ? null : this.recordStoreName.replace("\"", "\"\"");
		this.database = database;
		openCount++;
	}
	
	/**
	 * Returns the cached instance for this key if there is one, counting one more open. Otherwise it
	 * opens the shared database and creates the table on first use.
	 */
	public static SqliteRecordStore openRecordStore(FormActivity owner, String recordStoreName) {
		// Example: local class name "Main$Inner" with store "scores" gives the key "Mainscores".
		StringBuilder sb = new StringBuilder();
		String tmp = owner.getLocalClassName();
		int index = tmp.indexOf("$");
		if (index != -1) {
			tmp = tmp.substring(0, index);
		}
		String lookupName = sb.append(tmp).append(recordStoreName).toString();
		SqliteRecordStore hit;
		// Holding the lock across lookup and creation keeps two threads from building separate
		// instances for one key.
		synchronized (openStores) {
			hit = (SqliteRecordStore) openStores.get(lookupName);
			if (hit == null) {
				SQLiteDatabase database;
				try {
					String appName = owner.getLocalClassName();
					index = appName.indexOf("$");
					if (index != -1) {
						appName = appName.substring(0, index);
					}
					synchronized (openStores) {
						if (dbHelper == null) {
						dbHelper = new RecordStoreDatabase(owner, appName);
						}
					}
					database = dbHelper.getWritableDatabase();
					hit = new SqliteRecordStore(owner, recordStoreName, database);
					// A failing COUNT query is taken as a missing table; querySingleValue reports
					// the failure as an exception, and the catch below then creates the table.
					try {
						String count = hit.querySingleValue("SELECT COUNT(*) FROM \"" + hit.tableName + "\"");
						if (count != null) {
							Integer.parseInt(count);
						}
					} catch (Exception ex) {
						// the table does not exist yet: create it with its status row and triggers
						database.execSQL("CREATE TABLE \"" + hit.tableName + "\" (ID INTEGER PRIMARY KEY AUTOINCREMENT,DATA TEXT);");
						// This removes any status row left by an earlier store of the same name,
						// because deleteRecordStore drops the table but not its row, so the insert
						// below starts at version 1.
						String sql = "DELETE FROM RecordStoreStatus WHERE RSNAME = \"" + hit.tableName + "\";";
						try {
							database.execSQL(sql);
						} catch (Exception ex2) {
							// might not be a row to delete, don't care.
						}
						sql = "INSERT INTO RecordStoreStatus (RSNAME,VERSION,LASTMODIFIED) values (\"" 
							+ hit.tableName + "\",1,strftime('%s','now'));";
						database.execSQL(sql);
						// Each write kind gets a trigger that bumps VERSION and LASTMODIFIED after
						// the change; the trigger name is the table name followed by the
						// operation.
						String[] triggers = {"INSERT", "DELETE", "UPDATE"};
						int i;
						for (i = 0; i < triggers.length; ++i) {
							String operation = triggers[i];
							sql = "CREATE TRIGGER \"" + hit.tableName + operation +
								"\" AFTER " + operation + " ON \"" + hit.tableName + 
								"\" BEGIN UPDATE RecordStoreStatus SET VERSION = VERSION+1, LASTMODIFIED=strftime('%s','now') " +
								"WHERE RSNAME = \"" + hit.tableName + "\";END;";
							database.execSQL(sql);
						}
					}
					// Only a fully set-up instance is cached; on failure nothing is stored and the
					// caller gets a RecordStoreException.
					openStores.put(lookupName, hit);
				} catch (Exception ex) {
					throw sneakyThrow(SqliteRecordStore.wrapException(ex));
				}
			} else {
				// Opening a cached key again returns the same instance, so each open must be
				// matched by one closeRecordStore.
				synchronized (hit) {
					hit.openCount++;
				}
			}
			return hit;
		}
	}
	
	/**
	 * Examples: an InternalException that wraps a RecordNotFoundException yields that same
	 * RecordNotFoundException; a wrapped SQLiteFullException yields a new RecordStoreException
	 * with the full-database text; anything else yields a new one built from the outer throwable's
	 * text.
	 */
	private static RecordStoreException wrapException(Throwable th) {
		Throwable cause = th;
		if (th instanceof InternalException) {
			cause = th.getCause();
		}
		return (cause instanceof RecordStoreException) ?
			(RecordStoreException) cause : 
				((cause instanceof SQLiteFullException) ?
				new RecordStoreException(cause.toString()) :
					new RecordStoreException(th.toString()));
	}
	
	/**
	 * Returns the first column of the first row, or null for an SQL NULL. Any query failure is
	 * reported as RecordStoreNotOpenException, and the cursor is always closed. args fill the
	 * query's ? parameters.
	 */
	private String querySingleValue(String query, String... args) {
		Cursor result;
		synchronized (this) {
			if (openCount <= 0) {
				StringBuilder sb = new StringBuilder();
				throw sneakyThrow(new RecordStoreNotOpenException(sb.append(recordStoreName).append(" is not open").toString()));
			} else {
				result = null;
				try {
					result = database.rawQuery(query, args);
					// The moveToFirst result is not checked, so a query with no rows makes
					// getString throw, which surfaces as RecordStoreNotOpenException.
					result.moveToFirst();
					return result.getString(0);
				} catch (Exception fallback) {
					throw sneakyThrow(new RecordStoreNotOpenException(fallback.getMessage()));
				} finally {
					if (result != null) {
						result.close();
					}
				}
			}
		}
	}
	
	/**
	 * Example: a 10-byte array with length 4 stores only its first 4 bytes. Null data gives empty
	 * values, so addRecord inserts a row whose DATA is NULL. A length larger than the array makes
	 * arraycopy throw before any open check.
	 */
	private static ContentValues toContentValues(byte[] data, int length) {
		if (data != null) {
			if (length != data.length) {
				byte[] arr = new byte[length];
				System.arraycopy(data, 0, arr, 0, length);
				data = arr;
			}
		}
		ContentValues ret = new ContentValues();
		if (data != null) {
			ret.put("DATA", data);
		}
		return ret;
	}

	/**
	 * Refuses while the cached instance for the key still has opens. Otherwise it proves the table
	 * exists with a COUNT query and drops it, which in SQLite also drops its triggers. Any failure
	 * in that step is reported as RecordStoreNotFoundException carrying the store name.
	 */
	public static void deleteRecordStore(FormActivity owner, String recordStoreName) {
		StringBuilder sb = new StringBuilder();
		String tmp = owner.getLocalClassName();
		int index = tmp.indexOf("$");
		if (index != -1) {
			tmp = tmp.substring(0, index);
		}
		String lookupName = sb.append(tmp).append(recordStoreName).toString();
		
		synchronized (openStores) {
			SqliteRecordStore openStore = (SqliteRecordStore) openStores.get(lookupName);
			if (openStore != null) {
				synchronized (openStore) {
					if (openStore.openCount != 0) {
						throw sneakyThrow(new RecordStoreException("RecordStore still open"));
					}
				}
			}
			String appName = owner.getLocalClassName();
			index = appName.indexOf("$");
			if (index != -1) {
				appName = appName.substring(0, index);
			}
			synchronized (openStores) {
				if (dbHelper == null) {
					dbHelper = new RecordStoreDatabase(owner, appName);
				}
			}
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			try {
				try {
					// This temporary instance counts as open only so that querySingleValue passes
					// its open check; it is never cached.
					SqliteRecordStore store = new SqliteRecordStore(owner, recordStoreName, 
							database);
					String count = store.querySingleValue("SELECT COUNT(*) FROM \"" + store.tableName + "\"");
					if (count != null) {
						Integer.parseInt(count);
					}
					database.execSQL("DROP TABLE \"" + store.tableName + "\"");
				} catch (Exception ex) {
					throw sneakyThrow(new RecordStoreNotFoundException(recordStoreName));
				}
				try {
					// VACUUM reclaims the dropped table's space, and a failure here does not fail
					// the delete.
					database.execSQL("VACUUM");
				} catch (Exception ex3) {
					// ignored
				}
			} finally {
				// Runs even when the table was missing, so a helper created just for this call is
				// closed again when no store is cached.
				SqliteRecordStore.closeDatabaseIfUnused();
			}
		}
	}
	
	/**
	 * Closing only when the cache is empty keeps the database open while any store is cached; the
	 * next open creates a new helper.
	 */
	private static void closeDatabaseIfUnused() {
		synchronized (openStores) {
			if (openStores.size() == 0) {
				dbHelper.close();
				dbHelper = null;
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see unnamed.RecordStore#addRecord(byte[], int)
	 */
	@Override
	public final int addRecord(byte[] data, int length) {
		ContentValues values = SqliteRecordStore.toContentValues(data, length);
		long val;
		synchronized (this) {
			if (openCount <= 0) {
				StringBuilder sb = new StringBuilder();
				throw sneakyThrow(new RecordStoreNotOpenException(sb.append(this.recordStoreName).append(" is not open").toString()));
			}
			StringBuilder sb = new StringBuilder();
			sb.append("\"").append(this.tableName).append("\"");
			try {
				// The returned row id equals ID, because ID is the INTEGER PRIMARY KEY, and it is
				// cut to int on return.
				val = this.database.insertOrThrow(sb.toString(), "DATA", values);
			} catch (Exception ex) {
				throw sneakyThrow(SqliteRecordStore.wrapException(ex));
			}
		}
		return (int)val;
	}
	
	/* (non-Javadoc)
	 * @see unnamed.RecordStore#enumerateRecords(unnamed.RecordFilter, unnamed.RecordComparator)
	 */
	@Override
	public final RecordEnumeration enumerateRecords(RecordFilter recordFilter, RecordComparator recordComparator) {
		RecordEnumeration recordEnumeration;
		Cursor cursor;
		synchronized (this) {
			if (openCount <= 0) {
				StringBuilder sb = new StringBuilder();
				throw sneakyThrow(new RecordStoreNotOpenException(sb.append(this.recordStoreName).append(" is not open").toString()));
			}
			cursor = null;
			try {
				StringBuilder sb = new StringBuilder();
				sb.append("SELECT ID FROM \"").append(this.tableName).append("\"");
				cursor = this.database.rawQuery(sb.toString(), new String[0]);
				cursor.getCount();
				recordEnumeration = new CursorRecordEnumeration(cursor);
				if (recordFilter == null && recordComparator == null) {
					// The enumeration owns the cursor and closes it after the last row, or when
					// finalized. With a filter or comparator, filterAndSort reads every row here.
					return recordEnumeration;
				}
				Enumeration enumeration = CompressedRecordFile.filterAndSort(this, new RecordIdFilterEnumeration(recordEnumeration, 0), recordFilter, recordComparator);
				recordEnumeration = new EnumerationRecordEnumeration(enumeration);
			} catch (Exception ex) {
				// On failure the cursor is closed here, since no enumeration will own it.
				if (cursor != null) {
					cursor.close();
				}
				throw sneakyThrow(new RecordStoreNotOpenException(ex.getMessage()));
			}
		}
		return recordEnumeration;
	}
	
	/* (non-Javadoc)
	 * @see unnamed.RecordStore#closeRecordStore()
	 */
	@Override
	public final void closeRecordStore() {
		synchronized (this) {
			// Closing more times than opened throws instead of letting the count go negative.
			if (openCount == 0) {
				StringBuilder sb = new StringBuilder();
				throw sneakyThrow(new RecordStoreNotOpenException(sb.append(this.recordStoreName).append(" is not open").toString()));
			}
			// Example: a store opened twice keeps everything on the first close, which leaves 1.
			// The second close reaches 0, removes the key and may close the database.
			if (--openCount == 0) {
				StringBuilder sb = new StringBuilder();
				String prefix = this.owner.getLocalClassName();
				int index = prefix.indexOf("$");
				if (index != -1) {
					prefix = prefix.substring(0, index);
				}
				String lookupName = sb.append(prefix).append(this.recordStoreName).toString();
				synchronized (openStores) {
					SqliteRecordStore.openStores.remove(lookupName);
					SqliteRecordStore.closeDatabaseIfUnused();
					// dbHelper is null here only if closeDatabaseIfUnused has just closed it
					// because no store remains; this instance's database handle is then closed
					// too.
					if (dbHelper == null) {
						try {
							if (database.isOpen()) {
								database.close();
							}
						} catch (Exception ex2) {
							// ignored
						}
					}
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see unnamed.RecordStore#setRecord(int, byte[], int)
	 */
	@Override
	public final void setRecord(int index, byte[] data, int length) {
		ContentValues values = SqliteRecordStore.toContentValues(data, length);
		synchronized (this) {
			if (openCount <= 0) {
				StringBuilder sb = new StringBuilder();
				throw sneakyThrow(new RecordStoreNotOpenException(sb.append(this.recordStoreName).append(" is not open").toString()));
			}
			StringBuilder sb = new StringBuilder();
			sb.append("\"").append(this.tableName).append("\"");
			String[] args = new String[1];
			args[0] = String.valueOf(index);
			try {
				// ID is bound as a parameter. An update that touches no row throws
				// RecordNotFoundException, and the catch passes it through wrapException
				// unchanged.
				int affected = database.update(sb.toString(), values, "ID = ?", args);
				if (affected != 1) {
					throw new RecordNotFoundException(String.valueOf(index));
				}
				return;
			} catch (Exception ex) {
				throw sneakyThrow(SqliteRecordStore.wrapException(ex));
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see unnamed.RecordStore#getRecord(int)
	 */
	@Override
	public final byte[] getRecord(int index) {
		byte[] arr;
		Cursor cursor;
		synchronized (this) {
			if (openCount <= 0) {
				StringBuilder sb = new StringBuilder();
				throw sneakyThrow(new RecordStoreNotOpenException(sb.append(this.recordStoreName).append(" is not open").toString()));
			}
			arr = null;
			cursor = null;
			try {
				try {
					StringBuilder sb = new StringBuilder();
					sb.append("SELECT DATA FROM \"").append(this.tableName)
							.append("\" WHERE ID = ?");
					String[] selectionArgs = new String[1];
					selectionArgs[0] = String.valueOf(index);
					cursor = database.rawQuery(sb.toString(), selectionArgs);
					// A row whose DATA is NULL returns null rather than failing, while a missing
					// row throws RecordNotFoundException.
					if (cursor.moveToFirst()) {
						if (!cursor.isNull(0)) {
							arr = cursor.getBlob(0);
						}
						return arr;
					} else {
						sb = new StringBuilder();
						sb.append(index).append(" missing");
						throw new RecordNotFoundException(sb.toString());
					}
				} catch (Exception ex) {
					throw sneakyThrow(SqliteRecordStore.wrapException(ex));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}
	
	@Override
	public final byte[] getRecord(IntKey key) {
		// Reads the record for the key's int value, with the same checks and errors as
		// getRecord(int).
		return this.getRecord(key.getValue());
	}
	
	@Override
	public final int getNextRecordId() {
		synchronized (this) {
			// AUTOINCREMENT keeps the highest id ever given in sqlite_sequence, so the id of a
			// deleted last record is not reported again. A table that never had a row gives NULL,
			// so the next id is 1. The open check happens inside querySingleValue.
			String maxSeq = this.querySingleValue(
					"SELECT MAX(seq) FROM sqlite_sequence WHERE name = ?", this.recordStoreName);
			int maxId;
			if (maxSeq == null) {
				maxId = 0;
			} else {
				maxId = Integer.parseInt(maxSeq);
			}
			return 1 + maxId;
		}
	}
	
	@Override
	public final void deleteRecord(int index) {
		synchronized (this) {
			if (openCount <= 0) {
				StringBuilder sb = new StringBuilder();
				throw sneakyThrow(new RecordStoreNotOpenException(sb.append(this.recordStoreName).append(" is not open").toString()));
			}
			StringBuilder sb = new StringBuilder();
			sb.append("\"").append(this.tableName).append("\"");
			String[] whereArgs = new String[1];
			whereArgs[0] = String.valueOf(index);
			try {
				// Zero deleted rows means the id does not exist; the delete trigger fires only for
				// rows that were actually removed.
				int ret = database.delete(sb.toString(), "ID = ?", whereArgs);
				if (ret == 0) {
					StringBuilder message = new StringBuilder();
					throw new RecordNotFoundException(message.append("can not delete ").append(index).toString());
				}
			} catch (Exception ex) {
				throw sneakyThrow(SqliteRecordStore.wrapException(ex));
			}
		}
	}
	
	@Override
	public final int getNumRecords() {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT COUNT(*) FROM \"");
		sb.append(this.tableName).append("\"");
		// There is no explicit open check in this method: querySingleValue performs it and throws
		// RecordStoreNotOpenException for a closed store.
		String string = this.querySingleValue(sb.toString());
		int ret;
		if (string == null) {
			ret = 0;
		} else {
			ret = Integer.parseInt(string);
		}
		return ret;
	}
	
	@Override
	public final int getRecordSize(int index) {
		// Reads the whole record to measure it. A record with NULL DATA counts as 0 bytes, and a
		// missing id throws as in getRecord.
		byte[] blob = this.getRecord(index);
		int ret;
		if (blob == null) {
			ret = 0;
		} else {
			ret = blob.length;
		}
		return ret;
	}
	
	@Override
	public final void trace(int code) {
		
	}
	
	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
