package com.ralravia.automate.utils.models.internal.veritone.response;

import java.util.List;

/**
 * Response of the Veritone admin API; the payload sits under a "result" field.
 */
public class BaseVeritoneResponse<T> {
    /**
     * Null when the response has no result field, so check it before use.
     */
    private T result;

    public T getResult() {return result;}
    public void setResult(T result) {this.result = result;}

    /**
     * Response whose result is a list; the list stays null when the field is absent.
     */
    public static class BaseVeritoneListResponse<T> extends BaseVeritoneResponse<List<T>> {
    }
}
