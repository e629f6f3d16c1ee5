/*
 * Rewrites one model's stored row in the background: the id and JSON columns are replaced in the
 * request's table where the id matches. If no row matches, nothing is written.
 */
package com.dalvivo.model;

import android.database.sqlite.SQLiteOpenHelper;

import com.dalvivo.data.Request;

class UpdateTask<T extends Model> extends ContentChangingTask<Object, Void, Void> {
    UpdateTask(Request<T> request) {
        super(request);
    }

    @Override
    protected Void doInBackground(Object... args) {
        SQLiteOpenHelper db = (SQLiteOpenHelper) args[0];
        T model = (T) args[1];

        db.getWritableDatabase().update(request.getResourceName(), model.toContentValues(), "id = ?", new String[]{model.getId()});
        return null;
    }
}
