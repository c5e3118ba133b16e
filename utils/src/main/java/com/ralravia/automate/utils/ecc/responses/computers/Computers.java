package com.ralravia.automate.utils.ecc.responses.computers;

import java.util.List;

/**
 * One page of computers; next is the endpoint of the following page, null on the last one.
 */
public class Computers {
    private List<Computer> computers;
    private String next;

    /**
     * Null until set, so a caller walking pages should check this as well as next.
     */
    public List<Computer> getComputers() {
        return computers;
    }

    public void setComputers(List<Computer> computers) {
        this.computers = computers;
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }
}
