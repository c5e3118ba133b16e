/*
 * Static helpers for file-system work: creating owner-only temporary files, deleting, merging and
 * moving directory trees, resolving child paths with checks that they stay under a parent, and
 * reading or writing UTF-8 text. The channel copy routines move bytes from a ReadableByteChannel
 * into a FileChannel, either on the calling thread or with a separate write thread (and optionally
 * a hash thread) that take turns on two direct buffers, feeding the same bytes to any
 * MessageDigests. calculateBufferSize picks a buffer capacity for those copies. The loaders read a
 * whole text file into memory and turn it into lists of String arrays from TSV, CSV or JSON,
 * choosing the format by file extension. The only shared mutable state is the lazily loaded set of
 * known extensions, guarded by the synchronized getKnownFileExtension.
 */
package com.ralravia.automate.utils.general;

import au.com.bytecode.opencsv.CSVReader;

import com.google.gdata.util.common.io.CharStreams;
import com.google.gdata.util.io.base.UnicodeReader;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Exchanger;
import java.util.concurrent.Phaser;
import java.util.concurrent.SynchronousQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class FileUtils {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(FileUtils.class);

	private static InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	/**
	 * Lazily filled by getKnownFileExtension from the FileExtensions dictionary resource; null
	 * means not loaded yet, and it is only read or written inside that synchronized method.
	 */
	private static Set<String> knownFileExtensions = null;

	public static final String UTF_BOM = "\uFEFF";
	public static final String UTF8_BOM = "\uFFFD";

	/**
	 * Removes at most one leading UTF_BOM or UTF8_BOM character, so a second mark behind the first
	 * is kept; data must not be null.
	 */
	public static String stripBom(String data)
	{
		if (data.startsWith(UTF_BOM))
		{
			return data.substring(UTF_BOM.length());
		}
		else if (data.startsWith(UTF8_BOM))
		{
			return data.substring(UTF8_BOM.length());
		}
		return data;
	}

	/**
	 * Does nothing when the path does not exist; a regular file is deleted directly, and anything
	 * else, such as a directory, goes to commons-io deleteDirectory, which removes its contents as
	 * well.
	 */
	public static void deleteRecursively(Path path) throws IOException {
		if (Files.exists(path)) {
			if (Files.isRegularFile(path)) {
				Files.delete(path);
			} else {
				org.apache.commons.io.FileUtils.deleteDirectory(path.toFile());
			}
		}
	}

	public static Path createTempFilePath(String prefix, String suffix, FileAttribute<?>... attrs) throws IOException {
		// On Unix the caller's attrs are not used and the file is created with owner-only rwx
		// permissions. Elsewhere attrs are passed through and the owner is then granted read,
		// write and execute through the java.io.File setters.
		if (org.apache.commons.lang.SystemUtils.IS_OS_UNIX) {
			FileAttribute<Set<PosixFilePermission>> attr =
				PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------"));
			return Files.createTempFile(prefix, suffix, attr);
		} else {
			Path path = Files.createTempFile(prefix, suffix, attrs);
			File f = path.toFile();
			f.setReadable(true, true);
			f.setWritable(true, true);
			f.setExecutable(true, true);
			return path;
		}
	}

	/**
	 * Tries basic Base64 first and falls back to the UTF-8 bytes of the text when decoding throws.
	 * For example, "hello!" has a character outside the alphabet and comes back as its 6 UTF-8
	 * bytes, while text that happens to be valid Base64, such as "abcd", is decoded to 3 bytes.
	 * Null in gives null out.
	 */
	public static byte[] decodeFileData(String encodedFileData) {
		if (encodedFileData == null) return null;
		byte[] fileData;
		try {
			fileData = Base64.getDecoder().decode(encodedFileData);
		} catch (Exception e) {
			fileData = encodedFileData.getBytes(StandardCharsets.UTF_8);
		}
		return fileData;
	}

	public static File createTempFile(String prefix, String suffix) throws IOException {
		return createTempFilePath(prefix, suffix).toFile();
	}

	public static void writeWithSingleThread(FileChannel fileChannel, ReadableByteChannel readableByteChannel) throws IOException {
		writeWithSingleThread(fileChannel, readableByteChannel, 8192);
	}

	public static void writeWithSingleThread(FileChannel fileChannel, ReadableByteChannel readableByteChannel, int bufferCapacity) throws IOException {
		writeWithSingleThread(fileChannel, readableByteChannel, bufferCapacity, null);
	}

	public static void writeWithSingleThread(
		FileChannel fileChannel,
		ReadableByteChannel readableByteChannel,
		int bufferCapacity,
		Collection<MessageDigest> digests
	) throws IOException {
		// One direct buffer is reused for every round: each fill appends after whatever compact
		// left, which is nothing, because the inner write loop drains it.
		ByteBuffer buffer = ByteBuffer.allocateDirect(bufferCapacity);
		byte[] digestBuffer = null;
		if ((digests != null) && (digests.size() > 0)) {
			digestBuffer = new byte[Math.min(bufferCapacity, 8192)];
		}
		// fullReadIntoBuffer returns -1 only when end of stream comes before any byte of this
		// round, so a final partial block is still flipped, hashed and written before the loop
		// ends.
		while (FileUtils.fullReadIntoBuffer(readableByteChannel, buffer) != -1) {
			buffer.flip();

			if (digestBuffer != null) {
				// Hashing works on a read-only view, so its get calls move the view's position and
				// not the buffer's, leaving every byte in place for the write below.
				updateDigestsWithByteBuffer(digests, buffer.asReadOnlyBuffer(), digestBuffer);
			}

			// FileChannel.write may write fewer bytes than remain, so it is repeated until the
			// buffer is empty.
			while (buffer.hasRemaining()) {
				fileChannel.write(buffer);
			}

			buffer.compact();
		}
	}

	public static void writeWithSeparateWriteThread(FileChannel fileChannel, ReadableByteChannel readableByteChannel) throws IOException {
		writeWithSeparateWriteThread(fileChannel, readableByteChannel, 65536, null);
	}

	public static void writeWithSeparateWriteThread(FileChannel fileChannel, ReadableByteChannel readableByteChannel, int bufferCapacity)
		throws IOException {
		writeWithSeparateWriteThread(fileChannel, readableByteChannel, bufferCapacity, null);
	}

	/**
	 * The caller reads, a write thread writes, and with digests a hash thread hashes. The caller
	 * and the write thread swap buffers through an Exchanger, so one buffer is filled while the
	 * other is written. A buffer of capacity zero is the end signal, so bufferCapacity must be
	 * positive.
	 */
	public static void writeWithSeparateWriteThread(
		FileChannel fileChannel,
		ReadableByteChannel readableByteChannel, int bufferCapacity,
		Collection<MessageDigest> digests
	) throws IOException {
		final BlockingQueue<ByteBuffer> hashQueue;
		final Phaser phaser;

		if ((digests != null) && (digests.size() > 0)) {
			// A SynchronousQueue hands each buffer view straight to the hash thread: put blocks
			// until the hash thread takes it, so only one buffer is being hashed at a time.
			hashQueue = new SynchronousQueue<>();

			// Two parties, the hash thread and the write thread: arriveAndAwaitAdvance in the
			// write thread returns only once the hash thread has arrived for the same buffer, so a
			// buffer is not handed back for refilling while it is still being hashed.
			phaser = new Phaser(2);

			Thread hashThread = new Thread(new Runnable() {
				private final byte[] digestBuffer = new byte[Math.min(bufferCapacity, 8192)];

				@Override
				public void run() {
					try {
						while (true) {
							ByteBuffer buffer = hashQueue.take();
							// A zero-capacity buffer, forwarded by the write thread or put by
							// drainAfterWriteError, ends the hash thread.
							if (buffer.capacity() == 0) {
								return;
							}
							if (digests.size() > 0) {
								updateDigestsWithByteBuffer(digests, buffer, digestBuffer);
							}
							phaser.arrive();
						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						LOGGER.error("Error updating digest", e);
					}
				}
			});
			hashThread.setName("Automate Upload Hash Thread");
			hashThread.start();
		} else {
			hashQueue = null;
			phaser = null;
		}

		// One-slot array so the lambda can report its IOException to the calling thread, which
		// checks it after each exchange.
		final IOException[] writeError = new IOException[1];
		final Exchanger<ByteBuffer> bufferExchanger = new Exchanger<>();
		Thread writeThread = new Thread(() -> {
			try {
				ByteBuffer buffer = null;
				while (true) {
					// The first exchange gives away null and receives the first filled buffer;
					// each later one returns the written buffer to the reader for refilling and
					// receives the next filled one.
					buffer = bufferExchanger.exchange(buffer);
					if (hashQueue != null) {
						// Forwarded before the end check so the zero-capacity end signal also
						// reaches and stops the hash thread; the read-only view keeps the hash
						// thread from moving the position this loop writes from.
						hashQueue.put(buffer.asReadOnlyBuffer());
					}
					if (buffer.capacity() == 0) {
						return;
					}
					while (buffer.hasRemaining()) {
						fileChannel.write(buffer);
					}
					if (phaser != null) {
						// Waits until the hash thread has finished this buffer before it is
						// exchanged back to the reader.
						phaser.arriveAndAwaitAdvance();
					}
				}
			} catch (IOException e) {
				LOGGER.error("Error writing to file channel", e);
				writeError[0] = e;
				try {
					// Passes null because the failed buffer is not written again; the reading loop
					// sees writeError after its next exchange and then sends the end signal that
					// lets the drain return.
					drainAfterWriteError(bufferExchanger, hashQueue, null);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				LOGGER.error("Error writing to file channel", e);
			}
		});
		writeThread.setName("Automate Upload Write Thread");
		writeThread.start();

		IOException transferError = null;
		try {
			// Starts as null: the reader's first exchange returns the write thread's initial null,
			// so a second direct buffer is allocated and the two then alternate. With
			// bufferCapacity 65536, buffer A is filled and sent, B is allocated and filled while A
			// is written, then A comes back for the third block.
			ByteBuffer buffer = null;
			int read;
			do {
				if (buffer == null) {
					buffer = ByteBuffer.allocateDirect(bufferCapacity);
				}
				buffer.clear();
				// When this returns -1 the flipped buffer is empty; it is still exchanged, so the
				// write and hash threads pass through one empty round before the loop ends.
				read = FileUtils.fullReadIntoBuffer(readableByteChannel, buffer);
				buffer.flip();
				buffer = bufferExchanger.exchange(buffer);
			} while (read != -1 && writeError[0] == null);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			LOGGER.error(e);
		} catch (IOException e) {
			// A read failure ends the loop; the end signal below is still sent, so the write
			// thread stops.
			transferError = e;
		}

		try {
			// End signal: the write thread, or its drain loop after a write error, returns on
			// receiving this zero-capacity buffer, and join then waits for it to finish.
			bufferExchanger.exchange(ByteBuffer.allocate(0));
			writeThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			LOGGER.error(e);
		}
		// A read error takes precedence, and a write error is thrown only when reading succeeded.
		// Interruptions are logged with the interrupt flag restored, not thrown.
		if (transferError == null) {
			transferError = writeError[0];
		}
		if (transferError != null) {
			throw transferError;
		}
	}

	/**
	 * Called by a write thread whose write failed, with the buffer it holds (or null): the hash
	 * thread, if any, is stopped and buffers are handed back until the end signal arrives, so the
	 * reading thread is never left waiting on the exchanger.
	 */
	public static void drainAfterWriteError(Exchanger<ByteBuffer> bufferExchanger, BlockingQueue<ByteBuffer> hashQueue,
		ByteBuffer buffer) throws InterruptedException {
		// The end signal stops the hash thread, which would otherwise wait on take; put blocks
		// until the hash thread takes it.
		if (hashQueue != null) {
			hashQueue.put(ByteBuffer.allocate(0));
		}
		// Each filled buffer received before the zero-capacity one is discarded unwritten and
		// handed back on the next exchange.
		while (buffer == null || buffer.capacity() != 0) {
			buffer = bufferExchanger.exchange(buffer);
		}
	}

	/**
	 * Copies the remaining bytes of buffer in chunks of at most tempArray.length, advancing
	 * buffer's position to its limit, and feeds each chunk to every digest in iteration order.
	 * Example: 20000 remaining bytes with an 8192-byte array go in chunks of 8192, 8192 and 3616.
	 */
	public static void updateDigestsWithByteBuffer(Collection<MessageDigest> digests, ByteBuffer buffer, byte[] tempArray) {
		int len = buffer.remaining();
		int chunk;

		while (len > 0) {
			chunk = Math.min(len, tempArray.length);

			buffer.get(tempArray, 0, chunk);

			for (MessageDigest digest : digests) {
				digest.update(tempArray, 0, chunk);
			}

			len -= chunk;
		}
	}

	/**
	 * Reads until buffer is full or the channel reports end of stream, with an EOFException
	 * counted as end of stream. Only positive reads are added, except that -1 is added while the
	 * total is still zero, so the result is -1 only when end of stream came before any byte. A
	 * read returning 0 does not end the loop. Example: reads of 100 then -1 return 100.
	 */
	public static int fullReadIntoBuffer(ReadableByteChannel readableByteChannel, ByteBuffer buffer) throws IOException {
		int read = 0;
		int currentRead;
		do {
			try {
				currentRead = readableByteChannel.read(buffer);
			} catch (EOFException e) {
				currentRead = -1;
			}
			if ((currentRead > 0) || (read == 0)) {
				read += currentRead;
			}
		} while ((currentRead != -1) && buffer.hasRemaining());
		return read;
	}

	/**
	 * Passes 65536 as maxBufferSize, which the overload below reads as KiB, so buffers reach at
	 * most 64 MiB.
	 */
	public static int calculateBufferSize(long byteCount) {
		return calculateBufferSize(byteCount, 65536);
	}

	/**
	 * Sizes under 65536 bytes get one buffer of the whole size; larger ones get half the byte
	 * count, capped at maxBufferSize KiB (8192 KiB when null or not positive). The result is
	 * raised to at least 8 and rounded down to a multiple of 8. Examples: 100 gives 96, 5 or a
	 * negative count gives 8, and 1000000 with the default cap gives 500000.
	 */
	public static int calculateBufferSize(long byteCount, Integer maxBufferSize) {
		final int minSizeForParallelWrite = 65536;
		final int bufferCount = 2;

		int capacity;
		if (byteCount < minSizeForParallelWrite) {
			capacity = (int) byteCount;
		} else {
			if ((maxBufferSize == null) || (maxBufferSize <= 0)) {
				maxBufferSize = 8192;
			}
			// Computed in long and clamped to Integer.MAX_VALUE so a large maxBufferSize cannot
			// overflow int.
			int maxCapacity = (int) Math.min(maxBufferSize * 1024L, Integer.MAX_VALUE);
			capacity = (int) Math.min(byteCount / (long) bufferCount, maxCapacity);
		}

		final int minCapacity = 8;
		if (capacity < minCapacity) {
			capacity = minCapacity;
		}
		return (capacity / 8) * 8;
	}

	/**
	 * Checks only for a first entry, so a large directory is not listed in full; a path that is
	 * not a directory makes newDirectoryStream throw.
	 */
	public static boolean isDirectoryEmpty(Path directory) throws IOException {
		try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(directory)) {
			return !dirStream.iterator().hasNext();
		}
	}

	/**
	 * Deletes empty directories in post-order, so a directory whose only contents were empty
	 * subdirectories is deleted once they are gone; files are never deleted. The starting
	 * directory itself is kept unless deleteSelf is true.
	 */
	public static void deleteAllEmptyDirectories(final Path path, final boolean deleteSelf) throws IOException {
		Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
				if (e == null) {
					if (isDirectoryEmpty(dir) && (deleteSelf || !path.equals(dir))) {
						Files.delete(dir);
					}
					return FileVisitResult.CONTINUE;
				} else {
					// A failure while listing a directory's entries is rethrown, which ends the
					// walk.
					throw e;
				}
			}
		});
	}

	/**
	 * InputStream.skip may skip fewer bytes than asked, or none, without meaning end of stream, so
	 * a zero result falls back to reading one byte to tell a stall from the end. Stops quietly
	 * when the stream ends before n bytes.
	 */
	public static void skipInputStream(InputStream is, long n) throws IOException {
		while (n > 0) {
			long n1 = is.skip(n);
			if (n1 > 0) {
				n -= n1;
			} else if (n1 == 0) {
				if (is.read() == -1) {
					break;
				} else {
					n -= 1;
				}
			} else {
				throw new IOException("skip() returned a negative value. This should never happen");
			}
		}
	}

	/**
	 * Appends every line of loadfile_1.dat except its first to loadfile.dat, each ended with CRLF
	 * whatever its original ending, then deletes loadfile_1.dat. Returns false and changes nothing
	 * unless both files exist in exportFolder.
	 */
	public static boolean mergeLoadfiles(String exportFolder) throws IOException {
		File file1 = new File(exportFolder + "/loadfile.dat");
		File file2 = new File(exportFolder + "/loadfile_1.dat");
		if (file1.exists() && file2.exists()) {
			try (
				BufferedWriter bufferedWriter =
					new BufferedWriter(
						new OutputStreamWriter(
							Files.newOutputStream(file1.toPath(), StandardOpenOption.APPEND),
							StandardCharsets.UTF_8
						)
					);
				BufferedReader bufferedReader =
					new BufferedReader(
						new InputStreamReader(
							Files.newInputStream(file2.toPath()),
							StandardCharsets.UTF_8
						)
					);
			) {
				String line = bufferedReader.readLine(); // skip header line
				line = bufferedReader.readLine();
				while (line != null) {
					bufferedWriter.write(line);
					bufferedWriter.write("\r\n");
					line = bufferedReader.readLine();
				}
			}

			// Runs only after the try block has closed both streams.
			file2.delete();

			return true;
		}
		return false;
	}

	public static void writeToFile(StringBuilder stringBuilder, Path path) throws IOException {
		writeToFile(stringBuilder, path, false);
	}

	/**
	 * CREATE with TRUNCATE_EXISTING replaces any previous contents; with writeBom the UTF_BOM
	 * character comes first and is encoded as UTF-8 like the rest of the text.
	 */
	public static void writeToFile(StringBuilder stringBuilder, Path path, boolean writeBom) throws IOException {
		try (Writer writer =
				 new OutputStreamWriter(
					 Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING), StandardCharsets.UTF_8
				 )
		) {
			if (writeBom) {
				writer.write(UTF_BOM);
			}
			writer.write(stringBuilder.toString());
		}
	}

	public static void writeToFile(String string, Path path) throws IOException {
		writeToFile(string, path, false);
	}

	public static void writeToFile(String string, Path path, boolean writeBom) throws IOException {
		try (Writer writer =
				 new OutputStreamWriter(
					 Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING), StandardCharsets.UTF_8
				 )
		) {
			if (writeBom) {
				writer.write(UTF_BOM);
			}

			writer.write(string);
		}
	}

	/**
	 * Opened with APPEND alone, without CREATE, so the file must already exist; the text is added
	 * as UTF-8 with no BOM.
	 */
	public static void appendToFile(String string, Path path) throws IOException {
		try (Writer writer =
				 new OutputStreamWriter(
					 Files.newOutputStream(path, StandardOpenOption.APPEND), StandardCharsets.UTF_8
				 )
		) {
			writer.write(string);
		}
	}

	/**
	 * Returns the text after the last dot, or an empty string when there is no dot or the only dot
	 * is at index 0. Examples: "a.tar.gz" gives "gz", while ".bashrc", "README" and "name." give
	 * "".
	 */
	public static String getFileExtension(String filename) {
		String extension = "";

		int i = filename.lastIndexOf('.');
		if (i > 0) {
			extension = filename.substring(i + 1);
		}

		return extension;
	}

	/**
	 * Cuts at the same last dot as getFileExtension: "a.tar.gz" gives "a.tar", while ".bashrc" is
	 * returned unchanged.
	 */
	public static String getFileNameWithoutExtension(String filename) {
		int i = filename.lastIndexOf('.');

		if (i > 0) {
			return filename.substring(0, i);
		}

		return filename;
	}

	/**
	 * Returns the lowercased text after the last dot when the dictionary lists it, otherwise
	 * "Other"; any exception also yields "Other". Example: "Report.PDF" gives "pdf" when "pdf" is
	 * listed.
	 */
	public static synchronized String getKnownFileExtension(String filename) {
		try {
			if (knownFileExtensions == null) {
				// The set is assigned before loading, so if reading the resource fails the load is
				// not retried and later calls see only what was added.
				knownFileExtensions = new HashSet<>();
				try (InputStream stream = FileUtils.class.getResourceAsStream("/dictionary/FileExtensions.txt")) {
					String script = IOUtils.toString(stream);
					// Each line is stripped and lowercased; runs of CR and LF count as one
					// separator, so blank lines in between add no entries.
					String[] lines = script.split("[\\r\\n]+");
					for (String line : lines) {
						knownFileExtensions.add(StringUtils.strip(line).toLowerCase());
					}
				} catch (IOException e) {
					LOGGER.error("Cannot read dictionary", e);
				}
			}

			// String.split drops trailing empty parts, so "file." checks "file", and a name
			// without a dot checks the whole name.
			String[] splits = filename.split("\\.");
			String fileExtension = splits[splits.length-1].toLowerCase();
			if (!knownFileExtensions.contains(fileExtension)) {
				return "Other";
			} else {
				return fileExtension;
			}
		} catch (Exception e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Cannot get file extension", e);
			}
			return "Other";
		}
	}

	/**
	 * Appends the children one at a time and throws FileTraversalException unless the result's
	 * parent, compared as a java.io.File, is exactly the current path and the child does not end
	 * in "..". So each child must be a single name: with "/data", "x" gives "/data/x", while "..",
	 * "../etc", "a/b" and an absolute child are rejected.
	 */
	public static Path safePathAppend(String first, String... more) throws FileTraversalException {
		Path path = Paths.get(first);
		for (String m : more) {
			Path childPath = path.resolve(m);
			if (!path.toFile().equals(childPath.toFile().getParentFile()) || childPath.endsWith("..")) {
				throw new FileTraversalException("Path: " + path + ", child: " + m);
			}
			path = childPath;
		}
		return path;
	}

	/**
	 * The same single-name check as safePathAppend, for one child.
	 */
	public static Path safeResolve(Path path, String childName) throws FileTraversalException {
		Path childPath = path.resolve(childName);
		if (!path.toFile().equals(childPath.toFile().getParentFile()) || childPath.endsWith("..")) {
			throw new FileTraversalException("ChildPath: "+childPath+", Path: " + path + ", childName: " + childName);
		}
		return childPath;
	}

	public static Path safeResolveParent(String parent, String... children) throws FileTraversalException {
		return safeResolveParent(Paths.get(parent), children);
	}

	/**
	 * Joins all children, normalizes, and requires the absolute normalized result to start with
	 * the absolute normalized parent, compared by path elements. Multi-part children and inner
	 * ".." pass while they stay inside: with parent "/data", "a" and "../b" give "/data/b", "../x"
	 * is rejected, and "/data2" does not count as inside "/data". The returned path is relative
	 * when parent is.
	 */
	public static Path safeResolveParent(Path parent, String... children) throws FileTraversalException {
		Path path = Paths.get(parent.toString(), children).normalize();
		if (!path.toAbsolutePath().normalize().startsWith(parent.toAbsolutePath().normalize())) {
			throw new FileTraversalException("Path: " + path + ", children: " + String.join(";", children));
		}
		return path;
	}

	/**
	 * When destination does not exist the whole source is moved in one step. Otherwise
	 * subdirectories are merged recursively and files are moved without REPLACE_EXISTING, so a
	 * file already present at the destination makes the move throw; the source directory itself is
	 * left in place.
	 */
	public static void moveMergeDirectories(Path sourcePath, Path destinationPath) throws IOException {
		if (!Files.exists(destinationPath)) {
			Files.move(sourcePath, destinationPath, StandardCopyOption.REPLACE_EXISTING);
		} else {
			Files.createDirectories(destinationPath);
			try (
				Stream<Path> filesList = Files.list(sourcePath)
			) {
				// The listing is collected before anything is moved, so entries are not moved out
				// while the directory stream is still being read.
				for (Path entry : filesList.collect(Collectors.toList())) {
					if (Files.isDirectory(entry)) {
						Path destinationDirectory = destinationPath.resolve(entry.getFileName().toString());
						FileUtils.moveMergeDirectories(entry, destinationDirectory);
					} else {
						// files merging not required
						Files.move(entry, destinationPath.resolve(entry.getFileName().toString()));
					}
				}
			}
		}
	}

	/**
	 * Reads the whole file into one String through UnicodeReader, given UTF-8 as its encoding
	 * name; the file's input stream is closed with the reader.
	 */
	public static String readFileWithAutodetectEncoding(File resourceFile) throws IOException {
		final Charset utf8 = StandardCharsets.UTF_8;
		try
		(
			Reader reader = new UnicodeReader(
					org.apache.commons.io.FileUtils.openInputStream(resourceFile),
				utf8.name()
			)
		)
		{
			String result = CharStreams.toString(reader);
			return result;
		}
	}

	/**
	 * Returns an open reader over origin with the same UnicodeReader setup; the caller must close
	 * it.
	 */
	public static Reader readFileWithAutoDetectEncoding(InputStream origin) throws IOException {
		final Charset utf8 = StandardCharsets.UTF_8;
		return new UnicodeReader(
			origin,
			utf8.name()
		);
	}

	/**
	 * Splits on LF or CRLF, then optionally trims and lowercases, and keeps only lines that are
	 * left non-empty; without trim, whitespace-only lines are kept.
	 */
	public static List<String> readFileNonBlankLinesWithAutodetectEncoding(File resourceFile, boolean trim, boolean toLower) throws IOException {
		String fileContents = FileUtils.readFileWithAutodetectEncoding(resourceFile);

		List<String> result = new ArrayList<>();
		for (String line : fileContents.split("\\r?\\n")) {
			if (trim) {
				line = line.trim();
			}
			if (toLower) {
				line = line.toLowerCase();
			}
			if (line.length() > 0) {
				result.add(line);
			}
		}
		return result;
	}

	/**
	 * Returns a mutable list of every line. String.split drops trailing empty lines, and an empty
	 * file yields one empty string.
	 */
	public static List<String> readFileLinesWithAutodetectEncoding(File resourceFile) throws IOException {
		String fileContents = FileUtils.readFileWithAutodetectEncoding(resourceFile);

		List<String> list = new ArrayList<>();
		list.addAll(Arrays.asList(fileContents.split("\\r?\\n")));
		return list;
	}

	/**
	 * Wraps each line, untouched, as a one-element array; an empty file yields a single entry
	 * holding an empty string.
	 */
	public static List<Object[]> loadNoColumnTsv(File f)
		throws IOException {
		LOGGER.info("Reading file " + f + " as TSV");
		// Read the whole file in memory
		String fileContents = FileUtils.readFileWithAutodetectEncoding(f);

		List<Object[]> list = new ArrayList<>();
		// Do not trim lines to not lose leading/trailing tabs
		for (String line : fileContents.split("\\r?\\n")) {
			String[] listEntry = new String[1];
			listEntry[0] = line;
			list.add(listEntry);
		}
		return list;
	}

	/**
	 * Picks the loader by extension, ignoring case: csv and json have their own readers, and any
	 * other extension, or none, is read as TSV. listName is used only for JSON.
	 */
	public static List<Object[]> loadTwoColumnDetectFormat(File f, String listName, String column1Name, String column2Name)
		throws IOException {
		LOGGER.info("Reading file " + f + " as 2 column with detect format");

		// Get file extension, and try to read CSV-file as CSV and the other files as TSV
		String fileExtension = FileUtils.getFileExtension(f.getName());

		switch (fileExtension.toLowerCase()) {
			case "csv":
				return FileUtils.loadTwoColumnCsv(f, column1Name, column2Name);
			case "json":
				return FileUtils.loadTwoColumnJson(f, listName, column1Name,column2Name);
			case "txt":
			case "tsv":
			default:
				return FileUtils.loadTwoColumnTsv(f);
		}
	}

	/**
	 * Each entry has three slots: the first two tab-separated fields, with "" for missing ones,
	 * and a warning text in the third when a line has more than two fields. Example: "a\tb\tc"
	 * gives a, b and the warning, while "a\t" gives a and "" because split drops the trailing
	 * empty field.
	 */
	private static List<Object[]> loadTwoColumnTsv(File f) throws IOException {
		LOGGER.info("Loading file " + f + " as 2 column TSV");
		// Read the whole file in memory
		String fileContents = FileUtils.readFileWithAutodetectEncoding(f);

		List<Object[]> list = new ArrayList<>();
		// Do not trim lines to not lose leading/trailing tabs
		for (String line : fileContents.split("\\r?\\n")) {
			String[] listEntry = new String[3];
			String[] wordsArray = line.split("\\t");
			if (wordsArray.length > 0) {
				listEntry[0] = wordsArray[0];
			} else {
				listEntry[0] = "";
			}
			if (wordsArray.length > 1 && wordsArray[1] != null) {
				listEntry[1] = wordsArray[1];
			} else {
				listEntry[1] = "";
			}
			if (wordsArray.length > 2) {
				listEntry[2] = "Additional text detected in 3rd column was ignored";
			} else {
				listEntry[2] = "";
			}
			list.add(listEntry);
		}
		return list;
	}

	public static List<Object[]> loadVariableColumnDetectFormatFile(File f) throws IOException {
		LOGGER.info("Reading file " + f + " with detected format");

		// Get file extension, and try to read CSV-file as CSV and the other files as TSV
		String fileExtension = FileUtils.getFileExtension(f.getName());

		switch (fileExtension.toLowerCase()) {
			case "csv":
				return FileUtils.loadVariableColumnCsv(f);
			case "txt":
			case "tsv":
			default:
				return FileUtils.loadVariableColumnTsv(f);
		}
	}

	public static List<Object[]> loadVariableColumnTsv(File f) throws IOException {
		LOGGER.info("Reading file " + f + " as TSV");
		// Read the whole file in memory
		String fileContents = FileUtils.readFileWithAutodetectEncoding(f);
		return loadVariableColumnTsv(fileContents);
	}

	/**
	 * The first line, kept in the output, fixes the column count; later rows are cut to that count
	 * or padded with null. Example: header "a\tb\tc" gives 3 columns, so row "x" becomes x, null,
	 * null. Trailing empty fields are dropped by split, so header "a\tb\t" counts only 2.
	 */
	public static List<Object[]> loadVariableColumnTsv(String fileContents) {
		List<Object[]> list = new ArrayList<>();
		// Do not trim lines to not lose leading/trailing tabs
		boolean header = true;
		int columnsCount = 0;
		for (String line : fileContents.split("\\r?\\n")) {
			if (header) {
				columnsCount = line.split("\\t").length;
				header = false;
			}
			String[] listEntry = new String[columnsCount];
			String[] wordsArray = line.split("\\t");
			System.arraycopy(wordsArray, 0, listEntry, 0, Math.min(columnsCount, wordsArray.length));
			list.add(listEntry);
		}
		return list;
	}

	public static List<Object[]> loadVariableColumnCsv(File f)
		throws IOException {
		LOGGER.info("Reading file " + f + " as CSV");
		// Read the whole file in memory
		String fileContents = FileUtils.readFileWithAutodetectEncoding(f);
		return loadVariableColumnCsv(fileContents);
	}

	/**
	 * Same column rule as the TSV variant, but rows come from CSVReader, so quoted fields may hold
	 * commas or line breaks; the header row is kept.
	 */
	public static List<Object[]> loadVariableColumnCsv(String fileContents)
		throws IOException {
		List<Object[]> list = new ArrayList<>();
		boolean header = true;
		int columnsCount = 0;
		try (
			CSVReader csvReader = new CSVReader(
				new StringReader(fileContents)
			)
		) {
			String[] values = null;
			while ((values = csvReader.readNext()) != null) {
				if (header) {
					columnsCount = values.length;
					header = false;
				}
				String[] listEntry = new String[columnsCount];
				System.arraycopy(values, 0, listEntry, 0, Math.min(columnsCount, values.length));
				list.add(listEntry);
			}
		}
		return list;
	}

	/**
	 * Each entry holds the first two CSV values, padded with null when a row has fewer. Only the
	 * first row is checked as a header, and it is dropped when both values equal the column names,
	 * ignoring case.
	 */
	public static List<Object[]> loadTwoColumnCsv(File f, String column1Name, String column2Name) throws IOException {
		LOGGER.info("Reading file " + f + " as 2 column TSV");
		List<Object[]> list = new ArrayList<>();

		// Read the whole file in memory
		String fileContents = FileUtils.readFileWithAutodetectEncoding(f);
		boolean header = true;
		int columnsCount = 2;
		try (
			CSVReader csvReader = new CSVReader(
				new StringReader(fileContents)
			)
		) {
			String[] values = null;
			while ((values = csvReader.readNext()) != null) {
				String[] listEntry = new String[columnsCount];
				System.arraycopy(values, 0, listEntry, 0, Math.min(columnsCount, values.length));

				// try to determine if we are in a header row.
				boolean isHeaderRow = header && listEntry[0].equalsIgnoreCase(column1Name) && listEntry[1].equalsIgnoreCase(column2Name);
				// Cleared after the first row so later rows matching the names are kept as data.
				header = false;
				if (isHeaderRow) {
					continue;
				}
				list.add(listEntry);
			}
		}

		return list;
	}

	/**
	 * Parses the file into a Map with SerializationUtils.fromJson and takes the list stored under
	 * listName, or under the only key when listName is absent and the object has exactly one key.
	 * Each element becomes String.valueOf of its two named fields, so a missing field reads as
	 * "null". Any failure, including a wrong shape, is rethrown as IOException.
	 */
	public static List<Object[]> loadTwoColumnJson(File f, String listName, String column1Name, String column2Name) throws IOException {
		LOGGER.info("Reading file " + f + " as 2 column JSON");
		List<Object[]> list = new ArrayList<>();

		// Read the whole file in memory
		String fileContents = FileUtils.readFileWithAutodetectEncoding(f);

		try {
			Map<String,Object> result = SerializationUtils.fromJson(fileContents, Map.class);
			String key = listName;
			if (!result.containsKey(key)) {
				if (result.keySet().size() == 1) {
					key = result.keySet().iterator().next();
				} else {
					throw new IOException("Invalid JSON file format");
				}
			}
			List<Map<String,Object>> searches = (List<Map<String,Object>>)result.get(key);
			for(Map<String,Object> search : searches) {
				String[] listEntry = new String[2];
				listEntry[0] = String.valueOf(search.get(column1Name));
				listEntry[1] = String.valueOf(search.get(column2Name));
				list.add(listEntry);
			}
		} catch(Exception e) {
			throw new IOException("Invalid JSON file format", e);
		}

		return list;
	}

	/**
	 * Returns the first entry, in the directory stream's order, whose full path string ends with
	 * suffix; subdirectories are not searched, and null is returned when none matches.
	 */
	public static Path getPathWithSuffixInDir(Path dirPath, String suffix) throws IOException {
		try (
			DirectoryStream<Path> dirStream = Files.newDirectoryStream(dirPath)
		) {
			for (Path file : dirStream) {
				if (file.toString().endsWith(suffix)) {
					return file;
				}
			}
		}
		LOGGER.info("Did not find file ending with " + suffix + " in " + dirPath);
		return null;
	}

	/**
	 * Normalize path string, removing redundant "." and ".." elements
	 */
	public static String normalize(String path) {
		// Normalization works only on the string; the file system is not consulted, so symbolic
		// links are not resolved.
		Path p = Paths.get(path);
		p = p.normalize();
		return p.toString();
	}

	/**
	 * Check to see if path is absolute. A single trailing character beyond the absolute path length is ignored
	 */
	public static boolean isPathAbsolute(String path) {
		// Compares the string with its own absolute form, which only an already absolute path
		// equals. Example: "/tmp/" is one character longer than its absolute form "/tmp", is cut
		// to "/tmp" and matches; "tmp" becomes something like "/work/tmp" and does not.
		String absPath = new File(path).getAbsolutePath();

		if(path.length()>absPath.length())
			path = path.substring(0, path.length()-1);

		boolean pathIsAbsolute = path.equals(absPath);
		if (pathIsAbsolute) {
			return true;
		}
		else {
			// The second and third tries turn forward slashes into backslashes, and the third also
			// ignores case, for paths written with the other separator or another letter case.
			pathIsAbsolute = path.replace("/", "\\").equals(absPath);
		}
		if (pathIsAbsolute) {
			return true;
		}
		else {
			pathIsAbsolute = path.replace("/", "\\").equalsIgnoreCase(absPath);
		}
		if (pathIsAbsolute) {
			return true;
		}

		return false;
	}

	/**
	 * Check if a path string is valid
	 */
	public static boolean isPathValid(String path) {

		try {
			// Only checks that the string parses as a Path; nothing is looked up on disk, and null
			// counts as invalid.
			Paths.get(path);
		}
		catch(InvalidPathException | NullPointerException e)
		{
			return false;
		}

		return true;
	}

}
