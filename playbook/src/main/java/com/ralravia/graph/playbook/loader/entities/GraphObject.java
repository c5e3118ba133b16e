/*
 * Base for stored graph records that turns the subclass's own fields into a JSON text, a parsed
 * map and an MD5 hex digest. Each is computed lazily, once per instance, and then cached. The JSON
 * is the source of the other two, and subclasses compare by digest so equality matches hashCode.
 */
package com.ralravia.graph.playbook.loader.entities;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.gson.Gson;

import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

public abstract class GraphObject {

    private static final Gson GSON = new Gson();

    /**
     * Transient keeps these caches out of Gson's output; once a value is cached, later changes to
     * the properties map do not show up in it.
     */
    private final transient Supplier<String> json = Suppliers.memoize(this::buildJSON);
    private final transient Supplier<String> md5 = Suppliers.memoize(this::buildMD5);
    private final transient Supplier<Map> map = Suppliers.memoize(this::buildMap);

    public abstract String getLabel();

    public abstract Map<String, Object> getProperties();

    public String asJson() {
        return json.get();
    }

    public Map asMap() {
        return map.get();
    }

    public String getMD5() {
        return md5.get();
    }

    private String buildJSON() {
        return GSON.toJson(this);
    }

    private Map buildMap() {
        return GSON.fromJson(asJson(), Map.class);
    }

    private String buildMD5() {
        return DigestUtils.md5Hex(asJson());
    }

    @Override
    public String toString() {
        return asJson();
    }

    @Override
    public int hashCode() {
        return getMD5().hashCode();
    }

}
