package com.vellenia.net.bean;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/** The reply envelope {status, message, data} and helpers to read its payload. */
public class ReBean {
    private static final Gson DATE_GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    private int status;
    private String message;
    private JsonElement data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public JsonElement getData() {
        return data;
    }

    /** The Gson (dates as "yyyy-MM-dd HH:mm:ss") that reads and writes the beans. */
    public static Gson getDateGson() {
        return DATE_GSON;
    }

    /** A JSON array payload as a mutable list; empty when the payload is not an array. */
    public static <T> List<T> getList(JsonElement element, Class<T> clazz) {
        List<T> list = new ArrayList<>();
        if (element != null && element.isJsonArray()) {
            for (JsonElement e : element.getAsJsonArray()) {
                list.add(DATE_GSON.fromJson(e, clazz));
            }
        }
        return list;
    }

    public static boolean getBoolean(JsonElement element) {
        return element != null && element.isJsonPrimitive() && element.getAsBoolean();
    }
}
