/*
 * Describes a request for models of type T reached through a parent: the path is parent resource
 * name, parent id, association, and ModelLoader binds the same three values to filter model_joins
 * rows.
 */
package com.dalvivo.data;

import com.dalvivo.model.Model;

public class AssociatedCollectionRequest<T extends Model> extends Request<T> {

	private String parentResourceName;
	private String parentId;
	private String association;

	public AssociatedCollectionRequest(Class<T> modelClass, String parentResourceName, String parentId, String association) {
		super(modelClass);
		this.resourceType = ResourceType.ASSOCIATED_COLLECTION;
		this.parentResourceName = parentResourceName;
		this.parentId = parentId;
		this.association = association;
	}

	@Override
	public String[] getPath() {
		return new String[] { this.parentResourceName, this.parentId, this.association };
	}

	@Override
	public String getUniqueKey() {
		// Joins the parts without a separator, so "boards", "12", "learnings" give
		// "boards12learnings"; this key selects the shared observable and the in-progress fetch
		// entry.
		return this.parentResourceName.concat(this.parentId).concat(this.association);
	}

	@Override
	public String getParentResourceName() {
		return this.parentResourceName;
	}

	@Override
	public String getParentId() {
		return this.parentId;
	}

	@Override
	public String getAssociation() {
		return this.association;
	}
}
