/*
 * Unlinks one model id from the request's parent resource, id and association by deleting its
 * model_joins row on a background thread. The model's own row stays in place. params[0] must be
 * the SQLiteOpenHelper and params[1] the id string.
 */
package com.dalvivo.model;

import android.database.sqlite.SQLiteOpenHelper;

import com.dalvivo.data.Request;

class JoinDeleteTask<T extends Model> extends ContentChangingTask<Object, Void, Void> {

    JoinDeleteTask(Request<T> request) {
        super(request);
    }

    @Override
    protected Void doInBackground(Object... params) {
        SQLiteOpenHelper db = (SQLiteOpenHelper) params[0];
        String id = (String) params[1];
        db.getWritableDatabase().execSQL("DELETE FROM model_joins WHERE "
                + "model_joins.id = ? AND "
                + "model_joins.type = ? AND "
                + "model_joins.parent_resource = ? AND "
                + "model_joins.parent_id = ? AND "
                + "model_joins.association = ?",
                new String[]{id, request.getResourceName(), request.getParentResourceName(), request.getParentId(), request.getAssociation()});
        return null;
    }

}
