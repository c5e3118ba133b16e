// Replacement for the spreadsheet library's find options. Look-at type 0 matches cells whose text
// contains the searched text, 3 matches cells whose whole text equals it. Look-in type 1 searches
// cell values (the displayed text of each cell).
package com.aspose.cells;

public class FindOptions {
    static final int CONTAINS = 0;
    static final int ENTIRE_CONTENT = 3;

    private int lookAtType = CONTAINS;
    private int lookInType = 1;

    public void setLookAtType(int lookAtType) {
        this.lookAtType = lookAtType;
    }

    public void setLookInType(int lookInType) {
        this.lookInType = lookInType;
    }

    int getLookAtType() {
        return lookAtType;
    }

    /**
     * Never read by find in this stub, unlike the library, where it picks what is searched.
     */
    int getLookInType() {
        return lookInType;
    }
}
