/*
 * Loads a list of models for a Request from SQLite. The query is chosen by resource type and each
 * row's data column is decoded with Gson. A ModelFetcher is started when the stored rows fall
 * short of what the request expects. Loaders with the same unique key register on one static
 * ContentObservable. notifyObservers reaches them through update, which marks content changed so a
 * started loader reloads. The fetched flag allows at most one automatic fetch until an update with
 * true clears it.
 */
package com.dalvivo.data;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.dalvivo.Dalvivo;
import com.dalvivo.model.Model;
import com.dalvivo.net.DalvivoApi;
import com.dalvivo.util.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Does all heavy lifting of querying network and db
 * 
 * onStartLoading immediately calls deliverResult with the most recent result
 * (if any), then calls forceLoad() when the content changed or nothing was
 * loaded yet, causing loadInBackground to run again. loadInBackground reads
 * the db and starts a network fetch when the local data is missing or
 * incomplete.
 */
public class ModelLoader<T extends Model> extends AsyncTaskLoader<List<T>> implements Observer {
	private static final String TAG = "com.dalvivo.ModelLoader";

	private final Request<T> request;
	private List<T> lastList = null;
	/**
	 * Static and shared by all loaders, keyed by request unique key; entries are never removed,
	 * only observers are detached in onReset.
	 */
	private static HashMap<String, ContentObservable> observables = new HashMap<String, ContentObservable>();
	
	private SQLiteOpenHelper db = null;
	private Gson gson;
	/**
	 * Consumed by the next fetchIfNecessary, which resets it to false.
	 */
	private boolean forceFetch;
	private int pageCount;
	/**
	 * Expected row count: -1 means no expectation, and a positive offset sets it to limit plus
	 * offset.
	 */
	private int count;
	private ModelFetcher<T> modelFetcher;
	/**
	 * Set true and false by ModelFetcher around the network call.
	 */
	private boolean fetching;
	/**
	 * Set before each fetch starts; only update with true clears it.
	 */
	private boolean fetched;

	public ModelLoader(Context context, Request<T> request) {
		super(context);
		this.db = Dalvivo.getInstance().getDB();
		this.gson = new Gson();
		this.count = -1;
		this.request = request;
		pageCount = 0;
		modelFetcher = new ModelFetcher<T>(request);
	}

	/**
	 * Paging mutates the shared request: pageCount 2 sets offset to twice
	 * DEFAULT_RESOURCE_REQUEST_LIMIT, with limit DEFAULT_RESOURCE_REQUEST_LIMIT.
	 */
	public ModelLoader(Context context, Request<T> request, int pageCount) {
		this(context, request);
		this.pageCount = pageCount;
		this.request.setLimit(DalvivoApi.DEFAULT_RESOURCE_REQUEST_LIMIT);
		this.request.setOffset(pageCount * DalvivoApi.DEFAULT_RESOURCE_REQUEST_LIMIT);
	}
	
	public void setForceFetch(boolean forceFetch) {
		this.forceFetch = forceFetch;
	}

	@Override
	public List<T> loadInBackground() {
		Cursor cursor = this.buildCursor();
		// The fetch decision uses the row count before buildList reads the cursor and closes it.
		fetchIfNecessary(cursor.getCount());
		return buildList(cursor);
	}

	protected List<T> buildList(Cursor cursor) {
		List<T> list = new ArrayList<T>();
		int dataIndex = cursor.getColumnIndex(DalvivoDB.DATA);
		while (cursor.moveToNext()) {
			// Rows keep the cursor's order, and each data column is parsed as the request's model
			// class.
			list.add(gson.fromJson(cursor.getString(dataIndex), request.getModelClass()));
		}
		cursor.close();
		return list;
	}

	private Cursor buildCursor() {
		Cursor cursor = null;
		String sql = null;
		switch (this.request.getResourceType()) {
		case ELEMENT:
			// The table name is formatted into the SQL while the id is bound as a parameter.
			sql = String.format(Locale.US, "SELECT * FROM %s WHERE id = ?", this.request.getResourceName());
			cursor = this.db.getReadableDatabase().rawQuery(sql, new String[] { this.request.getResourceId() });
			break;

		case COLLECTION:
			// Returns every row of the table with no order, limit or offset.
			cursor = this.db.getReadableDatabase().query(this.request.getResourceName(), null, null, null, null, null, null);
			break;

		case ASSOCIATED_COLLECTION:
		case SEARCH:
			StringBuilder sb = new StringBuilder();
			String resource = this.request.getResourceName();
			// Selects models whose id has a join row for this type, parent, parent id and
			// association, ordered by the join row's _id. The list follows the order the join rows
			// were inserted, and with no LIMIT it returns all joined rows, earlier pages included.
			sb.append("SELECT ").append(resource).append(".* FROM ").append(resource).append(", model_joins ")
					.append(" WHERE").append(" model_joins.id = ").append(resource).append(".").append(DalvivoDB.ID)
					.append(" AND model_joins.").append(DalvivoDB.TYPE).append(" = ? AND model_joins.")
					.append(DalvivoDB.PARENT_RESOURCE).append(" = ?").append(" AND model_joins.")
					.append(DalvivoDB.PARENT_ID).append(" = ?").append(" AND model_joins.")
					.append(DalvivoDB.ASSOCIATION).append(" = ?").append(" ORDER BY model_joins._id");

			sql = sb.toString();
			cursor = this.db.getReadableDatabase().rawQuery(sql, new String[] { resource, this.request.getParentResourceName(),
					this.request.getParentId(), this.request.getAssociation() });
			break;
		}
		return cursor;
	}

