package com.dalvivo.data;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.dalvivo.model.Model;
import com.dalvivo.net.ApiCallback;
import com.dalvivo.net.HttpService;
import com.dalvivo.net.DalvivoApi;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles fetching data over the network and saving it to the db.
 * 
 */
public class ModelFetcher<T extends Model> {
	private static final String TAG = "ModelFetcher";
	/**
	 * Static and shared by every fetcher, so at most one request per unique key runs at a time
	 * across all loaders.
	 */
	private static Set<String> inProgress = Collections.synchronizedSet(new HashSet<String>());

	private final Request<T> request;
	private Gson gson;

	public ModelFetcher(Request<T> request) {
		this.request = request;
		this.gson = new Gson();
	}

	/**
	 * Starts a network request for the resource unless one for the same
	 * resource key is already in progress, and stores the response in the db.
	 * 
	 * @param modelLoader loader whose fetching flag tracks the request
	 */
	public synchronized void fetch(final ModelLoader<T> modelLoader) {
		final String resourceKey = request.getUniqueKey();
		if (inProgress.add(resourceKey)) {
			modelLoader.setFetching(true);
			DalvivoApi.getRequest(modelLoader.getContext(), request, new ApiCallback() {

				@Override
				public boolean onResult(HttpService.Response response) {
					switch (response.getStatus()) {
					case 200:
						try {
							switch (request.getResourceType()) {
							case ELEMENT:
								// ElementRequest.
								T model = gson.fromJson(response.getBody(), request.getModelClass());
								// A null parse result, as Gson returns for an empty body, is skipped.
								if (model != null) {
									Model.insert(model, request);
								}
								break;

							case COLLECTION:
							case ASSOCIATED_COLLECTION:
							case SEARCH:
								Type collectionType = Model.getCollectionType(request.getModelClass());
								List<T> models = gson.fromJson(response.getBody(), collectionType);
								if (models != null) {
									Model.bulkInsert(models, request);
								}
								break;

							default:
								break;
							}
						} catch (JsonParseException e) {
							// A body that is not the model's JSON stores nothing, as a failed request does.
							ModelLoader.notifyObservers(request, false);
						}
						break;
					default:
						// Non-200 responses store nothing. Observers are told to reload without
						// the fetch flag, so their fetched flag stays set.
						ModelLoader.notifyObservers(request, false);
					}
					// Cleared for every status, so a later fetch for this key can start.
					modelLoader.setFetching(false);
					inProgress.remove(resourceKey);
					return response.getStatus() == 200;
				}

			});
		}
	}
}
