package com.ralravia.automate.scheduler.workers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralravia.automate.scheduler.RunningScheduler;
import com.ralravia.automate.utils.models.api.userdatadir.FileInfo;
import com.ralravia.automate.utils.models.api.userdatadir.UserDataDir;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UserDataDirWatcherTest {

    @TempDir
    Path dataDir;

    @Test
    void listsTheFilesOfTheUserDataDirWithTheirPathsAndSizes() throws Exception {
        RunningScheduler.application();
        Files.createDirectories(dataDir.resolve("Scripts"));
        // The file is 11 bytes: "puts 'tag'" is 10 characters plus the newline.
        Files.writeString(dataDir.resolve("Scripts").resolve("tag.rb"), "puts 'tag'\n");
        // "notes" is 5 bytes.
        Files.writeString(dataDir.resolve("readme.txt"), "notes");
        UserDataDir userDataDir = new UserDataDir();
        userDataDir.setPath(dataDir.toString());
        // The change callback does nothing; only the file map is checked.
        UserDataDirWatcher watcher = new UserDataDirWatcher(paths -> { });
        try {
            watcher.start(userDataDir);
            // Keys are paths relative to the data directory. They are built with Path.of below so
            // the separator matches the platform.
            Map<String, FileInfo> files = watcher.getFileInfoMap();
            assertEquals(2, userDataDir.getFileCount());
            assertEquals(5, files.get("readme.txt").getSize());
            assertEquals(11, files.get(Path.of("Scripts", "tag.rb").toString()).getSize());
        } finally {
            watcher.close();
        }
    }

    @Test
    void aChangeQueuedInTheOldFolderIsNotListedUnderTheNewOne() throws Exception {
        RunningScheduler.application();
        Path oldDir = Files.createDirectories(dataDir.resolve("old"));
        Path newDir = Files.createDirectories(dataDir.resolve("new"));
        Files.writeString(newDir.resolve("kept.txt"), "kept");
        UserDataDirWatcher watcher = new UserDataDirWatcher(paths -> { });
        // no debounce wait, so a queued change is handled on the trigger thread's first check
        Field debouncePeriod = UserDataDirWatcher.class.getDeclaredField("debouncePeriod");
        debouncePeriod.setAccessible(true);
        debouncePeriod.setLong(watcher, 0);
        try {
            UserDataDir userDataDir = new UserDataDir();
            userDataDir.setPath(oldDir.toString());
            watcher.start(userDataDir);
            // Written after the watcher starts, so the change is queued for the old folder.
            Files.writeString(oldDir.resolve("added.txt"), "added");
            // One second for the change to be picked up before the folder switches.
            Thread.sleep(1000);
            userDataDir.setPath(newDir.toString());
            // Starting again with the same UserDataDir switches the watcher to the new folder.
            watcher.start(userDataDir);
            // Four seconds for the trigger thread to handle anything still queued.
            Thread.sleep(4000);
            // added.txt must not appear; only the new folder's file is listed.
            assertEquals(Set.of("kept.txt"), watcher.getFileInfoMap().keySet());
        } finally {
            watcher.close();
        }
    }
}
