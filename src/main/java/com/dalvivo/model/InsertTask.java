/*
 * Stores one model in its own table with the current timestamp, on a background thread. When the
 * request has a parent resource, it also records or replaces the join row linking the model to
 * that parent. params[0] must be the SQLiteOpenHelper and params[1] the model; the parent class
 * notifies observers afterwards.
 */
package com.dalvivo.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalvivo.data.DalvivoDB;
import com.dalvivo.data.Request;

class InsertTask<T extends Model> extends ContentChangingTask<Object, Void, Void> {

    InsertTask(Request<T> request) {
        super(request);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Void doInBackground(Object... params) {
        SQLiteOpenHelper db = (SQLiteOpenHelper) params[0];
        T model = (T) params[1];
        long now = System.currentTimeMillis();
        ContentValues values = model.toContentValues();
        values.put(DalvivoDB.TIMESTAMP, now);

        // Insert model into its own table
        db.getWritableDatabase().insert(request.getResourceName(), null, values);

        // Insert model join
        if (request.getParentResourceName() != null) {
            ContentValues joinValues = new ContentValues();
            joinValues.put(DalvivoDB.TYPE, request.getResourceName());
            joinValues.put(DalvivoDB.ID, model.getId());
            joinValues.put(DalvivoDB.PARENT_RESOURCE, request.getParentResourceName());
            joinValues.put(DalvivoDB.PARENT_ID, request.getParentId());
            joinValues.put(DalvivoDB.ASSOCIATION, request.getAssociation());
            // replace overwrites a conflicting join row instead of failing.
            db.getWritableDatabase().replace(DalvivoDB.TABLE_JOINS, null, joinValues);
        }
        return null;
    }
}
