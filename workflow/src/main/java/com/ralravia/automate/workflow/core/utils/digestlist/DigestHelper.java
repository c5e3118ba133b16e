package com.ralravia.automate.workflow.core.utils.digestlist;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import nuix.Case;

/**
 * The {@code DigestHelper} class encapsulates methods to handle and manipulate Nuix digest list (*.hash) files. It allows the creation of digest list files, the addition of MD5s to an already existing digest list file,
 * removal of MD5s from a digest list file, performing set operations between two digest lists, importing an external list of MD5s as a digest list file, exporting a digest list file and deleting a digest list file.
 * Each instance is tied to a nuix case and can manage the digest list files located in the three digest list locations supported by Nuix: the case's digest list directory,
 * the per-user's digest list directory and the local machine's digest list directory.
 * <br>
 * Digest list file extensions (.hash) are omitted in most method calls/fields so values in this class should be thought of as not including the extension either
 * (ex. "My Digest List" instead of "My Digest List.hash").
 * <br>
 * This class supports progress tracking and requesting execution stop for long operations.
 */
public class DigestHelper {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DigestHelper.class);

	/**
	 * The header is always 13 bytes, and every read path skips exactly 13 bytes before treating
	 * the rest as 16-byte MD5 records.
	 */
	private static final byte[] FILE_HEADER = new byte[] {'F', '2', 'D', 'L', 0, 0, 0, 1, 0, 3, 'M', 'D', '5'};

	/**
	 * Keys are list names without the ".hash" extension. When the same name exists in more than
	 * one location, the directory scanned last wins, until a list of that name is written here.
	 */
	private Map<String, Path> listNameToPath = new HashMap<>();
	/**
	 * A LinkedHashMap keeps the scan order LOCAL_COMPUTER, USER, CASE, which decides which path
	 * listNameToPath keeps for duplicate names.
	 */
	private Map<DigestLocation, Path> directoryLocationToPath = new LinkedHashMap<>(3);

	private long itemsProcessed;
	private long itemsToProcess;
	private boolean stopRequested;

	/**
	 * Constructs a {@code DigestHelper} object initialized with the specified case.
	 * @param nuixCase The case that will be used to populate the list of available digest lists. Can be {@code null}
	 *                 if listing case digest lists should not be supported
	 * @throws IOException If there is an error creating or reading a digest list directory
	 */
	public DigestHelper(Case nuixCase) throws IOException {
		// Starting with a total of 1 keeps getExecutionProgress from dividing by zero before any
		// operation runs.
		resetState(1);

		populateMaps(nuixCase);
	}

	/**
	 * Create a digest list file using the specified case.
	 * @param listName        The file name of digest list to create
	 * @param location        The place where the digest list will be stored
	 * @param md5SetToAdd     The set of md5 hashes to add to the digest list
	 * @throws IOException If a digest list with the same name already exists
	 */
	public void createDigestList(String listName, DigestLocation location, Set<MD5Hash> md5SetToAdd) throws IOException {
		importDigestList(listName, location, md5SetToAdd, false);
	}

	/**
	 * Add the given set of md5 hashes to the specified digest list file. If a hash is already contained in the file it
	 * will not be added again.
	 * @param listName        The name of the digest list that md5 hashes will be added to
	 * @param md5SetToAdd     The set of MD5Hashes that will be added to the given digest list
	 * @return An integer indicating the number of md5s that were appended. If 0, the list wasn't modified
	 * @throws IOException If no digest list exists with the specified name
	 */
	public int addToDigestList(String listName,  Set<MD5Hash> md5SetToAdd) throws IOException {
		Path digestList = getPathFromMap(listName);
		// The set is copied so that removing the hashes already present does not change the
		// caller's set.
		Set<MD5Hash> copyOfMd5SetToAdd = new HashSet<>(md5SetToAdd);
		resetState(copyOfMd5SetToAdd.size());

		try (BufferedInputStream bufferedInputStream = new BufferedInputStream(Files.newInputStream(digestList))) {
			// Consume the 13-byte header
			if (bufferedInputStream.read(new byte[13], 0, 13) == -1) {
				throw new EOFException("Unsupported file format");
			}

			// Remove all md5s from set that are contained in the digest list
			byte[] buffer = new byte[16];
			// md5Hash wraps buffer, and each read overwrites buffer, so the same object is
			// compared against every record in turn.
			MD5Hash md5Hash = new MD5Hash(buffer);
			while (bufferedInputStream.read(buffer) > 0) {
				// Each hash already in the file counts as processed, so progress covers both the
				// skipped hashes and the appended ones.
				if (copyOfMd5SetToAdd.remove(md5Hash)) {
					itemsProcessed++;
				}
				if (stopRequested || copyOfMd5SetToAdd.isEmpty()) {
					// Returns 0 both when stopped and when every hash is already present; in
					// either case the file is left untouched.
					return 0;
				}
			}
		}

		// Opening in APPEND mode keeps the existing header and records and writes only the new
		// hashes after them.
		try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(Files.newOutputStream(digestList, StandardOpenOption.APPEND))) {
			int appendedCount = 0;
			for (MD5Hash md5Hash : copyOfMd5SetToAdd) {
				if (stopRequested) {
					return appendedCount;
				}

				byte[] md5ByteArray = md5Hash.getByteArray();
				bufferedOutputStream.write(md5ByteArray);
				itemsProcessed++;
				appendedCount++;
			}
		}

		// This is reached only when no stop occurred, so every hash left in the copy was written.
		return copyOfMd5SetToAdd.size();
	}

	/**
	 * Remove the given set of md5 hashes from the specified digest list file
	 * @param listName        The name of the digest list that md5 hashes will be removed from
	 * @param md5SetToRemove  The set of MD5Hashes that will be removed from the given digest list
	 * @return An integer indicating the number of md5s that were removed. If 0, the list wasn't modified
	 * @throws IOException If no digest list exists with the specified name
	 */
	public int removeFromDigestList(String listName, Set<MD5Hash> md5SetToRemove) throws IOException {
		Path digestList = getPathFromMap(listName);
		// The filtered records go to a temp file first; the original is replaced only after the
		// streams close.
		Path tempDigestList = FileUtils.createTempFilePath(listName, ".hash");
		int removedCount = 0;

		// This estimate ignores the header, so the total is rounded down. For example, 13 + 16*10
		// = 173 bytes gives 10.
		resetState(Files.size(digestList) / 16);

		try (BufferedInputStream digestListInputStream = new BufferedInputStream(Files.newInputStream(digestList));
			 BufferedOutputStream tempDigestListOutputStream = new BufferedOutputStream(Files.newOutputStream(tempDigestList))) {

			// Consume the 13-byte header
			if (digestListInputStream.read(new byte[13], 0, 13) == -1) {
				throw new EOFException("Unsupported file format");
			}

			tempDigestListOutputStream.write(FILE_HEADER);
			byte[] buffer = new byte[16];
			// md5Hash wraps buffer, so contains() checks the record that was just read.
			MD5Hash md5Hash = new MD5Hash(buffer);
			// When stopped, the temp file holds only the records read so far, so it is dropped
			// below and the original is kept.
			while (digestListInputStream.read(buffer) > 0 && !stopRequested) {
				if (md5SetToRemove.contains(md5Hash)) {
					removedCount++;
				} else {
					tempDigestListOutputStream.write(buffer);
				}

				itemsProcessed++;
			}
		}

		if (stopRequested) {
			Files.delete(tempDigestList);
			return 0;
		}

		// REPLACE_EXISTING is needed because the original list still exists at this path.
		Files.move(tempDigestList, digestList, StandardCopyOption.REPLACE_EXISTING);
		return removedCount;
	}

	/**
	 * Checks for the existence of a digest list file
	 * @param digestListName  The name of the digest list file for which the existence shall be checked
	 * @param resultLocation  The location of the given digest list
	 * @return true if the file exists. Otherwise, false
	 */
	public boolean getDigestListExists(String digestListName, DigestLocation resultLocation) {
		Path resultList = getPathFromLocation(digestListName, resultLocation);
		return Files.exists(resultList);
	}

	/**
	 * Performs the provided operation on two given digest lists and stores the result to the given result file.
	 * Can be used to add lists, subtract lists or perform a list intersection operation.
	 * @param listAName        The name of the first digest list used for the set operation
	 * @param listBName        The name of the second digest list used for the set operation
	 * @param operation        The set operation that will be performed on listA and listB
	 * @param resultName       The file name of the digest list that the result of the operation will be saved in. If
	 *                         exists can be overwritten by setting overwriteIfExists
	 * @param resultLocation   The location of the given digest list that the result of the operation will be saved in
	 * @param overwriteIfExists If false an error will be thrown if the digest list already exists
	 * @return An integer indicating the number of md5s that were included in the result
	 * @throws IOException If the existence contract is violated, a digest list can't be found or there was an error reading or writing a file
	 */
	public int manageDigestLists(String listAName, String listBName, DigestOperation operation, String resultName,
	                              DigestLocation resultLocation, boolean overwriteIfExists) throws IOException {
		Path digestListA = getPathFromMap(listAName);
		Path digestListB = getPathFromMap(listBName);

		Path resultList = getPathFromLocation(resultName, resultLocation);
		// The check happens before any reading, so a conflict fails fast without loading either
		// list.
		if (Files.exists(resultList) && !overwriteIfExists) {
			throw new FileAlreadyExistsException("Resulting digest list already exists");
		}

		// Reset the state of the DigestHelperUtils class and let it handle progress tracking
		DigestHelperUtils.resetState();

		// Both lists are loaded fully into memory. DigestHelperUtils tracks progress here, not
		// this instance.
		Set<MD5Hash> operateOnMd5s = DigestHelperUtils.getMd5HashSetFromFile(digestListA);
		Set<MD5Hash> operateWithMd5s = DigestHelperUtils.getMd5HashSetFromFile(digestListB);
		listNameToPath.put(resultName, resultList);

		switch(operation) {
			case ADD:
				// The operations change list A's set in place; list B's set is only read.
				operateOnMd5s.addAll(operateWithMd5s);
				writeDigestList(resultList, operateOnMd5s);
				return operateOnMd5s.size();
			case SUBTRACT:
				operateOnMd5s.removeAll(operateWithMd5s);
				writeDigestList(resultList, operateOnMd5s);
				return operateOnMd5s.size();
			case INTERSECT:
				operateOnMd5s.retainAll(operateWithMd5s);
				writeDigestList(resultList, operateOnMd5s);
				return operateOnMd5s.size();
			default:
				throw new IllegalArgumentException("Given operation is not supported");
		}
	}

	/**
	 * Adds a set of MD5Hashes to a digest list file with the given name and location
	 * @param listName          The file name of the digest list where the hashes will be stored
	 * @param location          The location of the given digest list
	 * @param md5SetToImport    The set of MD5Hashes to be added to the digest list
	 * @param overwriteIfExists If false an error will be thrown if the digest list already exists
	 * @throws IOException If the existence contract is violated
	 */
	public void importDigestList(String listName, DigestLocation location, Set<MD5Hash> md5SetToImport, boolean overwriteIfExists) throws IOException {
		Path digestList = getPathFromLocation(listName, location);
		if (Files.exists(digestList) && !overwriteIfExists) {
			throw new FileAlreadyExistsException("Digest list already exists");
		}

		writeDigestList(digestList, md5SetToImport);
		listNameToPath.put(listName, digestList);
	}

	/**
	 * Creates a text file containing the md5 hashes found in the specified digest list. Each md5 will be listed in a separate line
	 * @param listName         The name of the digest list to be exported
	 * @param exportFile       The file path of the text file that will be created
	 * @param overwriteIfExists If false an error will be thrown if the text file already exists
	 * @throws IOException If the specified digest list does not exist or if the file exists and overwriteIfExists is false
	 */
	public void exportDigestList(String listName, String exportFile, boolean overwriteIfExists) throws IOException {
		Path digestList = getPathFromMap(listName);
		Path exportPath = Paths.get(exportFile);

		if (Files.exists(exportPath) && !overwriteIfExists) {
			throw new FileAlreadyExistsException("File with same name already exists");
		}

		Path exportParentDirectory = exportPath.getParent();
		if (exportParentDirectory != null && !Files.exists(exportParentDirectory)) {
			// Will create directories if the required parent directories do not exist
			Files.createDirectories(exportParentDirectory);
		}

		// This is the record count rounded down, as in removeFromDigestList; the header is too
		// small to add a record.
		resetState(Files.size(digestList) / 16);

		try (BufferedInputStream inputStream = new BufferedInputStream(Files.newInputStream(digestList));
		     BufferedWriter outputStream = Files.newBufferedWriter(exportPath)) {

			// Consume the 13-byte header
			if (inputStream.read(new byte[13], 0, 13) == -1) {
				throw new EOFException("Unsupported file format");
			}

			byte[] md5ByteArray = new byte[16];
			while (inputStream.read(md5ByteArray) > 0 && !stopRequested) {
				// Each record is written as 32 lowercase hex characters on its own line.
				String md5Hex = DatatypeConverter.printHexBinary(md5ByteArray).toLowerCase();
				outputStream.write(md5Hex);
				outputStream.newLine();

				itemsProcessed++;
			}
		}
	}

	/**
	 * Deletes a digest list from the specified locations.
	 * @param listName     The name of the digest list that will be deleted
	 * @param locations    The locations from which the given digest list will be deleted
	 * @throws IOException If the digest list could not be deleted
	 */
	public void deleteDigestList(String listName, Set<DigestLocation> locations) throws IOException {
		resetState(locations.size());

		for (DigestLocation location : locations) {
			if (stopRequested) {
				break;
			}

			Path digestList = getPathFromLocation(listName, location);
			// A missing file in one location is passed to FileUtils. The locations are tried in
			// the set's iteration order.
			FileUtils.deleteRecursively(digestList);
			itemsProcessed++;
		}
	}

	/**
	 * Returns a value ranging from [0.0, 1.0] indicating the progress of the current operation. Useful when
	 * importing long text files and/or creating MD5Hash objects for large list of items
	 * @return double within range [0.0, 1.0] indicating the progress of the current operation
	 * @see #getItemsProcessed()
	 */
	public double getExecutionProgress() {
		// The divisor can be 0 after resetState(0), for example with an empty set, which gives NaN
		// instead of a fraction.
		return (double) itemsProcessed / itemsToProcess;
	}

	/**
	 * Returns a long value indicating the number of items processed in the current operation. Useful when
	 * importing long text files and/or creating MD5Hash objects for large list of items
	 * @return long value indicating the number of items processed in the current operation
	 * @see #getExecutionProgress()
	 */
	public long getItemsProcessed() {
		return itemsProcessed;
	}

	/**
	 * Requests that the operation that is currently in progress be stopped at the next available opportunity.
	 * Note: Stop requests can take time to honor as they depend on exiting loops at strategic points
	 */
	public void requestStop() {
		stopRequested = true;
		// Stops are forwarded so that file loads running in DigestHelperUtils also stop.
		DigestHelperUtils.requestStop();
	}

	private void writeDigestList(Path digestList, Set<MD5Hash> md5HashSet) throws IOException {
		// newOutputStream with no options truncates an existing file, so overwriting replaces the
		// old contents.
		try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(Files.newOutputStream(digestList))) {
			// This runs after the file is opened, so the progress total always matches the set
			// being written.
			resetState(md5HashSet.size());

			bufferedOutputStream.write(FILE_HEADER);
			for (MD5Hash md5Hash : md5HashSet) {
				if (stopRequested) {
					// A stop leaves a valid header followed only by the records written so far.
					return;
				}

				byte[] md5ByteArray = md5Hash.getByteArray();
				bufferedOutputStream.write(md5ByteArray);
				itemsProcessed++;
			}
		}
	}

	private Path getPathFromMap(String listName) throws NoSuchFileException {
		Path digestList = listNameToPath.get(listName);
		// The map is filled in the constructor and as lists are written here, so files deleted
		// since then are treated as not found.
		if (digestList == null || !Files.exists(digestList)) {
			throw new NoSuchFileException("Digest list " + listName + " could not be found");
		}

		return digestList;
	}

	private Path getPathFromLocation(String listName, DigestLocation location) {
		Path digestDir = directoryLocationToPath.get(location);
		if (digestDir == null) {
			throw new IllegalArgumentException("Given digest location doesn't exist");
		}

		// The path is built even when no file exists at it; callers decide how to treat existence.
		return digestDir.resolve(listName + ".hash");
	}

	private void populateMaps(Case nuixCase) throws IOException {
		// On Windows both machine and user directories come from environment variables; elsewhere
		// only USER is registered, and LOCAL_COMPUTER is not available.
		if (System.getProperty("os.name").contains("Windows")) {
			directoryLocationToPath.put(DigestLocation.LOCAL_COMPUTER, Paths.get(System.getenv("PROGRAMDATA"), "Nuix\\Digest Lists"));
			directoryLocationToPath.put(DigestLocation.USER, Paths.get(System.getenv("APPDATA"), "Nuix\\Digest Lists"));
		} else if (System.getProperty("user.home") != null) {
			directoryLocationToPath.put(DigestLocation.USER, Paths.get(System.getProperty("user.home"), ".nuix/Digest Lists"));
		}

		if (nuixCase != null) {
			// CASE is registered only when a case was given. Otherwise getPathFromLocation rejects
			// CASE.
			directoryLocationToPath.put(DigestLocation.CASE, nuixCase.getLocation().toPath().resolve("Stores/User Data/Digest Lists"));
		}

		for (Path digestListDir : directoryLocationToPath.values()) {
			if (!Files.exists(digestListDir)) {
				// Missing directories are created up front, so later writes into a location never
				// fail because of a missing parent.
				Files.createDirectories(digestListDir);
			}

			try (DirectoryStream<Path> pathStream = Files.newDirectoryStream(digestListDir)) {
				for (Path path : pathStream) {
					String fileName = path.getFileName().toString();
					if (fileName.endsWith(".hash")) {
						// replace removes every ".hash" in the name, not just the suffix; for
						// example "a.hash.b.hash" becomes "a.b".
						String listName = fileName.replace(".hash", "");
						listNameToPath.put(listName, path);
					}
				}
			}
		}
	}

	/**
	 * This also resets DigestHelperUtils, so the shared static progress restarts with every
	 * operation here.
	 */
	private void resetState(long total) {
		itemsToProcess = total;
		itemsProcessed = 0;
		stopRequested = false;

		// Reset the state of the DigestHelperUtils class and let it handle progress tracking of any subsequent calls
		DigestHelperUtils.resetState();
	}
}
