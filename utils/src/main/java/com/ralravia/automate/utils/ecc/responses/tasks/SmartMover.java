/*
 * Holds relocation settings: a destination folder, a destination computer identified by name and
 * id, a move-or-copy choice, and flags for relocating data and logs. All values map by field name.
 * The destination id and moveOrCopy are kept as unchecked strings. The two relocate flags default
 * to false when the JSON omits them, so a bare object relocates neither data nor logs.
 */
package com.ralravia.automate.utils.ecc.responses.tasks;

public class SmartMover {
    private String destinationFolder;
    private String destComputerName;
    /**
     * This id is text, not a number, so any numeric comparison needs a parse.
     */
    private String destComputerId;
    /**
     * Free-form text; nothing here restricts it to particular values.
     */
    private String moveOrCopy;
    private boolean relocateData;
    private boolean relocateLogs;

    public String getDestinationFolder() {
        return destinationFolder;
    }

    public void setDestinationFolder(String destinationFolder) {
        this.destinationFolder = destinationFolder;
    }

    public String getMoveOrCopy() {
        return moveOrCopy;
    }

    public void setMoveOrCopy(String moveOrCopy) {
        this.moveOrCopy = moveOrCopy;
    }

    public boolean isRelocateData() {
        return relocateData;
    }

    public void setRelocateData(boolean relocateData) {
        this.relocateData = relocateData;
    }

    public boolean isRelocateLogs() {
        return relocateLogs;
    }

    public void setRelocateLogs(boolean relocateLogs) {
        this.relocateLogs = relocateLogs;
    }

    public String getDestComputerName() {
        return destComputerName;
    }

    public void setDestComputerName(String destComputerName) {
        this.destComputerName = destComputerName;
    }

    public String getDestComputerId() {
        return destComputerId;
    }

    public void setDestComputerId(String destComputerId) {
        this.destComputerId = destComputerId;
    }
}
