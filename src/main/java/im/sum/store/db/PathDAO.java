/*
 * Contract for storing file paths under a name and reading them back.
 */
package im.sum.store.db;

import java.util.Map;

public interface PathDAO {
    void savePath(String path, String name);
    String getPath(String name);
    Map<String,String> getAll();

}
