/*
 * Applies only when a request sends X-Response-Concise: true and its URI starts with /api/.
 * Downstream output is captured in a ResponseWrapper, parsed with Jackson when the content type is
 * JSON, pruned recursively, and written to the real response. Pruning drops every userPermissions
 * field, plus null values, false booleans and empty strings. It also drops any object or array
 * left empty, at any depth. If the body is non-JSON, the captured bytes are copied through
 * unchanged. If the JSON body is blank, nothing is written.
 */
package com.ralravia.automate.scheduler.transport;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/*
    This filter is used to remove certain nodes from JSON responses depending on the X-Response-Concise header value
    on the request. Otherwise, allow response to pass through unscathed.
 */
public class ConciseResponseFilter implements Filter {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConciseResponseFilter.class);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    @Override
    public void init(FilterConfig filterConfig) {}

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) req;
        HttpServletResponse httpResponse = (HttpServletResponse) res;

        // The value check ignores case, so TRUE also qualifies; any other value, or a path outside
        // /api/, goes straight through.
        String conciseHeader = httpRequest.getHeader("X-Response-Concise");
        if("true".equalsIgnoreCase(conciseHeader) && httpRequest.getRequestURI().startsWith("/api/")) {
            // All downstream body output lands in the wrapper's buffer, while status and headers
            // still reach the real response.
            ResponseWrapper responseWrapper = new ResponseWrapper(httpResponse);
            chain.doFilter(req, responseWrapper);

            // Check if response is JSON
            String contentType = responseWrapper.getContentType();
            // Uses contains rather than equals, so a value such as application/json;charset=UTF-8
            // still matches.
            if (contentType != null && contentType.contains("application/json")) {
                try {
                    // Decoded with the response encoding. A blank body skips the block below, so
                    // the client then receives no body at all.
                    String originalContent = responseWrapper.getCapturedContent();

                    // Only process if we have actual content
                    if (originalContent != null && !originalContent.trim().isEmpty()) {
                        // The content length is reset because pruning shortens the body:
                        // {"a":false,"b":1} is 17 bytes and becomes {"b":1}, which is 7.
                        String filteredContent = filterJsonResponse(originalContent);

                        // Write filtered content
                        httpResponse.setContentLength(filteredContent.getBytes(httpResponse.getCharacterEncoding()).length);
                        httpResponse.getWriter().write(filteredContent);
                    }
                } catch (Exception e) {
                    // Also reached when the content type claims JSON but the body fails to parse.
                    LOGGER.error("Error filtering JSON response", e);
                    // If filtering fails, write the original content
                    httpResponse.getWriter().write(responseWrapper.getCapturedContent());
                }
            } else {
                // Not JSON, write original content
                httpResponse.getOutputStream().write(responseWrapper.getCapturedBytes());
            }
        } else {
            chain.doFilter(req, res);
        }
    }

    /**
     * Reads the whole body into a tree before pruning; a root that prunes to null is written as
     * the literal null.
     */
    private String filterJsonResponse(String jsonContent) throws IOException {
        JsonNode rootNode = OBJECT_MAPPER.readTree(jsonContent);
        JsonNode filteredNode = filterJsonNode(rootNode);
        return OBJECT_MAPPER.writeValueAsString(filteredNode);
    }

    /**
     * Builds a pruned copy rather than editing the input, with null meaning that a value is
     * dropped. For example, {"a":false,"b":"","c":[false,1],"d":{"e":null}} becomes {"c":[1]}: d
     * is removed because it is empty once e is dropped.
     */
    private JsonNode filterJsonNode(JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        }

        if (node.isObject()) {
            ObjectNode objectNode = OBJECT_MAPPER.createObjectNode();

            Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode fieldValue = node.get(fieldName);

                // Skip userPermissions field
                if ("userPermissions".equals(fieldName)) {
                    continue;
                }

                JsonNode filteredValue = filterJsonNode(fieldValue);

                // Only add non-empty values
                if (filteredValue != null && !isEmptyCollection(filteredValue)) {
                    // Children are pruned before this check, so a field whose contents were all
                    // removed is dropped too.
                    objectNode.set(fieldName, filteredValue);
                }
            }
            return objectNode;
        }

        if (node.isArray()) {
            ArrayNode arrayNode = OBJECT_MAPPER.createArrayNode();

            // Dropped elements leave no placeholder, so positions shift: [false,5] becomes [5].
            for (JsonNode element : node) {
                JsonNode filteredElement = filterJsonNode(element);

                // Only add non-empty values
                if (filteredElement != null && !isEmptyCollection(filteredElement) && !isFalse(filteredElement) && !isEmptyString(node)) {
                    arrayNode.add(filteredElement);
                }
            }
            return arrayNode;
        }

        // Remove false booleans and empty strings
        if (isFalse(node) || isEmptyString(node)) {
            return null;
        }

        // Keep other values as-is
        return node;
    }

    /**
     * Only arrays and objects with zero entries count; scalars, including 0 and "", return false
     * here.
     */
    private boolean isEmptyCollection(JsonNode node) {
        if (node.isArray()) {
            return node.size() == 0;
        }
        if (node.isObject()) {
            return node.size() == 0;
        }
        return false;
    }

    /**
     * Non-boolean nodes are never treated as false, so 0 and the text "false" are kept.
     */
    private boolean isFalse(JsonNode node) {
        if (node.isBoolean()) {
            return !node.asBoolean();
        }
        return false;
    }

    private boolean isEmptyString(JsonNode node) {
        if (node.isTextual()) {
            return node.asText().isEmpty();
        }
        return false;
    }

    @Override
    public void destroy() {}

    /**
     * Sends both the writer and the output stream into one in-memory buffer. Each accessor creates
     * its channel on first use and reuses it afterwards.
     */
    private static class ResponseWrapper extends HttpServletResponseWrapper {
        private final ByteArrayOutputStream capture = new ByteArrayOutputStream();
        private PrintWriter writer;
        private ServletOutputStream outputStream;

        public ResponseWrapper(HttpServletResponse response) {
            super(response);
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            // The encoding is read once, when the writer is first created, so setting it after the
            // first getWriter call has no effect on the writer.
            if (writer == null) {
                // The writer uses the response's character encoding.
                writer = new PrintWriter(new OutputStreamWriter(capture, getCharacterEncoding()));
            }
            return writer;
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            if (outputStream == null) {
                // Writes go to memory and never block, so isReady is constant and the write
                // listener is ignored.
                outputStream = new ServletOutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        capture.write(b);
                    }

                    @Override
                    public boolean isReady() {
                        return true;
                    }

                    @Override
                    public void setWriteListener(WriteListener writeListener) {}
                };
            }
            return outputStream;
        }

        /**
         * Both channels are flushed first, so buffered writer text is not lost. The bytes are
         * decoded with the response's character encoding.
         */
        public String getCapturedContent() throws IOException {
            return new String(getCapturedBytes(), getCharacterEncoding());
        }

        /**
         * toByteArray returns a copy, so later writes to either channel do not change an array
         * already handed out.
         */
        private byte[] getCapturedBytes() throws IOException {
            if (writer != null) {
                writer.flush();
            }
            if (outputStream != null) {
                outputStream.flush();
            }
            return capture.toByteArray();
        }
    }
}
