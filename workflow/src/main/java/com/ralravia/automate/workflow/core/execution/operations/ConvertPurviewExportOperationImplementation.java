/*
 * Converts each matching Purview export zip in a folder into its own NLI archive, in parallel. For
 * each zip it finds the CSV loadfile entry, parses its rows into items, rejoins rows split across
 * lines, and links each item under the item whose document id equals its family id. It then writes
 * the tree into a new, uncompressed NLI archive. Shared atomic counters let progress queries from
 * other threads read the counts. Errors are counted and logged per zip, so one failing zip does
 * not stop the others.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import au.com.bytecode.opencsv.CSVReader;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.utils.general.AsposeUtils;
import com.ralravia.automate.workflow.core.utils.loadfile.LoadFileField;
import com.ralravia.automate.workflow.core.utils.loadfile.Loadfile;
import com.ralravia.automate.workflow.core.utils.loadfile.LoadfileItem;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ConvertPurviewExportOperationImplementation extends ConvertPurviewExportOperation {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConvertPurviewExportOperation.class);

	/**
	 * Atomic because parallel zip workers update these totals while progress queries read them;
	 * they are null until convertLocation creates them.
	 */
	private AtomicLong totalRecordsCount;
	private AtomicLong totalTlRecordsCount;
	private AtomicLong totalItemsProcessed;
	/**
	 * Set once, before the parallel run starts, and used as the denominator of the progress
	 * fraction.
	 */
	private long totalZipFiles;
	private AtomicLong scannedZipFiles;
	private long loadfilesWithErrors;
	private long recordsWithErrors;

	/**
	 * Collects the matching zips in the export folder, resets the counters, then converts the zips
	 * in parallel.
	 */
	private void convertLocation() throws IOException {
		Path exportPath = Paths.get(purviewExportLocation);
		List<Path> zipFiles = new ArrayList<>();
		// Files.list is not recursive, so zips in subfolders are never found; the stream is closed
		// because it holds an open directory handle.
		try (Stream<Path> filesStream = Files.list(exportPath)) {
			List<Path> files = filesStream.collect(Collectors.toList());

			for (Path file : files) {
				// String.matches must match the whole file name, not just a part of it.
				if (file.getFileName().toString().matches(purviewZipRegex)) {
					zipFiles.add(file);
					addExecutionLog(iu.getFormattedString("ConvertPurviewExportOperation.Log.DetectedZip",
							file.getFileName().toString()));
				}
			}
		}

		// Convert them
		scannedZipFiles = new AtomicLong();
		// The counters are reset here, after the scan and before any worker runs, so each run
		// starts from zero.
		totalZipFiles = zipFiles.size();
		totalRecordsCount = new AtomicLong();
		totalTlRecordsCount = new AtomicLong();
		totalItemsProcessed = new AtomicLong();

		// stopRequested is checked as each zip starts; zips already being converted run to the
		// end.
		zipFiles.parallelStream().forEach(zipfile -> {
			if (stopRequested) {
				return;
			}
			try {
				convertZipFile(zipfile);
			} catch (IOException e) {
				LOGGER.error("Error converting file");
			}
		});
	}

	/**
	 * Reads the loadfile CSV inside one zip, builds the item tree and writes it into a reserved
	 * NLI file. Failures are caught at the end and counted, not thrown.
	 */
	private void convertZipFile(Path zipfile) throws IOException {
		boolean loadfileHasErrors = false;

		if (stopRequested) {
			return;
		}
		LOGGER.info("Handling zip " + zipfile);
		try (ZipFile zip = new ZipFile(zipfile.toFile())) {
			boolean detectedConversations = false;
			String loadfileName = null;
			// Maps entry names to entries, so native files named in the CSV can be found quickly;
			// directory entries are left out.
			Map<String, ZipEntry> zipEntries = new HashMap<>();
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (!entry.isDirectory()) {
					zipEntries.put(entry.getName(), entry);
					LOGGER.debug("Detected zip entry " + entry.getName());
					if (entry.getName().matches(purviewLoadfileRegex)) {
						// The loadfile
						addExecutionLog(iu.getFormattedString("ConvertPurviewExportOperation.Log.DetectedLoadfile",
								entry.getName()));
						// If several entries match the loadfile pattern, the last one enumerated
						// is used.
						loadfileName = entry.getName();
					}
				}
			}
			// This throw is caught by the outer catch below, so a zip without a loadfile is
			// counted as an error and no NLI is written.
			if (loadfileName == null) {
				throw new IOException(iu.getFormattedString(
						"ConvertPurviewExportOperation.Error.CannotDetectZipLoadfile", zipfile.getFileName()));
			}

			// The resulting NLI takes the zip's name with NLI extension,
			// unless a file name is specified as destination.
			Path resultingNli = getResultingNli(zipfile);

			// Check that the parent folder is created
			if (!Files.exists(resultingNli.getParent())) {
				try {
					Files.createDirectories(resultingNli.getParent());
				} catch (IOException e) {
					LOGGER.error("Cannot create NLI parent folder", e);
				}
			}

			long zipItemsCount = 0;

			try (ZipOutputStream outputZip = new ZipOutputStream(new FileOutputStream(resultingNli.toFile()))) {
				// Method 0 is ZipOutputStream.STORED, so entries are written uncompressed; for
				// STORED entries the zip library requires the size and CRC to be set before each
				// entry is written.
				outputZip.setLevel(0);
				outputZip.setMethod(0);

				Loadfile loadfile = null;

				// Keyed by document id; a repeated id replaces the earlier item.
				Map<String, LoadfileItem> csvLoadfileItems = new HashMap<>();

				// Passing '\0' as the opencsv escape character keeps backslashes in values as
				// literal text.
				char nullCharacter = 0;
				int rowNumber = 1;

				try (Reader unicodeReader = FileUtils
						.readFileWithAutoDetectEncoding(zip.getInputStream(zipEntries.get(loadfileName)));
						CSVReader csvReader = new CSVReader(unicodeReader, ',', '"', nullCharacter)) {
					boolean header = true;
					int columnsCount = 0;
					Map<String, Integer> columnIds = new HashMap<>();
					String[] rowValues = null;
					try {
						// Holds a row that had fewer columns than the header, until the next
						// physical line completes it.
						List<String> partialPreviousRowValuesList = null;
						while ((rowValues = csvReader.readNext()) != null) {
							if (header) {
								// The first row sets the column count and makes every column a
								// "Text" field, with its position as its id.
								columnsCount = rowValues.length;

								List<String> headerNames = Arrays.asList(rowValues);

								List<LoadFileField> loadFileFields = new ArrayList<>();

								int headerId = 0;

								for (String headerName : headerNames) {
									loadFileFields.add(new LoadFileField(headerName, "Text", headerId++));
								}
								loadfile = new Loadfile(loadFileFields);

								for (int i = 0; i < columnsCount; i++) {
									// If two header names are the same, the later column index
									// replaces the earlier one.
									columnIds.put(rowValues[i], i);
								}
								header = false;
							} else {

								// Counts every physical data line, including the partial ones that
								// get merged later.
								totalRecordsCount.incrementAndGet();

								List<String> rowValuesList = Arrays.asList(rowValues);

								if (partialPreviousRowValuesList != null) {
									// If we have content from previous line

									String lastItem = partialPreviousRowValuesList
											.get(partialPreviousRowValuesList.size() - 1);
									// Example: with 5 header columns, the lines [a,b,c] and
									// [d,e,f] merge into [a, b, "c\nd", e, f]. The last partial
									// value and the first new value are joined with a newline.
									lastItem += "\n" + rowValuesList.get(0);
									List<String> mergedRowValuesList = new ArrayList<>();
									for (int i = 0; i < partialPreviousRowValuesList.size() - 1; i++) {
										mergedRowValuesList.add(partialPreviousRowValuesList.get(i));
									}
									mergedRowValuesList.add(lastItem);

									for (int i = 1; i < rowValuesList.size(); i++) {
										mergedRowValuesList.add(rowValuesList.get(i));
									}

									rowValuesList = mergedRowValuesList;
								}

								// Check how many columns are in the row, if less than
								// needed merge it with the next row
								if (rowValuesList.size() < columnsCount) {
									// The short row stays pending. A partial row at the end of the
									// file is never completed and produces no item.
									partialPreviousRowValuesList = rowValuesList;
									if (rowValues.length < 40) {
										LOGGER.warn("!!!small");
									}
									LOGGER.warn("Row " + rowNumber + " has " + rowValues.length
											+ " columns instead of " + columnsCount + ", merging with next line");
									continue;
								}
								partialPreviousRowValuesList = null;

								// Advances only for complete records, so the "Read ... rows" log
								// below shows one more than the number of complete records.
								rowNumber++;

								// If a configured column is not in the header, columnIds.get
								// returns null and unboxing it throws. The catch below then stops
								// reading the rest of the CSV.
								String docId = rowValuesList.get(columnIds.get(docIdColumn));
								if (docId == null) {
									LOGGER.error("Null field on row " + rowNumber);
								}

								String familyId = rowValuesList.get(columnIds.get(familyIdColumn));
								String location = rowValuesList.get(columnIds.get(pathColumn));
								String fileClass = rowValuesList.get(columnIds.get(fileClassColumn));
								// The conversation warning is raised at most once per zip.
								if (!detectedConversations && fileClass.equalsIgnoreCase("conversation")) {
									detectedConversations = true;
									addWarning(iu.getFormattedString("ConvertPurviewExportOperation.Warning.DetectedConversations",
											zipfile.toFile()));
								}
								final String nativeFile = rowValuesList.get(columnIds.get(nativeFileColumn));
								// Native files ending in ".msg" (any letter case) are flagged for
								// conversion to EML.
								boolean convertToEml = nativeFile != null && nativeFile.toLowerCase().endsWith(".msg");

								LoadfileItem loadfileItem = new LoadfileItem(docId, familyId, location, fileClass,
										rowValuesList, convertToEml) {

									// Opens the native file lazily, so the data is read from the
									// source zip only when the NLI writer asks for it.
									@Override
									public InputStream getInputStream() throws IOException {
										if (nativeFile.length() > 0) {
											try {
												ZipEntry nativeFileZipEntry = zipEntries.get(nativeFile);
												if (nativeFileZipEntry == null) {
													// If the exact name is not found, it falls back to
													// the same name with ".html" appended.
													nativeFileZipEntry = zipEntries.get(nativeFile + ".html");
												}

												if (nativeFile != null && nativeFile.toLowerCase().endsWith(".msg")) {

												}

												if (nativeFileZipEntry == null) {
													throw new IOException("File " + nativeFile + " not found in zip");
												}

												// The stream comes from the enclosing ZipFile, which
												// is open only inside this try block, so it must be
												// read during writeNli below.
												InputStream zipEntryInputStream = zip
														.getInputStream(nativeFileZipEntry);
												return zipEntryInputStream;
											} catch (IOException e) {
												LOGGER.error("Cannot get zip data for " + nativeFile, e);
												throw e;
											} catch (Exception e) {
												LOGGER.error("Cannot get zip data for " + nativeFile, e);
												throw new IOException("Cannot get zip data for " + nativeFile, e);
											}
										}
										// An empty native file name means the item has no native
										// content, so null is returned.
										return null;
									}
								};
								csvLoadfileItems.put(loadfileItem.getDocId(), loadfileItem);
							}
						}
					} catch (Exception e) {
						recordsWithErrors++;
						loadfileHasErrors = true;
						LOGGER.error("Cannot handle CSV record", e);
					}
				} catch (Exception e) {
					recordsWithErrors++;
					loadfileHasErrors = true;
					LOGGER.error("Cannot handle zip entry", e);
				}
				LOGGER.info("Read " + rowNumber + " rows");

				int childrenCount = 0;

				// Builds the tree: items whose document id equals their family id become top-level
				// items, and every other item goes under the item whose document id is its family
				// id.
				for (LoadfileItem csvLoadfileItem : csvLoadfileItems.values()) {
					String docId = csvLoadfileItem.getDocId();
					String familyId = csvLoadfileItem.getFamilyId();

					if (docId == null || familyId == null) {
						LOGGER.error("Null field " + docId + " " + familyId);
					}

					if (docId.equals(familyId)) {
						loadfile.addTopLevelItem(csvLoadfileItem);
						zipItemsCount++;
					} else {
						LoadfileItem topLevelItem = csvLoadfileItems.get(csvLoadfileItem.getFamilyId());
						// Children whose family parent is missing are promoted to top level.
						// childrenCount counts these orphans, not the attached children.
						if (topLevelItem == null) {
							LOGGER.warn("Cannot find loadfile top-level item " + csvLoadfileItem.getFamilyId());
							loadfile.addTopLevelItem(csvLoadfileItem);
							childrenCount++;
						} else {
							topLevelItem.addChild(csvLoadfileItem);
							zipItemsCount++;
						}
					}
				}

				LOGGER.info("TL items: " + zipItemsCount);
				LOGGER.info("Children items: " + childrenCount);
				LOGGER.info("Warnings: " + recordsWithErrors);

				// zipItemsCount counts top-level items plus attached children, but not orphans. It
				// is added before scannedZipFiles, so the progress denominator already includes
				// this zip.
				totalTlRecordsCount.addAndGet(zipItemsCount);
				scannedZipFiles.incrementAndGet();

				AtomicLong zipItemsWithErrors = new AtomicLong(0);

				loadfile.getTopLevelItems().size();
				// If the CSV had no rows, loadfile is still null here. The resulting
				// NullPointerException is caught below and the zip counted as having errors.
				loadfile.writeNli(outputZip, totalItemsProcessed, zipItemsWithErrors);
				recordsWithErrors += zipItemsWithErrors.get();
				addExecutionLog(iu.getFormattedString("ConvertPurviewExportOperation.Log.WroteNli",
						resultingNli.getFileName().toString()));
			}
		} catch (Exception e) {
			recordsWithErrors++;
			loadfileHasErrors = true;
			LOGGER.error("Cannot handle zip file", e);
		}
		// loadfilesWithErrors counts zips, while recordsWithErrors counts individual failures,
		// including those reported by writeNli.
		if (loadfileHasErrors) {
			loadfilesWithErrors++;
			LOGGER.warn("Finished handling zip " + zipfile.getFileName() + " with errors");
		} else {
			LOGGER.warn("Finished handling zip " + zipfile.getFileName() + " without errors");
		}
	}

	/**
	 * Synchronized so parallel workers cannot pick and reserve the same output name. The loadfile
	 * parameter here is the zip path.
	 */
	private synchronized Path getResultingNli(Path loadfile) throws IOException {
		Path destinationPath = Paths.get(resultingNliLocation);
		String desiredFileName = FileUtils.getFileNameWithoutExtension(loadfile.getFileName().toString()) + ".nli";
		Path folderPath = destinationPath;
		// A destination whose name contains ".nli" (any case) is treated as a file path. For
		// example "out/merged.NLI" gives folder "out" and name "merged.NLI"; any other destination
		// is a folder, and the zip's base name plus ".nli" is used.
		if (destinationPath.getFileName().toString().toLowerCase().contains(".nli")) {
			folderPath = destinationPath.getParent();
			desiredFileName = destinationPath.getFileName().toString();
		}

		// A missing folder is created here, so the name can be reserved below.
		if (!Files.exists(folderPath)) {
			Files.createDirectories(folderPath);
		}

		Path resultingNli = folderPath.resolve(desiredFileName);
		String originalName = resultingNli.getFileName().toString();

		// Tries the plain name first, then "name 2.nli", "name 3.nli", and so on through "name
		// 98.nli", and warns when the plain name was already taken.
		boolean originalFileAlreadyExists = false;
		for (int i = 2; i < 100; i++) {
			if (!Files.exists(resultingNli)) {
				if (originalFileAlreadyExists) {
					addWarning(iu.getFormattedString("ConvertPurviewExportOperation.Log.FileAlreadyExists",
							originalName, resultingNli.getFileName().toString()));
				}
				// Creating the empty file reserves the name, so the next caller sees it as
				// existing and moves on to a numbered name.
				Files.createFile(resultingNli);
				return resultingNli;
			}
			resultingNli = folderPath.resolve(FileUtils.getFileNameWithoutExtension(desiredFileName) + " " + i + ".nli");
			originalFileAlreadyExists = true;
		}

		// Reached only when every candidate name exists; the message names the last candidate
		// built.
		throw new IOException("Output file " + resultingNli.toString() + " already exists");
	}

	/**
	 * Runs the conversion on a named worker thread and joins it, so this call blocks until the
	 * conversion ends or fails.
	 */
	@Override
	protected void startTriggered() throws Exception {
		LOGGER.info("Starting execution");
		startTriggerThread = new Thread(() -> {
			try {
				// Parameters in both locations are evaluated before use, and the results replace
				// the configured values.
				purviewExportLocation = executionContext.evalParameters(purviewExportLocation, this);
				resultingNliLocation = executionContext.evalParameters(resultingNliLocation, this);

				addExecutionLog(iu.getFormattedString("ConvertPurviewExportOperation.Log.SourceLocation",
						purviewExportLocation));
				addExecutionLog(iu.getFormattedString("ConvertPurviewExportOperation.Log.DestinationLocation",
						resultingNliLocation));

				AsposeUtils.applyAsposeEmailLicense();
				convertLocation();

				// A stop request skips the summary logs and marks the operation as stopped instead
				// of finished.
				if (stopRequested) {
					trackStopped();
					return;
				}

				addExecutionLog(iu.getNumeralString("ConvertPurviewExport.Log.Loadfiles", totalZipFiles));
				if (loadfilesWithErrors > 0) {
					addWarning(iu.getNumeralString("ConvertPurviewExport.Log.LoadfilesErrors", loadfilesWithErrors));
				}
				addExecutionLog(iu.getNumeralString("ConvertPurviewExport.Log.Records", totalRecordsCount.get()));
				if (recordsWithErrors > 0) {
					addWarning(iu.getNumeralString("ConvertPurviewExport.Log.RecordsErrors", recordsWithErrors));
				}
				// Finishing is skipped when the execution state is already ERROR.
				if (executionState != ExecutionState.ERROR) {
					trackFinished();
				}

			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Automate - Operation " + getOperationName());
		startTriggerThread.start();
		startTriggerThread.join();
	}

	/**
	 * Example: 50 items written out of 200 top-level records, with 1 of 4 zips scanned, gives
	 * 50/200 × 1/4 = 0.0625. The result is 0 until counters exist and at least one item is
	 * processed.
	 */
	@Override
	protected double getPercentageComplete() {
		if (totalZipFiles > 0 && totalItemsProcessed != null && totalItemsProcessed.get() > 0) {
			// The processed fraction is scaled by the fraction of zips scanned so far.
			double progress = (double) totalItemsProcessed.get() / (double) totalTlRecordsCount.get()
					* (double) scannedZipFiles.get() / (double) totalZipFiles;
			return progress;
		}
		return 0.0;
	}

	/**
	 * Builds a text such as "6.25%" from a normalized fraction of 0.0625 and appends the processed
	 * item count once any item has been processed. A NaN fraction leaves out the percentage.
	 */
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}
		if (totalItemsProcessed != null && totalItemsProcessed.get() > 0) {
			result += iu.getNumeralString("General.Progress.ItemsProcessed", totalItemsProcessed.get());
		}
		return result;
	}
}
