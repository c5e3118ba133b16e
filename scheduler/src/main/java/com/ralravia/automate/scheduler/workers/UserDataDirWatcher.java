/*
 * Keeps an in-memory index of the files under one user data directory, keyed by path relative to
 * that directory, and keeps it current from file system watch events. start walks the tree once to
 * register directories and build the index, then launches two threads. The watch thread puts each
 * event on a blocking queue as an absolute path, and the trigger thread waits out a debounce
 * window, drains the queue into a set, refreshes the index for those paths and passes the set to
 * the updater callback. An optional timer also queues the root at a fixed interval to force a full
 * rescan. close stops the timer and both threads and empties all state; start calls it first, so
 * the watcher can be restarted on another directory.
 */
package com.ralravia.automate.scheduler.workers;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.UserDataDirUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.filelibrary.LibraryNuixFileType;
import com.ralravia.automate.utils.models.api.userdatadir.FileInfo;
import com.ralravia.automate.utils.models.api.userdatadir.UserDataDir;
import com.sun.nio.file.ExtendedWatchEventModifier;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class UserDataDirWatcher implements AutoCloseable
{
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(UserDataDirWatcher.class);
    private final static InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    /**
     * Registered watch keys and their directories, shared by the watch thread and registration. It
     * is used to skip directories already registered, and the watch thread stops once it becomes
     * empty.
     */
    private final Map<WatchKey, Path> keyToPath;
    /**
     * Index keyed by the path string relative to the normalized root, for example "sub/a.txt". It
     * is written by the trigger thread and read by callers through copies.
     */
    private final Map<String, FileInfo> fileInfoMap = new ConcurrentHashMap<>();
    private final Set<String> fileSkipped = new HashSet<>();
    /**
     * Absolute path strings waiting to be processed. The watch thread and the scan timer add to
     * it, and only the trigger thread takes from it.
     */
    private final BlockingQueue<String> updatedPathsQueue;

    private final Consumer<Set<String>> updater;
    /**
     * Debounce window in milliseconds, compared against firstEventUpdate and lastEventUpdate by
     * the trigger thread.
     */
    private final long debouncePeriod;
    private WatchService watchService;
    private UserDataDir userDataDir;
    private Path userDataDirPath;
    private Thread watchServiceThread;
    private Thread updateTriggerThread;
    /**
     * UTC millisecond timestamps set by trackPathUpdate; firstEventUpdate is reset only when an
     * event arrives while the queue is empty.
     */
    private long firstEventUpdate;
    private long lastEventUpdate;
    private Timer scanAtIntervalTimer;

    public UserDataDirWatcher(Consumer<Set<String>> dataDirUpdater)
    {
        keyToPath = new ConcurrentHashMap<>();
        debouncePeriod = 30000;
        updatedPathsQueue = new LinkedBlockingQueue<>();
        updater = dataDirUpdater;
    }

    /**
     * Returns a new list, so callers can iterate it while the index changes; the FileInfo objects
     * in it are the same instances that later updates modify.
     */
    public List<FileInfo> getFileInfos()
    {
        return new ArrayList<>(fileInfoMap.values());
    }

    /**
     * Snapshot copy of the map; entries added or removed later do not appear in it.
     */
    public Map<String,FileInfo> getFileInfoMap()
    {
        return new HashMap<>(fileInfoMap);
    }

    public void start(UserDataDir userDataDir) throws IOException
    {
        // Stops any previous run and clears its state, so repeated calls never leave two watch
        // services or timers running.
        close();

        this.watchService = FileSystems.getDefault().newWatchService();
        this.userDataDir = userDataDir;

        // The root is made absolute and normalized and then written back, so that later
        // Paths.get(userDataDir.getPath()) calls and relativize calls all see the same root.
        userDataDirPath = Paths.get(userDataDir.getPath()).toAbsolutePath().normalize();
        userDataDir.setPath(userDataDirPath.toString());

        // Runs synchronously on the caller's thread, so the index is complete and the counts below
        // are correct before start returns.
        registerDirAndFiles(Paths.get(userDataDir.getPath()));
        startFileUpdateTriggerThread();
        startWatchServiceThread();

        userDataDir.setFileCount(fileInfoMap.size());
        userDataDir.setFileSkippedCount(fileSkipped.size());
        userDataDir.setLastUpdatedDate(DateTime.now(DateTimeZone.UTC).getMillis());

        LOGGER.info("WatchService started for: " + userDataDir.getPath());

        // Interval in seconds; zero or a negative value disables periodic rescans.
        long scanInterval = SchedulerApplication.getInstance().getConfiguration().getUserDataDirScanInterval();
        if(scanInterval > 0)
        {
            LOGGER.info("UserDataDir - Scan timer started with interval of " + scanInterval +  " s");

            TimerTask task = new TimerTask()
            {
                @Override
                public void run()
                {
                    LOGGER.info("UserDataDir - Timer scan for: " + userDataDirPath);
                    trackPathUpdate(userDataDirPath);
                }
            };
            scanAtIntervalTimer = new Timer();
            // The delay of 0 queues a root scan at once, then every scanInterval seconds; for
            // example, 300 gives a period of 300000 ms.
            scanAtIntervalTimer.scheduleAtFixedRate(task, 0, scanInterval * 1000);
        }
    }

    /**
     * Records the event time and queues the path for the trigger thread. If the queue is empty,
     * this event also starts a new debounce window.
     */
    private void trackPathUpdate(Path path)
    {
        lastEventUpdate = DateTime.now(DateTimeZone.UTC).getMillis();
        if(updatedPathsQueue.isEmpty())
            firstEventUpdate = lastEventUpdate;
        updatedPathsQueue.add(path.toAbsolutePath().toString());
    }

    private void startWatchServiceThread()
    {
        watchServiceThread = new Thread(() -> {
            for (; ; )
            {
                // wait for key to be signaled
                WatchKey key;
                try
                {
                    key = watchService.take();
                } catch(InterruptedException e)
                {
                    // we were interrupted, exit gracefully
                    LOGGER.error("WatchService Thread interrupted ", e);
                    Thread.currentThread().interrupt();
                    break;
                } catch(ClosedWatchServiceException e)
                {
                    // shutdown
                    LOGGER.info("WatchService closed for: " + userDataDir.getPath());
                    return;
                }

                // The directory that the key was registered for. On Windows this is always the
                // root, because the root is watched as a whole tree, so resolving the event
                // context against it still gives the full path.
                Path dir = (Path)key.watchable();
                for(WatchEvent<?> event: key.pollEvents())
                {
                    WatchEvent.Kind<?> kind = event.kind();

                    // check for overflow event
                    // In the context of a watch service, events may be lost or discarded, an “overflow” event can be received to indicate that events have been lost or discarded.
                    if(kind == StandardWatchEventKinds.OVERFLOW)
                    {
                        // full scan needed when notifications are lost
                        trackPathUpdate(Paths.get(userDataDir.getPath()));
                        continue;
                    }

                    // The kinds registered are create, modify and delete, which carry a Path
                    // context; OVERFLOW has already been handled above.
                    WatchEvent<Path> ev = (WatchEvent<Path>)event;
                    Path filename = ev.context();
                    Path filePath = dir.resolve(filename);

                    // Don't queue the event for modify if event is on a folder
                    // Folders will have their content events tracked as they are registered.
                    if(Files.isDirectory(filePath) && kind == StandardWatchEventKinds.ENTRY_MODIFY)
                        continue;

                    trackPathUpdate(filePath);
                }

                // reset key and remove from set if directory no longer accessible
                boolean valid = key.reset();
                // A key becomes invalid when its directory is deleted or can no longer be watched.
                if(!valid)
                {
                    keyToPath.remove(key);

                    // all directories are inaccessible
                    if(keyToPath.isEmpty())
                    {
                        break;
                    }
                }
            }
        });
        watchServiceThread.setName("UserDataDir - WatchService Thread");
        watchServiceThread.start();
    }

    private void startFileUpdateTriggerThread()
    {
        // close stops the trigger thread; a thread still running is reused instead of starting
        // a second consumer on the same queue.
        if(updateTriggerThread != null && updateTriggerThread.isAlive()) return;
        // Each cycle blocks for one path, then sleeps in 2.5 s steps until the debounce test
        // passes. For example, with a single event at t=0, the checks at 2.5 s, 5 s … 30 s fail,
        // because the difference must exceed 30000 ms, and processing starts at about 32.5 s.
        updateTriggerThread = new Thread(() -> {
            try
            {
                for(;;)
                {
                    // wait until there is an item available in the queue
                    Set<String> updatedPaths = new HashSet<>();
                    // take() removes the first item, so the drainTo below adds 1 to count it in
                    // the events handled.
                    updatedPaths.add(updatedPathsQueue.take());

                    boolean debouncePeriodExceeded = false;
                    do
                    {
                        Thread.sleep(2500);
                        long currentMillis = DateTime.now(DateTimeZone.UTC).getMillis();

                        // Also stop waiting when events keep arriving so the debounce period is never reached
                        if(currentMillis - lastEventUpdate > debouncePeriod || currentMillis - firstEventUpdate > debouncePeriod)
                            debouncePeriodExceeded = true;
                    } while(!debouncePeriodExceeded);

                    // Process all the paths accumulated during debounce period.
                    // Drain queue into set to remove any duplicate paths
                    int pathEventsCount = 1 + updatedPathsQueue.drainTo(updatedPaths);

                    // Runs before the counts and the updater call, so the callback sees the index
                    // after it has been updated.
                    updateFileInfos(updatedPaths);

                    LOGGER.info("Events handled: " + pathEventsCount);
                    LOGGER.info("Paths updated: " + updatedPaths.size());
                    LOGGER.info("Total fileInfos: " + fileInfoMap.size());
                    LOGGER.info("Total files skipped: " + fileSkipped.size());
                    LOGGER.info("Total registered folders: "+ keyToPath.size());

                    // Update folder metadata
                    userDataDir.setFileCount(fileInfoMap.size());
                    userDataDir.setFileSkippedCount(fileSkipped.size());
                    userDataDir.setLastUpdatedDate(DateTime.now(DateTimeZone.UTC).getMillis());

                    // Notify the updater of the updated paths
                    updater.accept(updatedPaths);
                }
            } catch(InterruptedException e)
            {
                LOGGER.error("UpdateTrigger thread interrupted", e);
                Thread.currentThread().interrupt();
            }
        });
        updateTriggerThread.setName("UserDataDir - FileUpdateTrigger Thread");
        updateTriggerThread.start();
    }

    /**
     * Each path is classified by its current state on disk and not by the event kind. A path that
     * is gone means a delete, a directory is registered and walked, and anything else is reread as
     * a file. Failures are logged for each path, so one bad path does not stop the rest.
     */
    private void updateFileInfos(Set<String> updatedPaths)
    {
        for(String path: updatedPaths)
        {
            Path absPath = Paths.get(path);
            try
            {
                // Check deleted file events
                if(!Files.exists(absPath))
                {
                    // Remove every FileInfo whose path starts with the relative path of the deleted item
                    Path relativePath = userDataDirPath.relativize(absPath);
                    // Path.startsWith compares whole name elements. Deleting "a/b" therefore
                    // removes "a/b" and "a/b/c.txt", but it keeps "a/bc.txt".
                    fileInfoMap.keySet().removeIf(p -> Paths.get(p).startsWith(relativePath));
                    fileSkipped.removeIf(p -> Paths.get(p).startsWith(relativePath));
                }

                // Check new folder event
                else if(Files.isDirectory(absPath))
                    // Listen to directory event and its children events recursively
                    // Will trigger buildOrUpdateFileInfo() on files inside the watched folder
                    registerDirAndFiles(absPath);

                // Check updated file event
                else
                    buildOrUpdateFileInfo(absPath);
            } catch(Exception e)
            {
                LOGGER.error("Error handling file: " + path, e);
            }
        }
    }

    /**
     * Reads fresh attributes for single-path updates; the tree walk passes the attributes it
     * already has.
     */
    private void buildOrUpdateFileInfo(Path path) throws IOException
    {
        BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
        buildOrUpdateFileInfo(path, attrs);
    }

    private void buildOrUpdateFileInfo(Path path, BasicFileAttributes attrs) throws IOException
    {
        Path relativePath = userDataDirPath.relativize(path);
        // The entry is inserted before the file is read; the catch below removes it again if
        // reading fails, so no half-filled entry stays in the index.
        FileInfo fileInfo = fileInfoMap.computeIfAbsent(relativePath.toString(), k->new FileInfo());

        try(final FileInputStream fileInputStream = new FileInputStream(path.toFile()))
        {
            final byte[] buffer = new byte[4096];
            // A single read of at most 4096 bytes, which may return fewer. An empty file returns
            // -1, which takes the CUSTOM_FILE branch.
            final int readSize = fileInputStream.read(buffer);
            if(readSize > 0)
            {
                // The bytes are copied into an array of exactly readSize, so the type parser sees
                // no trailing zeros from the buffer.
                final byte[] fileBytes = new byte[readSize];
                System.arraycopy(buffer,0,fileBytes,0,readSize);
                fileInfo.setFileType(UserDataDirUtils.parseNuixProfileType(relativePath,fileBytes));
            }
            else
            {
                // File size is empty
                fileInfo.setFileType(LibraryNuixFileType.CUSTOM_FILE);
            }

            String fileName;
            if(LibraryNuixFileType.isNuixProfileType(fileInfo.getFileType()))
            {
                fileName = UserDataDirUtils.getNuixProfileName(relativePath);
            }
            else
            {
                fileName = FilenameUtils.getBaseName(path.getFileName().toString());
            }

            // The base name can be empty; for example, ".hidden" has no base name, so the full
            // file name ".hidden" is used instead.
            if(fileName.trim().isEmpty())
            {
                fileName = path.getFileName().toString();
            }

            fileInfo.setName(fileName);
            fileInfo.setRelativePath(relativePath.toString());
            fileInfo.setSize(attrs.size());
            fileInfo.setLastModifiedTime(attrs.lastModifiedTime().toMillis());
            fileInfo.setCreatedTime(attrs.creationTime().toMillis());

        }catch(Exception e)
        {
            LOGGER.error("Error handling file: " + path, e);
            fileInfoMap.remove(relativePath.toString());
        }
    }

    /**
     * Walks the tree under the path, registering directories and indexing every regular file. It
     * is used both for the initial scan and for new or rescanned directories, because registerDir
     * ignores directories that are already registered.
     */
    private void registerDirAndFiles(Path path) throws IOException
    {
        Files.walkFileTree(path, new SimpleFileVisitor<Path>()
        {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
            {
                // Skip symbolic links and other special file system objects
                if(attrs.isSymbolicLink() || attrs.isOther())
                    return FileVisitResult.SKIP_SUBTREE;

                // On Windows only the root is registered, it is watched recursively with FILE_TREE
                if(!SchedulerConfiguration.getOsWindows() || dir.equals(Paths.get(userDataDir.getPath())))
                    registerDir(dir);
                return super.preVisitDirectory(dir, attrs);
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
            {
                // Reading errors are caught inside buildOrUpdateFileInfo, so one unreadable file
                // does not stop the walk.
                buildOrUpdateFileInfo(file, attrs);
                return super.visitFile(file, attrs);
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc)
            {
                // Log and skip failed items
                LOGGER.error("Error handling file: " + file, exc);
                // Returning SKIP_SUBTREE here lets the walk continue with the next entry instead
                // of aborting with the exception.
                return FileVisitResult.SKIP_SUBTREE;
            }
        });
    }

    private void registerDir(Path dir) throws IOException
    {
        // containsValue is a linear scan over all registered directories.
        if(keyToPath.containsValue(dir)) return; // Already registered

        final WatchEvent.Kind<?>[] events = new WatchEvent.Kind<?>[] {
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_MODIFY,
                StandardWatchEventKinds.ENTRY_DELETE};
        WatchKey key;
        // On Windows a single FILE_TREE registration on the root reports changes in all
        // subdirectories, which is why registerDirAndFiles registers only the root there.
        if(SchedulerConfiguration.getOsWindows())
            key = dir.register(watchService, events, ExtendedWatchEventModifier.FILE_TREE);
        else
            key = dir.register(watchService, events);

        keyToPath.put(key, dir);
        LOGGER.info("Registered dir: " + dir.toAbsolutePath() + " to userDataDir watchService");
    }

    /**
     * Order matters. Closing the watch service makes take() throw ClosedWatchServiceException so
     * the watch thread returns and can be joined. Interrupting the trigger thread breaks its
     * take() or sleep so it can be joined. The queue is cleared last, after both producers have
     * stopped.
     */
    @Override
    public void close() throws IOException
    {
        fileInfoMap.clear();
        fileSkipped.clear();
        keyToPath.clear();
        // The watch service reference is kept after closing; start replaces it with a new one.
        if(watchService != null) watchService.close();
        if(watchServiceThread != null) try
        {
            watchServiceThread.join();
        } catch(InterruptedException e)
        {
            LOGGER.error("Interrupted waiting for WatchService Thread");
        }
        if(scanAtIntervalTimer!=null)
        {
            scanAtIntervalTimer.cancel();
            scanAtIntervalTimer = null;
        }
        if(updateTriggerThread != null)
        {
            updateTriggerThread.interrupt();
            try
            {
                updateTriggerThread.join();
            } catch(InterruptedException e)
            {
                LOGGER.error("Interrupted waiting for UpdateTrigger Thread");
            }
            // Nulling the thread lets the next start create a fresh trigger thread instead of
            // finding a dead one.
            updateTriggerThread = null;
        }
        updatedPathsQueue.clear();
    }
}
