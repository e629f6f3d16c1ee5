/*
 * Describes a request for every model of type T; path and unique key are both the resource name
 * alone.
 */
package com.dalvivo.data;

import com.dalvivo.model.Model;

public class CollectionRequest<T extends Model> extends Request<T> {

	public CollectionRequest(Class<T> modelClass) {
		super(modelClass);
		this.resourceType = ResourceType.COLLECTION;
	}

	@Override
	public String[] getPath() {
		return new String[] { this.resourceName };
	}

	@Override
	public String getUniqueKey() {
		return this.resourceName;
	}
}
