/*
 * Carries a generic action value together with an untyped body object through plain getters and
 * setters, and the caller chooses the action's type through T.
 */
package com.ralravia.automate.utils.models.api.thirdparty;

import io.swagger.v3.oas.annotations.media.Schema;

public class ActionRequest<T> {
    @Schema(description = "Action", example = "TEST")
    private T action;
    @Schema(description = "Body", example = "{\"to\":\"user@email.com\"}")
    protected Object body;

    public T getAction() {
        return action;
    }

    public Object getBody() {
        return body;
    }

    public void setAction(T action) {
        this.action = action;
    }

    public void setBody(Object body) {
        this.body = body;
    }
}
