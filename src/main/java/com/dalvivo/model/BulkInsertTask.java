/*
 * Writes a list of models into the local database on a background thread, giving them all one
 * shared timestamp. When the request has a parent, it also records a join row for each model.
 * params[0] must be the SQLiteOpenHelper and params[1] the List of models; the parent class
 * notifies observers once the work ends.
 */
package com.dalvivo.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalvivo.data.DalvivoDB;
import com.dalvivo.data.Request;

import java.util.List;

class BulkInsertTask<T extends Model> extends ContentChangingTask<Object, Void, Void> {

    BulkInsertTask(Request<T> request) {
        super(request);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Void doInBackground(Object... params) {
        SQLiteOpenHelper db = (SQLiteOpenHelper) params[0];
        List<T> models = (List<T>) params[1];
        // Taken once before the loop, so every row in the batch gets the same TIMESTAMP value.
        long now = System.currentTimeMillis();
        SQLiteDatabase wdb = db.getWritableDatabase();
        // Wrapping the loop in one transaction makes the whole batch commit together at
        // setTransactionSuccessful/endTransaction.
        wdb.beginTransaction();
        for (T model : models) {
            ContentValues values = model.toContentValues();
            values.put(DalvivoDB.TIMESTAMP, now);

            // Insert model into its own table
            wdb.insert(request.getResourceName(), null, values);

            // Insert model join
            if (request.getParentResourceName() != null) {
                ContentValues joinValues = new ContentValues();
                joinValues.put(DalvivoDB.TYPE, request.getResourceName());
                joinValues.put(DalvivoDB.ID, model.getId());
                joinValues.put(DalvivoDB.PARENT_RESOURCE, request.getParentResourceName());
                joinValues.put(DalvivoDB.PARENT_ID, request.getParentId());
                joinValues.put(DalvivoDB.ASSOCIATION, request.getAssociation());
                // replace, unlike insert, removes an existing conflicting join row and writes this
                // one in its place.
                wdb.replace(DalvivoDB.TABLE_JOINS, null, joinValues);
            }
        }
        wdb.setTransactionSuccessful();
        wdb.endTransaction();
        return null;
    }

}
