/*
 * Requests a search over one model type. The query is sent as the "query" param, and the path is
 * "search" followed by the resource name. The query also serves as parent id under the "search"
 * parent, so the tasks file search results in their own join rows.
 */
package com.dalvivo.data;

import com.dalvivo.model.Model;

public class SearchRequest<T extends Model> extends Request<T> {

    private static String SEARCH = "search";

    private String query;

    public SearchRequest(Class<T> modelClass, String query) {
        super(modelClass);
        resourceType = ResourceType.SEARCH;
        this.query = query;
        addParam("query", query);
    }

    @Override
    public String[] getPath() {
        return new String[]{SEARCH, resourceName};
    }

    @Override
    public String getUniqueKey() {
        // Concatenated with no separator, so query "art" on boards gives "searchartboards".
        return SEARCH.concat(query).concat(resourceName);
    }

    @Override
    public String getParentResourceName() {
        return SEARCH;
    }

    @Override
    public String getParentId() {
        return query;
    }
}
