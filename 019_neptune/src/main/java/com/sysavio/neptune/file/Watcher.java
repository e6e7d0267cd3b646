/*
 * Buffers directory watch events per file and reports each file only once it has settled. A caller
 * feeds events in through cacheUnFinishedFile, which keeps the latest event per file name, and
 * then calls checkFileStatus repeatedly. Each call takes out the deletions and the files left
 * untouched for at least interval milliseconds, groups them by kind and passes them to
 * onFileChanged. It then calls onFolderContentsChanged if nothing is left pending. Both callbacks
 * do nothing here, so subclasses override them to react, and the buffer is a plain HashMap, so
 * feeding and checking belong on one thread or under outside locking.
 */
package com.sysavio.neptune.file;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 功能描述: Watcher  内部不启动任何Watcher事件.
 */
public class Watcher {
    protected Logger logger = Logger.getLogger(FolderMonitor.class);

    /**
     * 目录.
     */
    private final Path directory;

    /**
     * filter
     */
    private final FileFilter filter;

    /**
     * file modify interval.
     */
    private long interval = TimeUnit.SECONDS.toMillis(FolderMonitorSensitivity.MEDIUM.sensitivityValueInSeconds());

    /**
     * 未处理完成的文件. key: file; value 文件最后一次事件.
     */
    private final Map<Path, WatchEvent<?>> unFinishedFiles = new HashMap<>();

    /**
     * 灵敏度.
     */
    private final FolderMonitorSensitivity sensitivity;

    /**
     * 取消.
     */
    private boolean cancel = false;

    /**
     * constructors.
     */
    public Watcher(final Path directory, final FileFilter filter) {
        // Delegates with MEDIUM sensitivity; like the other constructors it leaves interval at its
        // field default until setInterval is called.
        this(directory, filter, FolderMonitorSensitivity.MEDIUM);
    }

    public Watcher(final Path directory, final FileFilter filter, final FolderMonitorSensitivity sensitivity) {
        this.directory = directory;
        this.filter = filter;
        this.sensitivity = sensitivity;
    }

    public Watcher(final String directory, final FileFilter filter) {
        this(directory, filter, FolderMonitorSensitivity.MEDIUM);
    }

    public Watcher(final String directory, final FileFilter filter, final FolderMonitorSensitivity sensitivity) {
        // Equality later compares this Path as given, so a relative and an absolute string naming
        // the same folder produce unequal watchers.
        this.directory = new File(directory).toPath();
        this.filter = filter;
        this.sensitivity = sensitivity;
    }

    /*getters.*/
    public Path getDirectory() {
        return directory;
    }

    public FileFilter getFilter() {
        return filter;
    }

    /**
     * 文件发生改变. 在文件发生新增，修改，删除时调用.
     */
    public void onFileChanged(FolderMonitor.Event event) {
    }

    /**
     * 目录中文件列表发生改变. 文件列表改变指的时目录中的文件被新加，修改，删除，
     * 也就是只要触发onFileChanged事件，同时无其他未处理的事件.
     */
    public void onFolderContentsChanged(Path directory) {
    }

    /**
     * 处理文件夹统计错误.
     *
     * @param even,文件名 监听目录.
     */
    public void onError(WatchEvent<?> even, Path directory) {
        // Only logs; the context is formatted with %s, so a null context prints as null instead of
        // throwing.
        logger.error(String.format("FolderMonitor[%s] context[%s] occur error", directory.toString(), even.context()));
    }

    /**
     * 缓存未处理完成的文件.
     */
    public void cacheUnFinishedFile(final List<WatchEvent<?>> fileEvents) {
        for (WatchEvent<?> event : fileEvents) {
            // Keyed by the event's file name, so a later event replaces an earlier one for the
            // same file: CREATE then MODIFY of one file leaves only the MODIFY, and the file is
            // reported as modified, not created. A context that is not a Path makes the cast
            // throw.
            this.unFinishedFiles.put((Path) event.context(), event);
        }
    }

