/*
 * Converts any Serializable value to a single-line Base64 string using standard Java object
 * serialization, and converts such a string back. deserialize expects text that serialize
 * produced.
 */
package org.dortetor.commons;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns the page history (a list of pager pages) into a String that SharedPreferences can hold,
 * and back.
 */
public class BackstackSerializer {

    public static String serialize(Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream output = new ObjectOutputStream(bytes);
        output.writeObject(object);
        // Closing flushes the object stream's buffered block data into bytes; reading bytes before
        // this could return an incomplete stream.
        output.close();
        // NO_WRAP leaves out line breaks, so the stored value is one line of text.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    public static Object deserialize(String serialized) throws IOException {
        ObjectInputStream input = new ObjectInputStream(
                new ByteArrayInputStream(Base64.decode(serialized, Base64.NO_WRAP)));
        try {
            return input.readObject();
        } catch (ClassNotFoundException e) {
            // A class missing at read time is reported as IOException, the only checked exception
            // callers must handle.
            throw new IOException(e);
        } finally {
            input.close();
        }
    }
}
