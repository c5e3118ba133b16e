/*
 * Checked exception carrying an HTTP reply as a JAX-RS Response, a ResponseStatus, or both;
 * toString and getMessage prefer the status and fall back to the Response text.
 */
package com.ralravia.automate.utils.exceptions;

import com.ralravia.automate.utils.api.response.ResponseStatus;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class ServerException extends Exception {
    private Response response;
    private ResponseStatus responseStatus;

    public ServerException(Response response) {
        this.response = response;
    }
    public ServerException(Response response, ResponseStatus responseStatus) {
        this.response = response;
        this.responseStatus = responseStatus;
    }

    public ServerException(ResponseStatus responseStatus) {
        this.responseStatus = responseStatus;
    }


    public Response getResponse() {
        // Built on first call from the status code, with the ResponseStatus as a JSON entity, then
        // cached so later calls return the same Response.
        if(response == null){
            response =  Response.status(Response.Status.fromStatusCode(responseStatus.getCode()))
                    .type(MediaType.APPLICATION_JSON_TYPE).entity(responseStatus).build();
        }
        return response;
    }

    public String toString(){
        if(responseStatus !=  null){
            return responseStatus.toString();
        }else {
            return getResponse().toString();
        }
    }

    public String getMessage() {
        if(responseStatus != null){
            return responseStatus.getMessage();
        }else{
            return response.toString();
        }
    }

}