	protected void fetchIfNecessary(int currentCount) {
		// Example: limit 20 and offset 40 make count 60, so a fetch starts while fewer than 60
		// rows are stored.
		int limit = this.request.getLimit();
		int offset = this.request.getOffset();
		// With an offset, expect every row up to the end of the requested page
		if (offset > 0)
			count = limit + offset;
		
		switch (this.request.getResourceType()) {
		case ELEMENT:
			// A forced element fetch ignores how many rows exist.
			if (forceFetch) {
				forceFetch = false;
				setFetched(true); // no further fetch until an observer update clears the flag
				modelFetcher.fetch(this);
			} else if (!isFetched() && currentCount <= 0) {
				setFetched(true);
				Log.v(TAG, "need to fetch");
				modelFetcher.fetch(this);
			}
			break;

		case COLLECTION:
		case ASSOCIATED_COLLECTION:
		case SEARCH:
			if (forceFetch) {
				forceFetch = false;
				setFetched(true);
				// A forced refetch of a list asks from offset 0 for count rows, covering every
				// page expected so far in one request.
				this.request.setOffset(0).setLimit(count);
				modelFetcher.fetch(this);
			} else if (!isFetched() && (count == -1 && currentCount == 0 || currentCount < count)) {
				setFetched(true);
				Log.v(TAG, String.format("need to fetch: %d  %d", currentCount, count));
				Log.v(TAG, String.format("offset : limit = %d : %d", request.getOffset(), request.getLimit()));
				modelFetcher.fetch(this);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void deliverResult(List<T> data) {
		Log.v(TAG, "deliverResult: " + isReset());
		// A reset loader drops results instead of caching or delivering them.
		if (isReset())
			return;
		
		// Cached even while stopped, so onStartLoading can hand it out again at once.
		lastList = data;
		if (isStarted())
			super.deliverResult(data);
	}

	@Override
	protected void onStartLoading() {
		String key = request.getUniqueKey();
		// Creates the key's observable on first use; later loaders with the same key reuse it.
		if (!observables.containsKey(key)) {
			observables.put(key, new ContentObservable());
		}
		
		// Removing, then adding, leaves this loader registered on its key's observable.
		observables.get(key).deleteObserver(this);
		observables.get(key).addObserver(this);
		
		if (lastList != null) {
			deliverResult(lastList);
		}

		// takeContentChanged returns and clears a change flagged by onContentChanged while
		// stopped, so a missed update still reloads.
		if (takeContentChanged() || lastList == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	@Override
	protected void onReset() {
		Log.v(TAG, "onReset");
		super.onReset();

		// Cancels any running load before the cached list is dropped.
		onStopLoading();

		lastList = null;
		
		// Detaches this loader so later notifications for the key no longer reach it.
		ContentObservable observable = observables.get(request.getUniqueKey());
		if (observable != null)
			observable.deleteObserver(this);
	}

	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
		super.dump(prefix, fd, writer, args);
		writer.print(prefix);
		writer.print("args=");
		writer.println(Arrays.toString(args));
	}

	public void setFetching(boolean fetching) {
		this.fetching = fetching;
	}

	public boolean isFetching() {
		return this.fetching;
	}

	public static void notifyObservers(Request changedRequest, boolean reloadAllData) {
		ContentObservable observable = observables.get(changedRequest.getUniqueKey());
		if (observable != null) {
			// java.util.Observable.notifyObservers does nothing unless setChanged was called
			// first, so the change is marked before notifying.
			observable.markChanged();
			// reloadAllData reaches each update as its data argument.
			observable.notifyObservers(reloadAllData);
		}
	}

	public boolean isFetched() {
		return fetched;
	}

	public void setFetched(boolean b) {
		fetched = b;
	}

	@Override
	public void update(Observable observable, Object data) {
		// The argument is unboxed as Boolean; true clears fetched so the reload may fetch again.
		if ((Boolean)data) {
			// clear the fetched flag so the next load may fetch again
			setFetched(false);
		}
		// Forces a load if the loader is started, otherwise flags the change for
		// takeContentChanged.
		onContentChanged();
	}

	/**
	 * Exists because setChanged is protected in Observable and notifyObservers needs it called
	 * from outside.
	 */
	static class ContentObservable extends Observable {
		void markChanged() {	// mark as changed so notifyObservers reaches the observers
			setChanged();
		}
	}

}
