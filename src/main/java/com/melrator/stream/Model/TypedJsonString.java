package com.melrator.stream.Model;

import retrofit.mime.TypedString;

/**
 * A request body of ready-made JSON text, sent as application/json.
 */
public class TypedJsonString extends TypedString {

    public TypedJsonString(String body) {
        super(body);
    }

    @Override
    public String mimeType() {
        return "application/json; charset=UTF-8";
    }
}
