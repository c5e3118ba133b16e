/*
 * Saves the OpenAPI description served by the local scheduler API to a JSON file in the working
 * directory. After a fixed one-second pause it deletes any older file, fetches the document over
 * HTTP and writes the response body as UTF-8. I/O errors and interruption are logged rather than
 * thrown.
 */
package com.ralravia.automate.scheduler.utils;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.utils.general.DropwizardRestClientFactory;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;

public class OpenApiUtil {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OpenApiUtil.class);

    public void exportOpenApi() {
        try {
            // The pause blocks the calling thread for one second before any request is made.
            long delay = 1000;
            LOGGER.info("Waiting " + delay + " ms before downloading API");
            Thread.sleep(delay);

            LOGGER.info("Downloading API");
            SchedulerConfiguration config = SchedulerApplication.getInstance().getConfiguration();
            String suffix = config.getOpenApiFileSuffix();
            // With no suffix configured the file is "openapi.json"; a suffix of "-test" gives
            // "openapi-test.json".
            if (suffix == null) {
                suffix = "";
            }
            Path openApiFile = Paths.get("openapi" + suffix + ".json");
            // The earlier file is deleted before the download, so if the request then fails no old
            // file is left behind.
            if (openApiFile.toFile().exists()) {
                Files.delete(openApiFile);
            }
            Client client = DropwizardRestClientFactory.getClient(
                    "Export openApi", SchedulerApplication.getInstance(), SchedulerApplication.getInstance().getConfiguration()
            );
            // The address is fixed to port 5880 on localhost and does not come from configuration.
            WebTarget webTarget = client.target("http://localhost:5880/api/openapi.json");
            Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);
            Response response = invocationBuilder.get();
            // The body is written whatever the response status, so an error response also ends up
            // in the file.
            String jsonResponse = response.readEntity(String.class);
            FileUtils.writeStringToFile(openApiFile.toFile(), jsonResponse, StandardCharsets.UTF_8);
            LOGGER.info("Finished downloading API");
        }
        catch (IOException | InterruptedException e) {
            LOGGER.error("Cannot export OpenAPI", e);
        }
    }
}
