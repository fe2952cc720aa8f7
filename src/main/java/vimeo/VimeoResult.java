/*
 * Wraps the map VimeoClient builds; the package-private constructor means only the vimeo package
 * creates results.
 */
package vimeo;

import java.util.Map;

/** A video's progressive files: quality (such as "720p") to address. */
public class VimeoResult {
    private final Map<String, String> files;

    VimeoResult(Map<String, String> files) {
        this.files = files;
    }

    public Map<String, String> getFiles() {
        return files;
    }
}
