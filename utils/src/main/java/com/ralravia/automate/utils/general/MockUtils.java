/*
 * Lazily creates one shared instance that loads first names from three bundled dictionary files
 * into a single list, then maps an integer seed to a name in that list. The constructor reads
 * every dictionary before getInstance returns the instance, so getName works on the list as
 * loaded.
 */
package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Mock utils for mocks data retrieval
 */
public class MockUtils {
	
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(MockUtils.class);
	private static MockUtils instance;
	
	private List<String> firstNames;
	
	private MockUtils() {
		readFirstNamesDictionary();
	}
	
	/**
	 * Get the mock name from the first names dictionary based on the seed.
	 * @param seed Seed value
	 * @return Mock name
	 */
	public String getName(final int seed) {
		// Multiplying by 13 spreads nearby seeds apart; with 100 names, seed 3 gives 39 % 100 = 39
		// and seed 4 gives 52. A negative product gives a negative remainder, which get rejects
		// with an IndexOutOfBoundsException, and an empty list makes the modulo throw an
		// ArithmeticException.
		int index = (seed * 13) % firstNames.size();
		return firstNames.get(index);
	}
	
	private void readFirstNamesDictionary() {
		List<String> dictionaryNames = new ArrayList<>();
		dictionaryNames.add("/dictionary/EnglishNames.txt");
		dictionaryNames.add("/dictionary/FrenchNames.txt");
		dictionaryNames.add("/dictionary/IrishNames.txt");
		firstNames = new ArrayList<>();
		for (String dictionaryName : dictionaryNames) {
			LOGGER.info("Loading dictionary " + dictionaryName);
			try (InputStream stream = getClass().getResourceAsStream(dictionaryName)) {
		        String script = IOUtils.toString(stream, StandardCharsets.UTF_8);
		        // Splitting on runs of CR and LF collapses CRLF endings and blank lines between
		        // names, so they add no empty entries.
		        String[] lines = script.split("[\\r\\n]+");
		        for (String line : lines) {
		        	// Names are stripped of surrounding whitespace and lowercased, so getName
		        	// always returns lowercase text.
		        	firstNames.add(StringUtils.strip(line).toLowerCase());
		        }
		    } catch (IOException e) {
				// A dictionary that fails to read is logged and skipped, and the names already
				// loaded from the others are kept.
				LOGGER.error("Cannot read dictionary", e);
			}
		}
	}
	
	/**
	 * Gets instance of MockUtils
	 * @return MockUtils instance
	 */
	public static synchronized MockUtils getInstance() {
		if (instance == null) {
			instance = new MockUtils();
		}
		return instance;
	}
}
