/*
 * JAX-RS resource open to every caller whose GET /error/404 sends a 303 See Other redirect to the
 * site root instead of an error body.
 */
package com.ralravia.automate.dropwizard.utils.resources;

import java.net.URI;
import java.net.URISyntaxException;

import javax.annotation.security.PermitAll;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@PermitAll
@Path("error")
@Produces(MediaType.APPLICATION_JSON)
public class ErrorResource {

	@GET
	@Path("404")
	@Produces({MediaType.TEXT_HTML})
	public Response error404() throws URISyntaxException {
		return Response.seeOther(new URI("/")).build();
	}
}
