/*
 * Base for records kept as JSON in local SQLite tables. Subclasses supply an id and a table name.
 * toContentValues packs the id and the Gson JSON of the whole object into one row, and fromJson
 * rebuilds objects from stored or fetched JSON. The static operations take the shared DalvivoDB
 * from the Dalvivo singleton and hand it to a new background task, together with a Request that
 * names the table or association. STATUS_OK, STATUS_FAIL and Callback let callers learn whether an
 * operation succeeded.
 */
package com.dalvivo.model;

import android.content.ContentValues;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvivo.Dalvivo;
import com.dalvivo.data.DalvivoDB;
import com.dalvivo.data.Request;

import java.lang.reflect.Type;
import java.util.List;

public abstract class Model {
    private static final String TAG = "Model";

    public static final int STATUS_OK = 1;
    public static final int STATUS_FAIL = 2;
    public interface Callback {
        public void onResult(int status);
    }

    /**
     * One Gson serialises every subclass. toJson passes the runtime object, so the concrete
     * subclass's instance fields all land in the stored JSON.
     */
    protected static Gson gson = new Gson();

    public abstract String getId();
    public abstract String getResourceName();

    public String toJson() {
        return gson.toJson(this);
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // The row holds only the id and the full JSON; QueryTask reads the object back from the
        // DATA column alone.
        cv.put(DalvivoDB.ID, getId());
        cv.put(DalvivoDB.DATA, toJson());
        return cv;
    }

    public static <T extends Model> T fromJson(String json, Class<T> klass) {
        return gson.fromJson(json, klass);
    }

    public static <T extends Model> List<T> fromJson(String json, Request<T> request) {
        Type type = getCollectionType(request.getModelClass());
        return gson.fromJson(json, type);
    }

    /**
     * Classes are matched by identity, so any class outside these four, even a subclass of one of
     * them, yields null.
     */
    public static String getResourceName(Class<? extends Model> mClass) {
        return mClass == Board.class ? Board.RESOURCE_NAME
                : mClass == Category.class ? Category.RESOURCE_NAME
                : mClass == Learning.class ? Learning.RESOURCE_NAME
                : mClass == User.class ? User.RESOURCE_NAME
                : null;
    }

    public static Type getCollectionType(Class<? extends Model> mClass) {
        // Anonymous TypeToken subclasses keep the List element type, which a plain Class loses to
        // erasure. The same identity match returns null for other classes.
        return mClass == Board.class ? new TypeToken<List<Board>>(){}.getType()
                : mClass == Category.class ? new TypeToken<List<Category>>(){}.getType()
                : mClass == Learning.class ? new TypeToken<List<Learning>>(){}.getType()
                : mClass == User.class ? new TypeToken<List<User>>(){}.getType()
                : null;
    }

    /**
     * Each operation runs as an AsyncTask against the app's shared DalvivoDB and returns before
     * the work ends; only query reports back.
     */
    public static  <T extends Model> void query(Request<T> request, QueryCallback<T> callback) {
        DalvivoDB db = Dalvivo.getInstance().getDB();
        // A new task is made per call because an AsyncTask instance can be executed only once.
        new QueryTask<T>(request, callback).execute(db);
    }

    public static <T extends Model> void insert(T model, Request<T> request) {
        DalvivoDB db = Dalvivo.getInstance().getDB();
        new InsertTask<T>(request).execute(db, model);
    }

    public static <T extends Model> void bulkInsert(List<T> models, Request<T> request) {
        DalvivoDB db = Dalvivo.getInstance().getDB();
        new BulkInsertTask<T>(request).execute(db, models);
    }

    public static <T extends Model> void update(T model, Request<T> request) {
        DalvivoDB db = Dalvivo.getInstance().getDB();
        // UpdateTask casts args[0] to SQLiteOpenHelper and args[1] to the model, so the db must
        // stay first.
        new UpdateTask<T>(request).execute(db, model);
    }

    public static <T extends Model> void delete(Request<T> request) {
        DalvivoDB db = Dalvivo.getInstance().getDB();
        new DeleteTask<T>(request).execute(db);
    }

    public static <T extends Model> void join(String modelId, Request<T> request) {
        DalvivoDB db = Dalvivo.getInstance().getDB();
        new JoinInsertTask<T>(request).execute(db, modelId);
    }

    public static <T extends Model> void unjoin(String modelId, Request<T> request) {
        DalvivoDB db = Dalvivo.getInstance().getDB();
        new JoinDeleteTask<T>(request).execute(db, modelId);
    }

    public interface QueryCallback<T> {
        public void call(List<T> models);
    }
}
