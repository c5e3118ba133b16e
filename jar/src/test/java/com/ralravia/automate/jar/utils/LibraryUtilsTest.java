package com.ralravia.automate.jar.utils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LibraryUtilsTest {

    @Test
    void readsVersionsOfInstallFolder(@TempDir Path install) throws IOException {
        Path lib = Files.createDirectories(install.resolve("lib"));
        // Empty files are enough, because with whatIf set only the file names are read and the jar
        // contents never are.
        Files.createFile(lib.resolve("nuix-engine-api-9.10.2.jar"));
        Files.createFile(lib.resolve("nuix-investigator-9.10.2.jar"));
        // This must not replace the workstation version: the api jar is excluded, so "9.10.2" is
        // expected and "1.0" is not.
        Files.createFile(lib.resolve("nuix-investigator-api-1.0.jar"));
        Files.createFile(lib.resolve("other-1.0.jar"));

        assertEquals("9.10.2", LibraryUtils.getNuixEngineVersion(install.toString()).toString());
        assertEquals("9.10.2", new LibraryUtils(lib.toString(), "", true, true).getNuixWorkstationVersion());
    }

    @Test
    void refusesFolderWithoutOrWithSeveralEngineVersions(@TempDir Path install) throws IOException {
        Path lib = Files.createDirectories(install.resolve("lib"));
        // An empty lib folder yields no version, while two distinct engine jars below yield two.
        // Both must be refused.
        assertThrows(IOException.class, () -> LibraryUtils.getNuixEngineVersion(install.toString()));

        Files.createFile(lib.resolve("nuix-engine-api-9.10.2.jar"));
        Files.createFile(lib.resolve("nuix-engine-api-9.12.0.jar"));
        assertThrows(IOException.class, () -> LibraryUtils.getNuixEngineVersion(install.toString()));
    }
}
