package com.ralravia.automate.workflow.core.utils.digestlist;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import nuix.Item;

/**
 * The {@code DigestHelperUtils} class exposes methods to import a set of md5 hashes from nuix *.hash files and any
 * text format file (txt, csv, tsv) and create a set of MD5Hash objects from an iterable collection of Nuix items.
 * The number of items that cannot be hashed (invalid or null md5) can be retrieved through getInvalidMd5sCount.
 * <br>
 * This class supports progress tracking and requesting execution stop for long operations.
 */
public class DigestHelperUtils {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DigestHelperUtils.class);
	/**
	 * This matches exactly 32 hex characters with nothing around them, so whitespace or quotes
	 * cause the value to be rejected.
	 */
	private static final Pattern md5Pattern = Pattern.compile("^[A-Fa-f0-9]{32}$");

	/**
	 * State is static and shared, so concurrent operations in the same JVM overwrite each other's
	 * progress and counts.
	 */
	private static int invalidMd5sCount;
	private static long itemsProcessed = 0;
	/**
	 * The default of 1 keeps getExecutionProgress from dividing by zero before a total is set.
	 */
	private static long itemsToProcess = 1;
	private static boolean stopRequested = false;

	/**
	 * Returns the number of items with null or invalid md5 hashes processed in the current operation
	 * @return the number of items with null or invalid md5 hashes processed in the current operation
	 */
	public static int getInvalidMd5sCount() {
		return invalidMd5sCount;
	}

	/**
	 * Returns a value ranging from [0.0, 1.0] indicating the progress of the current operation. Useful when
	 * importing long text files and/or creating MD5Hash objects for large list of items
	 * @return double within range [0.0, 1.0] indicating the progress of the current operation
	 * @see #getItemsProcessed()
	 */
	public static double getExecutionProgress() {
		return ((double) itemsProcessed / itemsToProcess);
	}

	/**
	 * Returns a long value indicating the number of items processed in the current operation. Useful when
	 * importing long text files and/or creating MD5Hash objects for large list of items
	 * @return long value indicating the number of items processed in the current operation
	 * @see #getExecutionProgress()
	 */
	public static long getItemsProcessed() {
		return itemsProcessed;
	}

	/**
	 * Requests that the operation that is currently in progress be stopped at the next available opportunity.
	 * Note: Stop requests can take time to honor as they depend on exiting loops at strategic points
	 */
	static void requestStop() {
		stopRequested = true;
	}

	/**
	 * Resets the state of the DigestHelperUtils class back to its default state. Resets invalidMd5sCount, itemsProcessed,
	 * itemsToProcess and stopRequested
	 */
	public static void resetState() {
		invalidMd5sCount = 0;
		itemsProcessed = 0;
		itemsToProcess = 1;
		stopRequested = false;
	}

	/**
	 * Generates a set of MD5Hash objects from a given set of Nuix items. The items with null or invalid md5 hashes that
	 * cannot be hashed will be skipped. The number of skipped items can be retrieved through the invalidMd5sCount
	 * variable.
	 * @param items The set of items for which MD5Hash objects will be generated
	 * @return A set of MD5Hash objects representing the md5 values for the given set of Nuix items
	 */
	public static Set<MD5Hash> getMd5HashSetFromItems(Set<Item> items) {
		resetState(items.size());
		Set<MD5Hash> md5HashSet = new HashSet<>(items.size());

		for (Item item : items) {
			try {
				if (stopRequested) {
					return md5HashSet;
				}

				String md5Hex = item.getDigests().getMd5();
				if (md5Hex == null) {
					// A null MD5 is routed into the same catch as other failures, so it is counted
					// as invalid.
					throw new NullPointerException();
				}

				MD5Hash md5Hash = new MD5Hash(md5Hex);
				md5HashSet.add(md5Hash);
			} catch (NullPointerException e) {
				// This guard keeps the invalid count incrementing even when no logger is
				// available.
				if (LOGGER != null) {
					LOGGER.info("Item " + item.getGuid() + " md5 is null");
				}
				invalidMd5sCount++;
			}

			// Items are counted whether they were hashed or skipped, so progress reaches the item
			// total.
			itemsProcessed++;
		}

		return md5HashSet;
	}

	/**
	 * Reads either a nuix digest list (*.hash), a comma or tab delimited text file, or a simple text file with md5 strings
	 * separated by newlines and returns a set of MD5Hash objects that represents the md5 hashes.
	 * @param md5FilePath    The path of nuix digest list or text file that will be read
	 * @return A set of MD5Hash objects representing the md5s that were read
	 * @throws IOException If file does not exist or there was an error reading the file
	 */
	public static Set<MD5Hash> getMd5HashSetFromFile(String md5FilePath) throws IOException {
		return getMd5HashSetFromFile(Paths.get(md5FilePath));
	}

	static Set<MD5Hash> getMd5HashSetFromFile(Path md5File) throws IOException {
		if (!Files.exists(md5File)) {
			throw new NoSuchFileException("Given md5 file does not exist");
		}

		// The extension is the text after the last dot of the full path. A name without a dot
		// falls to the default branch.
		String[] fileNameSplit = md5File.toString().split("\\.");
		String fileExtension = fileNameSplit[fileNameSplit.length - 1].toLowerCase();

		switch(fileExtension) {
			case "txt":
			case "csv":
			case "tsv":
				return fromTextFile(md5File);
			case "hash":
				return fromNuixHashFile(md5File);
			default:
				throw new IllegalArgumentException("The file " + md5File.toAbsolutePath() + " provided does not have a valid extension.");
		}
	}

	private static Set<MD5Hash> fromNuixHashFile(Path hashFile) throws IOException {
		int md5sInFile = (int) (Files.size(hashFile) / 16);
		resetState(md5sInFile);
		Set<MD5Hash> md5HashSet = new HashSet<>(md5sInFile);

		try (BufferedInputStream bufferedInputStream = new BufferedInputStream(Files.newInputStream(hashFile))) {
			// Consume the 13-byte header
			if (bufferedInputStream.read(new byte[13], 0, 13) == -1) {
				throw new EOFException("Unsupported file format");
			}

			byte[] buffer = new byte[16];
			byte[] md5ByteArray;
			while (bufferedInputStream.read(buffer) > 0 && !stopRequested) {
				// Each record is copied because buffer is reused, and the set must keep a separate
				// array per hash.
				md5ByteArray = Arrays.copyOf(buffer, 16);
				MD5Hash md5Hash = new MD5Hash(md5ByteArray);
				md5HashSet.add(md5Hash);

				itemsProcessed++;
			}
		}
		return md5HashSet;
	}

	private static Set<MD5Hash> fromTextFile(Path textFile) throws IOException {
		Set<MD5Hash> md5HashSet = new HashSet<>();
		int md5ColIndex = getTextFileMd5ColIndex(textFile);
		// A first line with a column containing "md5" marks the file as delimited with a header;
		// otherwise every line is a bare hash.
		boolean hasHeader = md5ColIndex >= 0;
		String md5Hex, line;

		// Determine the number of lines in the text file in order to initialize itemsToProcess
		try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(Files.newInputStream(textFile), StandardCharsets.UTF_8))) {
			// The whole file is read once just to count lines for the progress total, and then
			// reopened for parsing.
			long totalLines = bufferedReader.lines().count();
			resetState(totalLines);
		}

		try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(Files.newInputStream(textFile), StandardCharsets.UTF_8))) {
			if (hasHeader) {
				// Consume the header row
				String delimiter = getTextFileDelimiter(bufferedReader.readLine());
				while ((line = bufferedReader.readLine()) != null && !stopRequested) {
					// Fields are split the way the header was, and quotes are removed. A row
					// shorter than the MD5 column is counted as invalid.
					String[] fields = line.split(delimiter);
					md5Hex = md5ColIndex < fields.length ? fields[md5ColIndex].replace("\"", "") : null;
					validateAndAddMd5Hash(md5HashSet, md5Hex);
				}
			} else {
				while ((line = bufferedReader.readLine()) != null && !stopRequested) {
					validateAndAddMd5Hash(md5HashSet, line);
				}
			}
		}

		return md5HashSet;
	}

	private static int getTextFileMd5ColIndex(Path textFile) throws IOException {
		try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(Files.newInputStream(textFile), StandardCharsets.UTF_8))) {
			String header = bufferedReader.readLine();
			if (header == null) {
				return -1;
			}
			String[] headerSplit = header.split(getTextFileDelimiter(header));

			for (int i = 0; i < headerSplit.length; i++) {
				String col = headerSplit[i];
				if (col.toLowerCase().contains("md5")) {
					return i;
				}
			}

			// Given value to indicate header doesn't exist in this file
			return -1;
		}
	}

	/**
	 * A header holding a tab marks a tab-separated file; otherwise fields are split on commas with
	 * up to four spaces on each side.
	 */
	private static String getTextFileDelimiter(String header) {
		return header.contains("\t") ? "\t" : "\\s{0,4},\\s{0,4}";
	}

	private static void validateAndAddMd5Hash(Set<MD5Hash> md5HashSet, String md5Hex) {
		try {
			if (md5Hex == null || !md5Pattern.matcher(md5Hex).matches()) {
				// A pattern mismatch is routed into the same catch as null, so both count as
				// invalid.
				throw new NullPointerException();
			}

			MD5Hash md5Hash = new MD5Hash(md5Hex);
			md5HashSet.add(md5Hash);
			// Only valid lines count here; invalid and header lines are not counted, so progress
			// can stay below 1.0.
			itemsProcessed++;
		} catch (NullPointerException e) {
			if (LOGGER != null) {
				LOGGER.info("Invalid MD5: " + md5Hex);
			}
			invalidMd5sCount++;
		}
	}

	private static void resetState(long total) {
		// Unlike the public resetState, this keeps stopRequested and invalidMd5sCount.
		itemsToProcess = total;
		itemsProcessed = 0;
	}
}
