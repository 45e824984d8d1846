package app.xml.mapping;

import app.collection.StringKeyMap;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Basic interface for stream serializers.
 * Serializers are used to write and read a {@link StringKeyMap}.
 */
public interface MapSerializer {

    /**
     * Serialize a map to a stream.
     * @param map to serialize.
     * @param outputStream where to write into.
     */
    void write(StringKeyMap<Object> map, OutputStream outputStream);

    /**
     * Read a stream and deserialize it.
     * @param inputStream where to read from.
     * @return deserialized {@link StringKeyMap}.
     */
    StringKeyMap<Object> read(InputStream inputStream);

}
