/*
 * Reads stored models back from SQLite off the main thread and hands the decoded list to a
 * QueryCallback on the main thread. doInBackground picks a query by the request's resource type: a
 * whole table, rows linked through the model_joins table, or rows matching one id. It then parses
 * each row's DATA column with Gson into the request's model class. The DB helper arrives as the
 * first execute argument from Model.query.
 */
package com.dalvivo.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.dalvivo.data.DalvivoDB;
import com.dalvivo.data.Request;

import java.util.ArrayList;
import java.util.List;

class QueryTask<T extends Model> extends AsyncTask<Object, Void, List<T>> {
    private final Request<T> request;
    private final Model.QueryCallback callback;

    QueryTask(Request<T> request, Model.QueryCallback callback) {
        this.request = request;
        this.callback = callback;
    }

    @Override
    protected List<T> doInBackground(Object... args) {
        // args[0] must be an SQLiteOpenHelper; Model passes its DalvivoDB.
        SQLiteOpenHelper db = (SQLiteOpenHelper) args[0];

        Gson gson = new Gson();
        Cursor c = null;

        switch (request.getResourceType()) {
            case COLLECTION:
                // COLLECTION returns every row of the table with no filter or order.
                c = db.getReadableDatabase().query(request.getResourceName(), null, null, null, null, null, null);
            break;

            case ASSOCIATED_COLLECTION:
            case SEARCH:
                // ASSOCIATED_COLLECTION and SEARCH share one join query. The table name is
                // concatenated in because SQL parameters cannot bind identifiers; only the four
                // filter values are bound. model_joins.type is compared with the resource name
                // itself, and rows come out ordered by model_joins._id.
                final String resource = request.getResourceName();
                String sql = "SELECT " + resource + ".* FROM " + resource + ", model_joins " +
                             " WHERE model_joins.id = " + resource + ".id" +
                             " AND model_joins.type = ?" +
                             " AND model_joins.parent_resource = ?" +
                             " AND model_joins.parent_id = ?" +
                             " AND model_joins.association = ?" +
                             " ORDER BY model_joins._id";
                c = db.getReadableDatabase().rawQuery(sql,
                        new String[]{resource, request.getParentResourceName(), request.getParentId(), request.getAssociation()});
            break;

            case ELEMENT:
                // ELEMENT returns the rows whose id column equals the request's resource id, which
                // is an empty list when none match.
                c = db.getReadableDatabase().query(request.getResourceName(), null, "id = ?", new String[] {request.getResourceId()}, null, null, null);
        }
        // The list starts empty, so a query that matches nothing gives the callback an empty list.
        List<T> models = new ArrayList<T>();
        while (c.moveToNext()) {
            // DATA is the column toContentValues fills with the model's JSON.
            models.add(gson.fromJson(c.getString(c.getColumnIndex(DalvivoDB.DATA)), request.getModelClass()));
        }
        c.close();

        return models;
    }

    @Override
    protected void onPostExecute(List<T> result) {
        // onPostExecute runs on the main thread, so the callback may touch the UI.
        callback.call(result);
    }
}
