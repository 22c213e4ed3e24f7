/*
 * Maps a file to its path relative to the FileTools root, for use as a mapping function; mode does
 * not change the result.
 */
package app.io;

import com.dorbenia.webcloner.FileTools;

import java.io.File;
import java.util.function.Function;

public final class RelativePathMapper implements Function<File, String> {
    public final int mode;
    public final FileTools tools;

    public RelativePathMapper(FileTools tools, int mode) {
        this.mode = mode;
        this.tools = tools;
    }

    @Override
    public String apply(File file) {
        switch (mode) {
            case 0: {
                // For root /a and file /a/b/c.css the result is b/c.css; relativize needs both
                // paths absolute or both relative.
                return tools.root.toPath().relativize(file.toPath()).toString();
            }
            default: {
                return tools.root.toPath().relativize(file.toPath()).toString();
            }
        }
    }
}
