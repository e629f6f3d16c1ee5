/*
 * Removes cached rows for a request in a background task, with the scope chosen by resource type.
 * An element is deleted by id, a collection clears its whole table, and an associated collection
 * or search deletes only the models joined under that parent resource, id and association. Each
 * case also deletes the matching model_joins rows, and observers are notified with true when done.
 * params[0] must be the SQLiteOpenHelper.
 */
package com.dalvivo.model;

import android.database.sqlite.SQLiteOpenHelper;

import com.dalvivo.data.ModelLoader;
import com.dalvivo.data.Request;

class DeleteTask<T extends Model> extends ContentChangingTask<Object, Void, Void> {

    DeleteTask(Request<T> request) {
        super(request);
    }

    @Override
    protected Void doInBackground(Object... params) {
        SQLiteOpenHelper db = (SQLiteOpenHelper) params[0];
        String resourceName = request.getResourceName();

        // The request's resource type must be set, since switching on a null enum throws.
        switch (request.getResourceType()) {
            case ELEMENT: {
                db.getWritableDatabase().delete(request.getResourceName(), "id = ?", new String[]{request.getResourceId()});
                db.getWritableDatabase().execSQL("DELETE FROM model_joins"
                        + " WHERE model_joins.type = ? "
                        + "AND model_joins.id = ?", new String[]{resourceName, request.getResourceId()});
                break;
            }
            case COLLECTION: {
                // A null where clause deletes every row of the table.
                db.getWritableDatabase().delete(request.getResourceName(), null, null);
                db.getWritableDatabase().execSQL("DELETE FROM model_joins"
                        + " WHERE model_joins.type = ?", new String[]{resourceName});
                break;
            }
            case ASSOCIATED_COLLECTION:
            case SEARCH: {
                // Model rows are deleted first because this subquery finds them through
                // model_joins. Deleting the joins first would empty the subquery and leave the
                // models in place.
                StringBuilder sb = new StringBuilder();
                sb.append("DELETE FROM ")
                        .append(resourceName)
                        .append(" WHERE ")
                        .append(resourceName)
                        .append(".id IN ")
                        .append("(SELECT ")
                        .append("model_joins.id")
                        .append(" FROM ")
                        .append("model_joins")
                        .append(" WHERE ")
                        .append("model_joins.type = ? AND ")
                        .append("model_joins.parent_resource = ? AND ")
                        .append("model_joins.parent_id = ? AND ")
                        .append("model_joins.association = ?)");
                String deleteSql = sb.toString();
                // For a search on boards, the bound values are "boards", "search", the query text
                // and "" as the association.
                db.getWritableDatabase().execSQL(deleteSql, new String[]{resourceName, request.getParentResourceName(), request.getParentId(), request.getAssociation()});
                db.getWritableDatabase().execSQL("DELETE FROM model_joins"
                        + " WHERE model_joins.type = ? "
                        + "AND model_joins.parent_resource = ? "
                        + "AND model_joins.parent_id = ? "
                        + "AND model_joins.association = ?", new String[]{resourceName, request.getParentResourceName(), request.getParentId(), request.getAssociation()});
                break;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        ModelLoader.notifyObservers(request, true);
    }
}
