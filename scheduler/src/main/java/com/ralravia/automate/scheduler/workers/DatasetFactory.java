/*
 * Declares a single callback that takes computer details, a dataset and a deleteContent string;
 * implementations decide what it does with them.
 */
package com.ralravia.automate.scheduler.workers;

import com.ralravia.automate.utils.models.api.computer.ComputerDetails;
import com.ralravia.automate.utils.models.api.dataset.Dataset;

public interface DatasetFactory {
    void createDataset(ComputerDetails computerDetails, Dataset dataset, String deleteContent);
}
