/*
 * Holds the volatile-data settings: whether to collect volatile data and handles, whether to
 * capture screenshots, and the screenshot format. The booleans default to false when missing. The
 * format is an unchecked string that is null when absent.
 */
package com.ralravia.automate.utils.ecc.responses.tasks;

public class Volatile {
    private boolean collectVolatile;
    private boolean collectHandles;
    /**
     * The JSON key is "collectionScreenShots", matching this field name exactly.
     */
    private boolean collectionScreenShots;
    private String screenShotFormat;

    public boolean isCollectVolatile() {
        return collectVolatile;
    }

    public void setCollectVolatile(boolean collectVolatile) {
        this.collectVolatile = collectVolatile;
    }

    public boolean isCollectHandles() {
        return collectHandles;
    }

    public void setCollectHandles(boolean collectHandles) {
        this.collectHandles = collectHandles;
    }

    public boolean isCollectionScreenShots() {
        return collectionScreenShots;
    }

    public void setCollectionScreenShots(boolean collectionScreenShots) {
        this.collectionScreenShots = collectionScreenShots;
    }

    public String getScreenShotFormat() {
        return screenShotFormat;
    }

    public void setScreenShotFormat(String screenShotFormat) {
        this.screenShotFormat = screenShotFormat;
    }
}
