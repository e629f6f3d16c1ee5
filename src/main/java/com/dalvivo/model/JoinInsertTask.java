/*
 * Links an existing model id to the request's parent resource, id and association by adding a
 * model_joins row on a background thread; the model row itself is not written. params[0] must be
 * the SQLiteOpenHelper and params[1] the id string.
 */
package com.dalvivo.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalvivo.data.DalvivoDB;
import com.dalvivo.data.Request;

class JoinInsertTask<T extends Model> extends ContentChangingTask<Object, Void, Void> {

    JoinInsertTask(Request<T> request) {
        super(request);
    }

    @Override
    protected Void doInBackground(Object... params) {
        SQLiteOpenHelper db = (SQLiteOpenHelper) params[0];
        String id = (String) params[1];

        SQLiteDatabase wdb = db.getWritableDatabase();
        // Insert model join
        if (request.getParentResourceName() != null) {
            ContentValues joinValues = new ContentValues();
            joinValues.put(DalvivoDB.TYPE, request.getResourceName());
            joinValues.put(DalvivoDB.ID, id);
            joinValues.put(DalvivoDB.PARENT_RESOURCE, request.getParentResourceName());
            joinValues.put(DalvivoDB.PARENT_ID, request.getParentId());
            joinValues.put(DalvivoDB.ASSOCIATION, request.getAssociation());
            // This uses insert, not replace, so on a conflicting row insert returns -1 and leaves
            // the existing row unchanged.
            wdb.insert(DalvivoDB.TABLE_JOINS, null, joinValues);
        }
        return null;
    }

}
