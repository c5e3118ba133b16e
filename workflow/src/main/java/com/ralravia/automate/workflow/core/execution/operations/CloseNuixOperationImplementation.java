/*
 * Runs the close step on a background thread. After closing all tabs, the thread counts down and
 * calls closeCaseOpenedByWorkflow. It then walks the component tree of every AWT window, looking
 * for a JMenu named "File" with an item named "Exit", and fires that item's action. The closedNuix
 * flag is shared between the walk and the thread's final check: it limits firing to the first Exit
 * found and chooses between a warning and an execution log. The thread writes stageName and
 * progress, which getPrintablePercentageComplete and getPercentageComplete read back.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class CloseNuixOperationImplementation extends CloseNuixOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CloseNuixOperation.class);

    /**
     * Set only after the Exit action ran without throwing and never reset, so each instance fires
     * at most one Exit.
     */
    private transient boolean closedNuix;
    private transient String stageName;
    private transient double progress = 0.0;

    /**
     * Logs the component. If it is a JMenu whose component name (not its label) is "File", it
     * fires the action of the first item named "Exit" found across the whole walk.
     */
    private void handleComponent(String prefix, Component component) {
        String locationOnScreen = "n/a";

        try {
             // getLocationOnScreen throws when the component is not showing, so hidden components
             // are logged with "n/a".
             locationOnScreen = component.getLocationOnScreen().toString();
        } catch (Exception e) {
            // NOP
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(prefix + component.getClass() + "\t" +
                    component.getName() + "\t" +
                    locationOnScreen + "\t" +
                    component.getLocation() + "\t" +
                    component.getSize());
        }

        if (component instanceof JMenu && "File".equals(component.getName())) {
            LOGGER.info("Detected File menu");
            JMenu fileMenu = (JMenu) component;

            for (int i = 0; i < fileMenu.getItemCount(); i++) {
                // getItem returns null for separators, and null fails instanceof, so separators
                // are skipped.
                if (fileMenu.getItem(i) instanceof JMenuItem) {
                    JMenuItem menuItem = fileMenu.getItem(i);

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(" Menu item " + i + ":" + fileMenu.getItemCount() + " " + menuItem.getName());
                    }

                    if (menuItem.getName() != null && menuItem.getName().equals("Exit")) {
                        if (!closedNuix) {
                            stageName = iu.getString("CloseNuixOperation.Stage.ClosingNuix");
                            LOGGER.info("Detected File->Exit menu item, triggering action");
                            try {
                                ActionEvent actionEvent = new ActionEvent(menuItem, ActionEvent.ACTION_PERFORMED, null);
                                // A null Action here throws NullPointerException, which the catch
                                // below logs; closedNuix then stays false, so a later Exit item
                                // can still be tried.
                                menuItem.getAction().actionPerformed(actionEvent);
                                closedNuix = true;
                            } catch (Exception e) {
                                LOGGER.error("Cannot trigger Exit action", e);
                            }
                        } else {
                            LOGGER.info("Detected additional instance for File->Exit menu item, skipping");
                        }
                    }
                }
            }
        }
    }

    /**
     * Depth-first walk. Each nesting level adds one space to the log prefix, so the indentation in
     * the debug log mirrors the tree depth.
     */
    private void handleContainer(String prefix, Container container) {
        handleComponent(prefix, container);

        for (Component component : container.getComponents()) {
            try {
                // A child that is not a Container makes this cast throw ClassCastException, so it
                // is only logged and checked as a leaf.
                Container componentContainer = (Container) component;
                handleContainer(prefix + " ", componentContainer);
            } catch (Exception e) {
                handleComponent(prefix + " ", component);
            }
        }
    }

    @Override
    public void startTriggered() throws Exception {
        LOGGER.info("Starting execution");

        executionContext.closeAllTabs();

        stageName = iu.getString("CloseNuixOperation.Stage.DetectingNuixWindow");
        // Progress stays at 0.1 through the whole countdown and moves to 0.5 only after the window
        // walk.
        progress = 0.1;

        startTriggerThread = new Thread(() -> {
            try {
                if (closeNuixWorkstation) {
                    // Counts from 10 down to 0 with a one-second sleep each time: 11 messages and
                    // about 11 seconds before closing, with a stop check at the start of each
                    // second.
                    int i = 10;
                    while (i >= 0) {
                        if (stopRequested) {
                            trackStopped();
                            return;
                        }

                        stageName = iu.getNumeralString("CloseNuixOperation.Stage.ClosingNuixIn", i);
                        LOGGER.info(stageName);

                        // Attempt to sleep so that log is printing each second and not all at once
                        try {
                            Thread.sleep(1000);
                            --i;
                        } catch (InterruptedException e) {
                            LOGGER.warn("Cannot sleep", e);
                            // Rethrown so the outer catch records the interruption as ERROR
                            // instead of continuing the countdown.
                            throw e;
                        }
                    }

                    // Runs before the window walk, so the case is closed ahead of the Exit action.
                    executionContext.workflowExecution.closeCaseOpenedByWorkflow();

                    Window[] windows = Window.getWindows();
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Detected " + windows.length + " windows");
                    }

                    for (Window window : windows) {
                        try {
                            // A RuntimeException in one window is logged, and the walk goes on
                            // with the next window.
                            handleContainer("", window);
                        } catch (RuntimeException runtimeException) {
                            LOGGER.warn("Cannot handle window", runtimeException);
                        }
                    }

                    if (!closedNuix) {
                        addWarning(iu.getString("CloseNuixOperation.Warning.CouldNotCloseNuixWindow"));
                    } else {
                        addExecutionLog(iu.getString("CloseNuixOperation.Log.ClosedNuixWorkstation"));
                    }
                }

                // Also reached when closeNuixWorkstation is false, so the step then finishes at
                // once with progress 0.5.
                progress = 0.5;
            }
            catch (Throwable e){
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
                LOGGER.info("Done processing error");
                return;
            }

            trackFinished();
        });

        // The "Automate" name prefix is the one monitorRunningThreads counts.
        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    private String threadStackTraceToString(Thread t) {
        StringBuilder sb = new StringBuilder();
        // One frame per line, each followed by a newline, so an empty stack gives an empty string.
        for (StackTraceElement element: t.getStackTrace()){
            sb.append(element.toString());
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Polls once a second until at most one thread named with the "Automate" prefix is left, then
     * logs every thread whose stack mentions com.ralravia.
     */
    private void monitorRunningThreads() {
        while (true) {
            Set<Thread> rampivaThreads =new HashSet<>();
            Set<Thread> allThreads = Thread.getAllStackTraces().keySet();

            for (Thread thread : allThreads) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("   " +
                            thread.getName() + "\t" +
                            thread + "\t\t" +
                            thread.getId() + "\t" +
                            thread.getStackTrace());
                }

                // Matching is by name prefix only; the operation's own thread is named "Automate -
                // Operation ..." and so is counted.
                if (thread.getName().startsWith("Automate")) {
                    rampivaThreads.add(thread);
                }
            }
            LOGGER.info("Detected " + rampivaThreads.size() + " Automate thread(s):");

            LOGGER.info("Triggering GC");
            System.gc();
            Runtime runtime = Runtime.getRuntime();
            runtime.gc();
            runtime.freeMemory();

            // The one thread the break allows is the caller's own. With two or more threads, their
            // names are logged and the loop repeats after one second.
            if (rampivaThreads.size() <= 1) {
                break;
            }

            LOGGER.info("Active Automate threads:");
            for (Thread offendingThread : rampivaThreads) {
                LOGGER.info("   " +
                        offendingThread.getName() + "\t" +
                        offendingThread + "\t\t" +
                        offendingThread.getId());
            }

            // Attempt to sleep between loop iterations
            LOGGER.info("Sleeping 1s ...");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt here is only logged, and polling goes on.
                LOGGER.warn("Cannot sleep", e);
            }
        }

        LOGGER.info("Only remaining Automate thread is for this operation");

        // Sleep before listing the remaining threads
        LOGGER.info("Sleeping 1s ...");
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            LOGGER.warn("Cannot sleep", e);
        }

        LOGGER.info("Remaining com.ralravia threads:");
        for (Thread offendingThread : Thread.getAllStackTraces().keySet()) {
            String threadStackTrace = threadStackTraceToString(offendingThread);
            // Any frame from a com.ralravia class qualifies, whatever the thread's name.
            if (threadStackTrace.contains("com.ralravia")) {
                LOGGER.info("   " +
                        offendingThread.getName() + "\t" +
                        offendingThread + "\t" +
                        "ThreadId: " + offendingThread.getId() + "\n" +
                        threadStackTrace);
            }
        }

        LOGGER.info("Stopping monitoring");
    }

    @Override
    public String getPrintablePercentageComplete(){
        String result = "";
        // A normalized value of 0.5 with stage "S" gives "50.00% / S". A NaN value gives " / S",
        // and an empty stage leaves only the percentage.
        double percentageComplete = -1.0;
        percentageComplete = getNormalizedPercentageComplete();
        if(!Double.isNaN(percentageComplete)){
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        if (stageName != null && stageName.length() > 0) {
            result += " / " + stageName;
        }

        return result;
    }

    @Override
    protected double getPercentageComplete(){
        // Raw progress: 0.0 before start, 0.1 from start through the countdown, and 0.5 once the
        // walk is done or skipped.
        return progress;
    }
}
