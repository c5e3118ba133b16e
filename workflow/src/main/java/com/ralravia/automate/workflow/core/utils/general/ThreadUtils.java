/*
 * Collects threads named with an "Automate" prefix or running any frame whose text contains
 * "automate" in any case, then logs each live one with its stack.
 */
package com.ralravia.automate.workflow.core.utils.general;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.util.HashSet;
import java.util.Set;

public class ThreadUtils
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ThreadUtils.class);
	
	/**
	 * Gets live threads from Automate execution
	 * @return Set of live threads received from Automate execution
	 */
	public static Set<Thread> getAutomateThreads()
	{
		Set<Thread> automateThreads = new HashSet<>();
		// Snapshot of all threads at this moment; each stack is fetched again below, so it may
		// differ from the snapshot.
		Set<Thread> allThreads = Thread.getAllStackTraces().keySet();
		for(Thread t : allThreads)
		{
			if (t.getName().startsWith("Automate"))
			{
				automateThreads.add(t);
			}
			for(StackTraceElement stackTraceElement : t.getStackTrace())
			{
				// A frame's text includes its full class name, so any frame in a
				// com.ralravia.automate class matches; a thread matching several times stays in
				// the set once.
				if(stackTraceElement.toString().toLowerCase().contains("automate"))
				{
					automateThreads.add(t);
				}
			}
		}
		LOGGER.info("Detected " + automateThreads.size() + " Automate thread(s)");
		if (automateThreads.size() > 0)
		{
			LOGGER.info("Live Automate threads:");
			for(Thread t : automateThreads)
			{
				// Threads that ended since the snapshot are still returned but not logged.
				if (t.isAlive())
				{
					LOGGER.info("\t\"" + t.getName() + "\"\tID=" + t.getId());
					// The main thread's frames are replaced by an ellipsis.
					if (t.getName().equals("main"))
					{
						LOGGER.info("\t\t...");
					}
					else
					{
						for(StackTraceElement stackTraceElement : t.getStackTrace())
						{
							LOGGER.info("\t\t" + stackTraceElement.toString());
						}
					}
				}
			}
		}
		return automateThreads;
	}
}
