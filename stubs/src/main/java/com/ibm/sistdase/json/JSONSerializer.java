/* Stand-in of the platform: a plain replacement of the host's type, with only the members this bundle calls. */
package com.ibm.sistdase.json;

import java.io.IOException;
import java.io.Writer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;

/** Writes maps, lists, strings, numbers, booleans and nulls as JSON. */
public class JSONSerializer {
    private static final Gson COMPACT = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Gson PRETTY = new GsonBuilder().serializeNulls().disableHtmlEscaping().setPrettyPrinting().create();

    public static void serialize(Writer writer, Object value) throws IOException {
        serialize(writer, value, false);
    }

    /** @param pretty true to indent the output */
    public static void serialize(Writer writer, Object value, boolean pretty) throws IOException {
        try {
            (pretty ? PRETTY : COMPACT).toJson(value, writer);
            writer.flush();
        } catch (JsonIOException e) {
            throw new IOException(e);
        }
    }
}