    /**
     * 获取已完成的文件.
     */
    private List<WatchEvent<?>> getFinishedFiles() {
        // Removes and returns the events that are ready, using one clock reading for the whole
        // pass; anything not returned stays buffered for the next checkFileStatus call.
        List<WatchEvent<?>> finishedFiles = new ArrayList<>(unFinishedFiles.size());
        Iterator<WatchEvent<?>> it = unFinishedFiles.values().iterator();
        long now = System.currentTimeMillis();
        while (it.hasNext()) {
            WatchEvent<?> event = it.next();
            // A deleted file has no timestamp to wait on, so deletions are released at once.
            if (event.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
                it.remove();
                finishedFiles.add(event);
            } else {
                File file = getFile(event.context());
                long fileLastModifiedTime = file.lastModified();
                // File.lastModified returns 0 when the file does not exist or cannot be read, so
                // such an event stays buffered until a later event replaces it or the file becomes
                // readable.
                if (fileLastModifiedTime == 0L) {
                    continue;
                }

                // With setInterval(5) the interval is 5000 ms, so a file last written 3000 ms ago
                // stays buffered and one written 6000 ms ago is released.
                if (now - file.lastModified() >= interval) {
                    it.remove();
                    finishedFiles.add(event);
                }
            }

        }
        return finishedFiles;
    }

    /**
     * 获取文件. 获取文件file对象.
     */
    private File getFile(Object fileName) {
        return Paths.get(directory.toString(), fileName.toString()).toFile();
    }

    /**
     * 检查文件状态. 所有文件操作完成后也就是整个触发过程的结束.
     */
    public void checkFileStatus() {

        // Ready events are removed from the buffer before being reported, so each event is
        // reported at most once.
        List<WatchEvent<?>> finishedFiles = getFinishedFiles();
        if (finishedFiles.size() == 0) {
            return;
        }
        List<File> createdFiles = new ArrayList<>(finishedFiles.size());
        List<File> deletedFiles = new ArrayList<>(finishedFiles.size());
        List<File> modifiedFiles = new ArrayList<>(finishedFiles.size());

        // Kinds other than create, modify and delete are dropped here, so a batch holding only
        // such events fires no callback.
        for (WatchEvent<?> event : finishedFiles) {
            File file = getFile(event.context());
            if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                createdFiles.add(file);
            } else if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
                modifiedFiles.add(file);
            } else if (event.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
                deletedFiles.add(file);
            }
        }

        // One onFileChanged call carries the whole batch, with empty lists for kinds that had no
        // events.
        if (createdFiles.size() > 0 || modifiedFiles.size() > 0 || deletedFiles.size() > 0) {
            this.onFileChanged(new FolderMonitor.Event(createdFiles, deletedFiles, modifiedFiles, directory));

            // Checked after getFinishedFiles has removed the released events, so the folder
            // callback fires only on the call that empties the buffer, not while any file is still
            // settling.
            if (unFinishedFiles.size() == 0) {
                // 文件夹监听内容发生变化.
                this.onFolderContentsChanged(directory);
            }
        }
    }

    /**
     * Zero or negative seconds are ignored and the previous interval is kept.
     */
    public void setInterval(int seconds) {
        /*大于0*/
        if (seconds > 0) {
            this.interval = TimeUnit.SECONDS.toMillis(seconds);
        }
    }

    public FolderMonitorSensitivity getSensitivity() {
        return sensitivity;
    }

    /**
     * 取消监听.
     */
    public void cancel() {
        // Only sets a flag; nothing in this class stops processing, so callers must poll
        // isCanceled.
        this.cancel = true;
    }

    public boolean isCanceled() {
        return this.cancel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Watcher watcher = (Watcher) o;
        // Only the directory counts, so two watchers on the same folder with different filters or
        // sensitivities are equal and collide as set members or map keys.
        return directory.equals(watcher.directory);
    }

    @Override
    public int hashCode() {
        return Objects.hash(directory);
    }
}
