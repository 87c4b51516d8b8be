package app.storage;

import java.io.File;

/** Where Logger's files live. */
public interface LogStore {
    /** The file with the given name in the given folder of the store. */
    File getFile(String name, String folder);
}
