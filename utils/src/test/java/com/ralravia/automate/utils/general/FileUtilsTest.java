package com.ralravia.automate.utils.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

    @TempDir
    Path folder;

    @Test
    void failedWriteIsReportedToTheCaller() throws Exception {
        FileChannel channel = FileChannel.open(folder.resolve("download.bin"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        // The channel is closed before use, so every write to it fails.
        channel.close();
        // The call must report that failure as an IOException. The preemptive timeout turns a hung
        // writer thread into a test failure rather than a stuck build.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(IOException.class, () ->
                FileUtils.writeWithSeparateWriteThread(channel, Channels.newChannel(new ByteArrayInputStream(new byte[100])))));
    }

    @Test
    void childOfARelativeParentResolves() throws Exception {
        // A relative parent stays relative. The result is not made absolute.
        assertEquals(Paths.get("files", "job1", "report.txt"), FileUtils.safeResolveParent(Paths.get("files"), "job1", "report.txt"));
    }
}
