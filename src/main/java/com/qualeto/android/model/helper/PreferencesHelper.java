/*
 * Stores settings as JSON strings in the private qualeto SharedPreferences file and reads them
 * back as typed values. Int keys are resource ids turned into their entry names, so an id and its
 * name address the same entry. Every get overload ends in the TypeReference one, and every save
 * overload ends in the String one.
 */
package com.qualeto.android.model.helper;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.lang.reflect.Type;

import org.codehaus.jackson.type.TypeReference;

/**
 * 以JSON保存的设置。int键是资源id，以其资源名保存
 */
@Singleton
public class PreferencesHelper {

    @Inject
    private JacksonMapper jacksonMapper;

    private final Application application;

    private final SharedPreferences preferences;

    @Inject
    public PreferencesHelper(Application application) {
        this.application = application;
        preferences = application.getSharedPreferences("qualeto", Context.MODE_PRIVATE);
    }

    public <T> T get(Class<T> type, int key, T defaultValue) {
        return get(type, application.getResources().getResourceEntryName(key), defaultValue);
    }

    /**
     * Wraps the Class in an anonymous TypeReference whose getType returns it, so plain classes use
     * the same decoding path as generic types.
     */
    public <T> T get(final Class<T> type, String key, T defaultValue) {
        return get(new TypeReference<T>() {
            @Override
            public Type getType() {
                return type;
            }
        }, key, defaultValue);
    }

    public <T> T get(TypeReference<T> type, String key, T defaultValue) {
        String json = preferences.getString(key, null);
        try {
            // A missing key and a value that no longer parses both yield defaultValue.
            return json == null ? defaultValue : jacksonMapper.fromJson(json, type);
        } catch (IOException e) {
            return defaultValue;
        }
    }

    public void save(Object value, int key) {
        save(value, application.getResources().getResourceEntryName(key));
    }

    /**
     * 值为null时删除该项
     */
    public void save(Object value, String key) {
        try {
            if (value == null) {
                // Removing the entry makes later reads of this key return their defaultValue.
                preferences.edit().remove(key).commit();
            } else {
                preferences.edit().putString(key, jacksonMapper.toJson(value)).commit();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
