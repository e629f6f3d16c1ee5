/*
 * Plain model for a category; the cache and request code use its id and its "categories" resource
 * name.
 */
package com.dalvivo.model;

public class Category extends Model {

    public static final String RESOURCE_NAME = "categories";

    public String id;
    public String name;
    public String imageUrl;
    public boolean hasChildren;
    public String parentId;
    public String meta;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getResourceName() {
        return RESOURCE_NAME;
    }
}
