/*
 * Describes a request for a single model by id; the path is resource name then id, and the unique
 * key joins them, e.g. "users" and "5" give "users5".
 */
package com.dalvivo.data;

import com.dalvivo.model.Model;

public class ElementRequest<T extends Model> extends Request<T> {

	private String resourceId;

	public ElementRequest(Class<T> modelClass, String resourceId) {
		super(modelClass);
		this.resourceType = ResourceType.ELEMENT;
		this.resourceId = resourceId;
	}

	@Override
	public String[] getPath() {
		return new String[] { this.resourceName, this.resourceId };
	}

	@Override
	public String getUniqueKey() {
		return this.resourceName.concat(this.resourceId);
	}

	@Override
	public String getResourceId() {
		return this.resourceId;
	}
}
