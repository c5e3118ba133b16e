/*
 * Closes the current case on a background thread. If closeCaseOpenedByWorkflow returns false, it
 * walks every AWT window, finds a menu named File, triggers its item named CloseCase and then
 * clears workstationCase. The worker sets progress and stageName, and the overridden progress
 * methods read them. When closeExecutionLog is set, the case folder recorded before closing is
 * used to remove the log file afterwards.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class CloseCaseOperationImplementation extends CloseCaseOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CloseCaseOperation.class);

    private transient double progress;
    private transient String stageName;

    /**
     * Depth-first walk: each container is checked itself before its children, and non-container
     * children are checked directly. Since Swing components are Containers, nested menus are
     * reached through this recursion.
     */
    private void handleContainer(Container container) {
        handleComponent(container);

        for (Component component : container.getComponents()) {
            if (component instanceof Container) {
                handleContainer((Container) component);
            } else {
                handleComponent(component);
            }
        }
    }

    /**
     * Menus are matched by component name, not by visible label, so only a JMenu whose getName is
     * exactly File qualifies.
     */
    private void handleComponent(Component component) {

        if (component instanceof JMenu) {

            if ("File".equals(component.getName())) {
                LOGGER.info("Detected File menu");
                JMenu fileMenu = (JMenu) component;

                for (int i = 0; i < fileMenu.getItemCount(); i++) {
                    LOGGER.info("Menu item name " + fileMenu.getItem(i));

                    // JMenu.getItem returns null for entries that are not menu items, such as
                    // separators, so those are passed over.
                    if (fileMenu.getItem(i) != null) {
                        JMenuItem menuItem = fileMenu.getItem(i);

                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(" Menu item " + i + ":" + fileMenu.getItemCount() + " " + menuItem.getName());
                        }

                        if (menuItem.getName() != null) {

                            if (menuItem.getName().equals("CloseCase")) {
                                LOGGER.info("Detected File->Close Case menu item, triggering action");
                                try {
                                    // 1001 is the value of ActionEvent.ACTION_PERFORMED, and the
                                    // event names the menu item as its source.
                                    ActionEvent actionEvent = new ActionEvent(menuItem, 1001, null);
                                    // A missing Action or an exception inside it is logged here,
                                    // and the window walk continues.
                                    menuItem.getAction().actionPerformed(actionEvent);
                                } catch (Exception e) {
                                    LOGGER.error("Cannot trigger Close case action", e);
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    @Override
    protected void startTriggered() throws Exception {
        startTriggerThread = new Thread(() -> {
            try {
                executionContext.closeAllTabs();

                String caseFolder = null;

                // Progress moves from 0 to 0.1 to 1 across the run, and the stage label is shown
                // beside it.
                progress = .1;
                stageName = iu.getString("CloseCaseOperation.Stage.ClosingNuixCase");
                addExecutionLog(iu.getString("CloseCaseOperation.Log.ClosingNuixCase"));
                if (executionContext.nuixCase != null) {

                    // The folder is captured before closing because the case location is no longer
                    // available afterwards, yet it is still needed for log removal.
                    caseFolder = executionContext.nuixCase.getLocation().getAbsolutePath();

                    // A false result sends control into the workstation menu fallback below.
                    boolean closedCaseOpenedByWorkflowCase = executionContext.workflowExecution.closeCaseOpenedByWorkflow();

                    try {

                        //Close case via menu action if it's workstation case
                        if (!closedCaseOpenedByWorkflowCase) {
                            stageName = iu.getString("CloseCaseOperation.Stage.ClosingWorkstationCase");
                            addExecutionLog(iu.getString("CloseCaseOperation.Log.CaseWasNotOpenedByWorkflow"));
                            addWarning(iu.getString("CloseCaseOperation.Warning.CaseWasNotOpenedByWorkflowClosedWorkstationCaseInstead"));

                            Window[] windows = Window.getWindows();
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Detected " + windows.length + " windows");
                            }
                            // Each window is handled separately, so a runtime failure in one does
                            // not stop the search in the others.
                            for (Window window : windows) {

                                try {
                                    handleContainer(window);
                                } catch (RuntimeException runtimeException) {
                                    LOGGER.warn("Cannot handle window", runtimeException);
                                }
                            }

                            // The workstation case reference is cleared after the menu action has
                            // been attempted.
                            executionContext.workstationCase = null;
                        }

                    } catch (Throwable t) {
                        LOGGER.warn("Cannot close case", t);
                        addWarning(ExceptionUtils.getExceptionPrintableMessage(t));
                    }

                } else {
                    // With no case open, caseFolder stays null, so log removal is skipped later.
                    addWarning(iu.getString("CloseCaseOperation.Warning.ThereIsNoOpenCaseToClose"));
                }

                addExecutionLog(iu.getString("CloseCaseOperation.Log.CaseClosed"));

                progress = 1;
                // Both conditions are needed: the option must be set and a case folder must have
                // been recorded.
                if (closeExecutionLog && caseFolder != null) {
                    addExecutionLog(iu.getString("CloseCaseOperation.Log.ClosingExecutionLog"));
                    executionContext.workflowExecution.removeLogFileInFolder(caseFolder);
                }

                trackFinished();
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
                LOGGER.info("Done processing error");
            }
        });

        startTriggerThread.setName("Automate - Operation " + getOperationName());
        startTriggerThread.start();
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();

        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100d);
        }

        // The stage label follows the percentage only when it is non-empty.
        if (stageName != null && stageName.length() > 0) {
            result += " / " + stageName;
        }

        return result;
    }

    @Override
    protected double getPercentageComplete() {
        // Returns the raw progress the worker set. Normalization happens in
        // getNormalizedPercentageComplete.
        return progress;
    }
}
