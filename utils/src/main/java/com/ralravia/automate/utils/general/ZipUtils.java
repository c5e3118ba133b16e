/*
 * Extracts zip archives, either to text strings in memory or to files on disk. Every reader wraps
 * its input in a CountingZipInputStream. Disk extraction resolves each entry path through
 * FileUtils.safeResolveParent under a destination directory.
 */
package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;

public class ZipUtils {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ZipUtils.class);

    /**
     * Returns one string per entry whose name ends with the filter, compared case-insensitively,
     * in archive order. An empty filter matches every entry.
     */
    public static List<String> unzipFileData(byte[] data, String fileExtensionFilter) throws IOException {
        List<String> result = new ArrayList<>();
        try(ZipInputStream zi = new CountingZipInputStream(new ByteArrayInputStream(data))){
            ZipEntry zipEntry;
            // Iterate over each file in the zip to look for the fileExtensionFilter
            while((zipEntry = zi.getNextEntry()) != null){
                if(zipEntry.getName().toLowerCase().endsWith(fileExtensionFilter.toLowerCase())){
                    // unzip the data according to the requested format
                    String unzippedContents = new BufferedReader(
                            new InputStreamReader(zi, StandardCharsets.UTF_8))
                            .lines()
                            .collect(Collectors.joining("\n"));

                    result.add(unzippedContents);
                }
            }
        }

        return result;
    }

    /**
     * Extracts next to the archive into a directory named after its base name, for example
     * /tmp/data.zip into /tmp/data, and returns that directory.
     */
    public static Path unzipFile(Path zipPath) throws IOException {
        String zipDirName = FilenameUtils.getBaseName(zipPath.getFileName().toString());
        Path dirPath = zipPath.resolveSibling(zipDirName);
        if (!Files.isDirectory(dirPath)) {
            Files.createDirectories(dirPath);
        }

        unzipFile(zipPath, dirPath);

        return dirPath;
    }

    public static void unzipFile(Path zipPath, Path destPath) throws IOException{
        // The file stream opened here is closed when the ZipInputStream wrapping it is closed.
        unzipFile(Files.newInputStream(zipPath), destPath);
    }

    /**
     * Closes the given stream when done. Directory entries become directories; file entries get
     * missing parent directories created and replace any existing file.
     */
    public static void unzipFile(InputStream inputStream, Path destPath) throws IOException {
        try(ZipInputStream zis = new CountingZipInputStream(inputStream)){
            ZipEntry zipEntry;

            while ((zipEntry = zis.getNextEntry()) != null) {
                Path unzipPath = FileUtils.safeResolveParent(destPath, zipEntry.getName());
                if (zipEntry.isDirectory()) {
                    Files.createDirectories(unzipPath);
                }else{
                    if(!Files.exists(unzipPath.getParent())){
                        Files.createDirectories(unzipPath.getParent());
                    }

                    Files.copy(zis, unzipPath, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
