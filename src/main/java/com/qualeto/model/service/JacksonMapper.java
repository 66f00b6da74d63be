/*
 * Single shared Jackson ObjectMapper for reading JSON text into typed objects or a tree, reading
 * one named field of a tree, and writing objects back to JSON.
 */
package com.qualeto.model.service;

import com.google.inject.Singleton;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * JSON与对象的转换；从JsonNode读取时取其中的一个字段，字段不存在时返回null
 */
@Singleton
public class JacksonMapper {

    private final ObjectMapper mapper = new ObjectMapper();

    public JacksonMapper() {
        // Extra fields sent by the server are ignored instead of failing the read.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * A TypeReference carries generic types such as List<MobileItemInfo> that a Class cannot.
     */
    public <T> T fromJson(String json, TypeReference<T> type) throws IOException {
        return mapper.readValue(json, type);
    }

    public <T> T fromJson(String json, Class<T> type) throws IOException {
        return mapper.readValue(json, type);
    }

    public <T> T fromJson(JsonNode node, TypeReference<T> type, String field) throws IOException {
        // A missing field gives null without reading anything, e.g. field 'b' of {"a":1} returns
        // null.
        JsonNode value = node.get(field);
        return value == null ? null : mapper.<T> readValue(value, type);
    }

    public <T> T fromJson(JsonNode node, Class<T> type, String field) throws IOException {
        JsonNode value = node.get(field);
        return value == null ? null : mapper.readValue(value, type);
    }

    public JsonNode readTree(String json) throws IOException {
        return mapper.readTree(json);
    }

    public String toJson(Object value) throws IOException {
        return mapper.writeValueAsString(value);
    }
}
