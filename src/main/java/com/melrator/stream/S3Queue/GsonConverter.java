/*
 * Converts queue entries to and from JSON for Tape's file queue, using the Gson instance and
 * target class given to the constructor.
 */
package com.melrator.stream.S3Queue;

import com.google.gson.Gson;
import com.squareup.tape.FileObjectQueue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

public class GsonConverter<T> implements FileObjectQueue.Converter<T> {
    private final Gson gson;
    private final Class<T> type;

    public GsonConverter(Gson gson, Class<T> type) {
        this.gson = gson;
        this.type = type;
    }

    @Override
    public T from(byte[] stuff) {
        // The bytes are decoded with the platform default charset, the same one the writer below
        // uses.
        Reader reader = new InputStreamReader(new ByteArrayInputStream(stuff));
        return gson.fromJson(reader, type);
    }

    @Override
    public void toStream(T object, OutputStream stuff) throws IOException {
        Writer writer = new OutputStreamWriter(stuff);
        gson.toJson(object, writer);
        // Closing flushes the buffered JSON into the stream; without it an entry could be stored
        // incomplete.
        writer.close();
    }
}
