package com.ralravia.automate.utils.ecc.responses.tasks;

/**
 * Holds the single collectRAM flag; it reads as false when the key is missing.
 */
public class RAM {
    private boolean collectRAM;

    public boolean isCollectRAM() {
        return collectRAM;
    }

    public void setCollectRAM(boolean collectRAM) {
        this.collectRAM = collectRAM;
    }
}
