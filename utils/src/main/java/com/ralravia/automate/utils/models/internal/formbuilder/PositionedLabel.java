package com.ralravia.automate.utils.models.internal.formbuilder;

/**
 * Label text for each side of a field, from a {@link PositionLabel}; an empty string means no label
 * on that side.
 */
public class PositionedLabel {
    private String top;
    private String bottom;
    private String left;
    private String right;

    /**
     * Reads each side once. Empty strings are kept as they are rather than turned into null, so
     * callers must test for emptiness, not null.
     */
    public PositionedLabel(PositionLabel positionLabel) {
        top = positionLabel.top();
        bottom = positionLabel.bottom();
        left = positionLabel.left();
        right = positionLabel.right();
    }

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getBottom() {
        return bottom;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }
}
