package com.ralravia.automate.utils.general;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class FilePathUtilsTest {

    @Test
    void splitsNormalizedRelativePath() {
        // "." segments are dropped and "b/.." cancels out, which leaves three parts.
        assertArrayEquals(new String[]{"a", "c", "d.txt"}, FilePathUtils.getRelativePathSplit("a/./b/../c/d.txt"));
    }
}
