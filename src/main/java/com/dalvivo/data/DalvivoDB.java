/*
 * Builds the SQLite schema from column maps. onCreate emits one CREATE TABLE per table, with
 * createTableSQL joining each map into a column list plus an optional UNIQUE clause. createIndex
 * then adds each index from an index map. Four model tables share DEFAULT_SCHEMA, and model_joins
 * uses JOIN_SCHEMA with a five-column unique constraint. onUpgrade drops all five tables and calls
 * onCreate, so a schema change empties the local cache rather than migrating it.
 */
package com.dalvivo.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Local database: one table per model type holding the model JSON, plus a
 * join table recording which models belong to which association.
 */
public class DalvivoDB extends SQLiteOpenHelper {

	private static final String DB_NAME = "dalvivo.db";
	/**
	 * Raising this number makes the next open call onUpgrade, which discards every stored row.
	 */
	private static final int DB_VERSION = 30;

	// Main Tables
	public static final String TABLE_JOINS = "model_joins";

	// Global Table Columns
	public static final String ID = "id";

	// Main Table Columns
	public static final String DATA = "data";
	public static final String TIMESTAMP = "timestamp";
	public static final String FLAGS = "flags";

	// Joins Table Columns
	public static final String TYPE = "type";
	public static final String PARENT_RESOURCE = "parent_resource";
	public static final String PARENT_ID = "parent_id";
	public static final String ASSOCIATION = "association";

	/**
	 * A HashMap, so the column order in CREATE TABLE follows hash iteration, not the put order;
	 * queries must address columns by name.
	 */
	private static final Map<String, String> DEFAULT_SCHEMA = new HashMap<String, String>();
	static {
		DEFAULT_SCHEMA.put("_id", "INTEGER PRIMARY KEY");
		// Inserting a row whose id already exists replaces the old row, so storing a model again
		// overwrites it instead of duplicating it.
		DEFAULT_SCHEMA.put(ID, "TEXT UNIQUE ON CONFLICT REPLACE");
		DEFAULT_SCHEMA.put(DATA, "BLOB");
		DEFAULT_SCHEMA.put(TIMESTAMP, "INTEGER");
		DEFAULT_SCHEMA.put(FLAGS, "INTEGER DEFAULT 0");
	}

	private static final Map<String, String> JOIN_SCHEMA = new HashMap<String, String>();
	static {
		JOIN_SCHEMA.put("_id", "INTEGER PRIMARY KEY");
		JOIN_SCHEMA.put(TYPE, "TEXT");
		JOIN_SCHEMA.put(ID, "TEXT");
		JOIN_SCHEMA.put(PARENT_RESOURCE, "TEXT");
		JOIN_SCHEMA.put(PARENT_ID, "TEXT");
		JOIN_SCHEMA.put(ASSOCIATION, "TEXT");
	}

	/**
	 * One join row per combination of type, id, parent, parent id and association; the same model
	 * can still join several associations.
	 */
	private static final String[] JOIN_UNIQUE_CONSTRAINTS = { TYPE, ID, PARENT_RESOURCE, PARENT_ID, ASSOCIATION };

	private static final Map<String, String[]> DEFAULT_INDEXES = new HashMap<String, String[]>();
	static {
		DEFAULT_INDEXES.put(TIMESTAMP, new String[] { TIMESTAMP });
	}

	private static final Map<String, String[]> JOIN_INDEXES = new HashMap<String, String[]>();
	static {
		// The key becomes the index name after createIndex prefixes the table, giving
		// "model_joinstypeidparent_resourceparent_idassociation".
		JOIN_INDEXES.put(TYPE + ID + PARENT_RESOURCE + PARENT_ID + ASSOCIATION, new String[] { TYPE, ID, PARENT_RESOURCE, PARENT_ID,
				ASSOCIATION });
	}

	public DalvivoDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTableSQL("boards", DEFAULT_SCHEMA));
		db.execSQL(createTableSQL("categories", DEFAULT_SCHEMA));
		db.execSQL(createTableSQL("learnings", DEFAULT_SCHEMA));
		db.execSQL(createTableSQL("users", DEFAULT_SCHEMA));
		db.execSQL(createTableSQL(TABLE_JOINS, JOIN_SCHEMA, JOIN_UNIQUE_CONSTRAINTS));

		createIndex(db, "boards", DEFAULT_INDEXES);
		createIndex(db, "categories", DEFAULT_INDEXES);
		createIndex(db, "learnings", DEFAULT_INDEXES);
		createIndex(db, "users", DEFAULT_INDEXES);
		createIndex(db, TABLE_JOINS, JOIN_INDEXES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops every table whatever oldVersion and newVersion are, then rebuilds them empty.
		db.execSQL("DROP TABLE IF EXISTS boards");
		db.execSQL("DROP TABLE IF EXISTS categories");
		db.execSQL("DROP TABLE IF EXISTS learnings");
		db.execSQL("DROP TABLE IF EXISTS users");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_JOINS);

		onCreate(db);
	}

	private static String createTableSQL(String tableName, Map<String, String> schema) {
		return createTableSQL(tableName, schema, null);
	}

	/**
	 * For model_joins this yields "CREATE TABLE model_joins (<columns>, UNIQUE
	 * (type,id,parent_resource,parent_id,association))"; a null array skips the UNIQUE clause.
	 */
	private static String createTableSQL(String tableName, Map<String, String> schema, String[] uniqueConstraints) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(tableName).append(" (");
		Iterator<Map.Entry<String, String>> schemaIterator = schema.entrySet().iterator();
		while (schemaIterator.hasNext()) {
			Map.Entry<String, String> entry = schemaIterator.next();
			sb.append(entry.getKey()).append(" ").append(entry.getValue());
			// The comma is written only when another column follows, so the list has no trailing
			// comma.
			if (schemaIterator.hasNext()) {
				sb.append(",");
			}
		}
		// Add unique constraints
		if (uniqueConstraints != null) {
			sb.append(", UNIQUE (");
			for (int i = 0; i < uniqueConstraints.length; i++) {
				sb.append(uniqueConstraints[i]);
				if (i < uniqueConstraints.length - 1) {
					sb.append(",");
				}
			}
			sb.append(")");
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Runs one CREATE INDEX per map entry, named table plus key, e.g. "boardstimestamp" on
	 * boards(timestamp).
	 */
	private static void createIndex(SQLiteDatabase db, String tableName, Map<String, String[]> schema) {
		Iterator<Map.Entry<String, String[]>> schemaItr = schema.entrySet().iterator();

		while (schemaItr.hasNext()) {
			Map.Entry<String, String[]> indexSchema = schemaItr.next();
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE INDEX ").append(tableName + indexSchema.getKey()).append(" ON ").append(tableName).append(" (");

			for (int i = 0; i < indexSchema.getValue().length; i++) {
				sb.append(indexSchema.getValue()[i]);
				if (i < indexSchema.getValue().length - 1)
					sb.append(",");
			}

			sb.append(")");
			db.execSQL(sb.toString());
		}
	}
}
