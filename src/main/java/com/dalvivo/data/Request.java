/*
 * Describes one API query for a Model type. The resource name comes from the model class, and
 * callers chain addField, addParam, setOffset and setLimit to build it up; getParams then flattens
 * that state into a key, value, key, value list. Subclasses fix the resource type, the path and a
 * unique key. They may also override the parent resource, parent id and association accessors,
 * which the model tasks read when they write and clear join rows.
 */
package com.dalvivo.data;

import com.dalvivo.model.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class Request<T extends Model> {
    public enum ResourceType {
        ELEMENT,
        COLLECTION,
        ASSOCIATED_COLLECTION,
        SEARCH
    }

    private Class<T> modelClass;
    protected String resourceName;

    protected ArrayList<String> fields = new ArrayList<String>();
    /**
     * Keyed by parameter name, so a second addParam with the same key replaces the earlier value.
     */
    protected Map<String, String> params = new HashMap<String, String>();

    private int offset;
    private int limit;

    protected ResourceType resourceType;
    
    public Request(Class<T> modelClass) {
        this.modelClass = modelClass;
        this.resourceName = Model.getResourceName(modelClass);
    }

    public Request<T> addField(String fieldName) {
        fields.add(fieldName);
        return this;
    }

    public Request<T> addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    public Request<T> setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    public Request<T> setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public Class<T> getModelClass() {
        return modelClass;
    }

    public abstract String[] getPath();

    public ResourceType getResourceType() {
        return resourceType;
    }

    public String getResourceName() {
        return resourceName;
    }

    /**
     * Null means the request has no parent, and the insert tasks then write no join row.
     */
    public String getParentResourceName() {
        return null;
    }

    public String getResourceId() {
        return null;
    }

    public String getParentId() {
        return null;
    }

    /**
     * The default is empty, not null; the join tasks store and match this value in the association
     * column.
     */
    public String getAssociation() {
        return "";
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Builds a flat list where even positions hold keys and odd positions hold values. Map entries
     * come first, in HashMap iteration order. For example, fields "a" and "b" with offset 0 and
     * limit 20 end the list with extra_fields, "a,b", limit, "20". Offset and limit are sent only
     * when above zero.
     */
    public List<String> getParams() {
        List<String> params = new ArrayList<String>();
        for (Map.Entry<String, String> p : this.params.entrySet()) {
            params.add(p.getKey());
            params.add(p.getValue());
        }
        if (!fields.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Iterator<String> iterator = fields.iterator(); iterator.hasNext();) {
                sb.append(iterator.next());
                if (iterator.hasNext()) {
                    sb.append(",");
                }
            }
            params.add("extra_fields");
            params.add(sb.toString());
        }
        if (offset > 0) {
            params.add("offset");
            params.add(String.valueOf(offset));
        }
        if (limit > 0) {
            params.add("limit");
            params.add(String.valueOf(limit));
        }
        return params;
    }

    public abstract String getUniqueKey();
}
