/*
 * Turns a JSON array text into a list of a given element class with Gson.
 */
package com.ralvalor.sslvpn.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the client's JSON replies.
 */
public class GsonUtils {

    /**
     * A list of type from a JSON array; a null or empty text gives an empty list.
     */
    public static <T> List<T> listFromJson(String json, Class<T> type) {
        if (json == null || json.isEmpty()) {
            return new ArrayList<>();
        }
        // getParameterized builds List<type> at run time because T is erased, so Gson builds
        // elements of the right class instead of generic maps; the text "null" still gives null.
        return new Gson().fromJson(json, TypeToken.getParameterized(List.class, type).getType());
    }
}
