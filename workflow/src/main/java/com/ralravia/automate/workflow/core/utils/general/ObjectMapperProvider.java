/*
 * Supplies one Jackson ObjectMapper to JAX-RS for every type. It ignores unknown JSON properties
 * when reading and leaves out null fields when writing.
 */
package com.ralravia.automate.workflow.core.utils.general;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.TimeZone;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

@Provider
public class ObjectMapperProvider implements ContextResolver<ObjectMapper> {
    /**
     * This static mapper comes from its own provider instance and is set to UTC in the static
     * block, which must come after this line. Instances that JAX-RS creates build their own mapper
     * without that time zone.
     */
    public static final ObjectMapper instance = new ObjectMapperProvider().getContext(null);

    static {
        instance.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private final ObjectMapper mapper;

    public ObjectMapperProvider() {
        mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return mapper;
    }
}
