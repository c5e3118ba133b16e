package com.ralravia.automate.utils.general;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilePathUtils {

    /**
     * Returns the relative path split into an array of its main components or file names.
     *
     * @param relativePath The relative path to split.
     * @return A string array with every split element of the <code>relativePath</code>.
     */
    public static String[] getRelativePathSplit(String relativePath) {
        // Normalizing first collapses "a/./b/../c" to "a/c", giving ["a", "c"]; a path that
        // normalizes to "" yields [""].
        Path path = Paths.get(relativePath).normalize();
        List<String> fileNames = new ArrayList<>();

        fileNames.add(path.getFileName().toString());

        Path parentPath = path;

        // Stops at the root as well as at the top, because a root path such as "/" has a null file
        // name.
        while ((parentPath = parentPath.getParent()) != null && parentPath.getFileName() != null) {
            fileNames.add(parentPath.getFileName().toString());
        }

        Collections.reverse(fileNames);
        return fileNames.toArray(new String[0]);
    }

}
