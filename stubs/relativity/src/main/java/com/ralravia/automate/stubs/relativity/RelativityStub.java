package com.ralravia.automate.stubs.relativity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for the review platform instance that the Relativity operations talk to: a plain HTTP
 * server holding in memory what the clients create (workspaces, matters, clients, folders, fields,
 * documents and their field values, saved searches, productions, imaging and OCR sets and their
 * jobs, users, groups, permissions, scripts, indexes) and answering, from what it holds, only the
 * paths and shapes that our clients call and parse. Jobs finish when they are asked about. The
 * import program stand-in ({@link RelativityImport}) loads documents into it through
 * {@code POST <service endpoint>/import}.
 *
 * <p>It starts holding what a new instance has: a resource pool with its SQL server, file repository
 * and cache location, workspace, client and matter statuses, a workspace template ("New Case
 * Template") and an administrator user (admin@example.com). Objects that no operation creates
 * (imaging and OCR sets, dtSearch indexes, library scripts) are added with {@link #create}.
 * Scripts are not executed (there is no database for their SQL): a run completes when asked
 * about and its results are its inputs.
 *
 * <p>Every object is a JSON object with {@code ArtifactID}, {@code _Type} (the artifact type ID, or a
 * name for environment objects), {@code _Workspace} (-1 outside workspaces) and its field values.
 *
 * <p>Start (see README.md): {@code java -cp "<this module's jar>:<gson jar>"
 * com.ralravia.automate.stubs.relativity.RelativityStub [port]}.
 */
public class RelativityStub implements AutoCloseable {
    static final int USER = 2, GROUP = 3, SEARCH_CONTAINER = 4, CLIENT = 5, MATTER = 6, WORKSPACE = 8, FOLDER = 9, DOCUMENT = 10, FIELD = 14,
            SEARCH = 15, PRODUCTION = 17, SCRIPT = 28;
    /** The keys under which an object keeps its artifact type and its workspace, apart from its field values. */
    static final String TYPE = "_Type", WORKSPACE_KEY = "_Workspace";

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final AtomicLong ids = new AtomicLong(1000000);
    /** Every object the instance holds, by artifact ID. */
    final Map<Long, JsonObject> objects = new LinkedHashMap<>();
    private final List<Route> routes = new ArrayList<>();

    public RelativityStub(int port) throws IOException {
        for (String[] environment : new String[][] {{"ResourcePool", "Default Pool"}, {"SqlServer", "SQL Primary"},
                {"FileRepository", "Default File Repository"}, {"CacheLocation", "Default Cache Location"},
                {"WorkspaceStatus", "Active"}, {"ClientStatus", "Active"}, {"MatterStatus", "Active"}}) {
            create(-1, environment[0], environment[1]);
        }
        JsonObject admin = create(-1, USER, "Admin, Instance");
        admin.addProperty("EmailAddress", "admin@example.com");
        admin.addProperty("FirstName", "Instance");
        admin.addProperty("LastName", "Admin");
        admin.addProperty("RelativityAccess", true);
        admin.add("LoginProfile", new JsonObject());
        JsonObject template = create(-1, WORKSPACE, "New Case Template");
        template.addProperty("Template", true);
        createRoot(template);
        routes();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        RelativityStub stub = new RelativityStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Relativity stand-in listening on " + stub.address());
    }

    /** host:port of the instance. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** The objects of a type in a workspace (-1 outside workspaces), in creation order. */
    public synchronized List<JsonObject> objects(long workspace, Object type) {
        String typeName = String.valueOf(type);
        return objects.values().stream()
                .filter(o -> o.get(TYPE).getAsString().equals(typeName) && (workspace == -1 && typeName.equals("" + WORKSPACE) || o.get(WORKSPACE_KEY).getAsLong() == workspace))
                .collect(Collectors.toList());
    }

    /** Adds an object, as the instance's users do for the objects no operation creates (imaging and OCR sets, indexes). */
    public synchronized JsonObject create(long workspace, Object type, String name) {
        JsonObject object = new JsonObject();
        object.addProperty("ArtifactID", ids.incrementAndGet());
        object.addProperty(TYPE, String.valueOf(type));
        object.addProperty(WORKSPACE_KEY, workspace);
        object.addProperty("Name", name);
        objects.put(object.get("ArtifactID").getAsLong(), object);
        return object;
    }

    private JsonObject createRoot(JsonObject workspace) {
        JsonObject root = create(workspace.get("ArtifactID").getAsLong(), FOLDER, workspace.get("Name").getAsString());
        workspace.addProperty("RootFolderID", root.get("ArtifactID").getAsLong());
        JsonObject searches = create(workspace.get("ArtifactID").getAsLong(), SEARCH_CONTAINER, workspace.get("Name").getAsString());
        searches.addProperty("Parent", searches.get("ArtifactID").getAsLong());
        return root;
    }

    synchronized JsonObject get(long artifactId) throws NotFound {
        JsonObject object = objects.get(artifactId);
        if (object == null) {
            throw new NotFound("Artifact " + artifactId + " does not exist");
        }
        return object;
    }

    // region HTTP

    private static final class NotFound extends Exception {
        NotFound(String message) {
            super(message);
        }
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Function<Call, Object> answer;

        Route(String method, String path, Function<Call, Object> answer) {
            this.method = method;
            this.path = Pattern.compile("/?" + path, Pattern.CASE_INSENSITIVE);
            this.answer = answer;
        }
    }

    /** A request: its path groups and its body. */
    static final class Call {
        final Matcher path;
        final JsonObject body;

        Call(Matcher path, String text) {
            this.path = path;
            JsonElement parsed = null;
            try {
                parsed = text.isEmpty() ? null : JsonParser.parseString(text);
            } catch (RuntimeException e) {
                // not JSON: the raw text stays readable
            }
            this.body = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        }

        long id(int group) {
            return Long.parseLong(path.group(group));
        }

        long number(String name) {
            return body.get(name).getAsLong();
        }
    }

    private void on(String method, String path, Function<Call, Object> answer) {
        routes.add(new Route(method, path, answer));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getRawPath();
        int status = 404;
        Object answer = "{\"Message\":\"No such path: " + exchange.getRequestMethod() + " " + path + "\"}";
        for (Route route : routes) {
            Matcher matcher = route.path.matcher(path);
            if (route.method.equals(exchange.getRequestMethod()) && matcher.matches()) {
                try {
                    synchronized (this) {
                        answer = route.answer.apply(new Call(matcher, text));
                    }
                    status = 200;
                } catch (RuntimeException e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    status = cause instanceof NotFound ? 404 : 400;
                    JsonObject error = new JsonObject();
                    error.addProperty("Message", String.valueOf(cause.getMessage()));
                    answer = error;
                }
                break;
            }
        }
        byte[] bytes = (answer instanceof String ? (String) answer : gson.toJson(answer == null ? JsonNull.INSTANCE : answer))
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Runs a step that may find no object, turning the miss into a 404. */
    private interface Step {
        Object run() throws NotFound;
    }

    private static Object found(Step step) {
        try {
            return step.run();
        } catch (NotFound e) {
            throw new RuntimeException(e);
        }
    }

    // endregion

    // region Object queries

    /** Answers an object query in the shapes our clients parse: Values by position and FieldValues by name. */
    JsonObject query(List<JsonObject> candidates, JsonObject request, int start, int length) {
        String condition = request.has("Condition") && !request.get("Condition").isJsonNull() ? request.get("Condition").getAsString() : null;
        List<JsonObject> matching = candidates.stream().filter(o -> Conditions.matches(this, o, condition)).collect(Collectors.toList());
        List<String> fieldNames = new ArrayList<>();
        if (request.has("Fields")) {
            for (JsonElement field : request.getAsJsonArray("Fields")) {
                JsonObject fieldObject = field.getAsJsonObject();
                fieldNames.add(fieldObject.has("Name") ? fieldObject.get("Name").getAsString() : fieldNameOf(fieldObject.get("ArtifactID").getAsLong()));
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("TotalCount", matching.size());
        JsonArray fields = new JsonArray();
        JsonArray objectsArray = new JsonArray();
        int from = Math.max(0, start - 1);
        List<JsonObject> page = matching.subList(Math.min(from, matching.size()), Math.min(matching.size(), from + Math.max(length, 0)));
        for (JsonObject object : page) {
            List<String> names = fieldNames.contains("*") ? fieldsOf(object) : fieldNames;
            JsonArray values = new JsonArray();
            JsonArray fieldValues = new JsonArray();
            for (String name : names) {
                JsonElement value = value(object, name);
                values.add(value);
                JsonObject fieldValue = new JsonObject();
                fieldValue.add("Field", fieldDefinition(object, name));
                fieldValue.add("Value", value);
                fieldValues.add(fieldValue);
            }
            JsonObject answer = new JsonObject();
            answer.add("ArtifactID", object.get("ArtifactID"));
            answer.add("Name", object.get("Name"));
            answer.add("Values", values);
            answer.add("FieldValues", fieldValues);
            objectsArray.add(answer);
        }
        for (String name : fieldNames) {
            JsonObject field = new JsonObject();
            field.addProperty("Name", name);
            fields.add(field);
        }
        result.addProperty("ResultCount", page.size());
        result.addProperty("CurrentStartIndex", start);
        result.add("Fields", fields);
        result.add("Objects", objectsArray);
        return result;
    }

    private List<String> fieldsOf(JsonObject object) {
        return object.keySet().stream().filter(k -> !k.startsWith("_")).collect(Collectors.toList());
    }

    private String fieldNameOf(long fieldArtifactId) {
        JsonObject field = objects.get(fieldArtifactId);
        return field == null ? String.valueOf(fieldArtifactId) : field.get("Name").getAsString();
    }

    /** The definition of a field of the object's type in its workspace, made when first asked for. */
    JsonObject fieldDefinition(JsonObject object, String name) {
        long workspace = object.get(WORKSPACE_KEY).getAsLong();
        String objectType = object.get(TYPE).getAsString();
        JsonObject field = objects(workspace, FIELD).stream()
                .filter(f -> f.get("Name").getAsString().equalsIgnoreCase(name) && f.getAsJsonObject("Object Type").get("ArtifactID").getAsString().equals(objectType))
                .findFirst().orElse(null);
        if (field == null) {
            field = create(workspace, FIELD, name);
            JsonObject type = new JsonObject();
            type.addProperty("ArtifactID", objectType);
            type.addProperty("Name", objectType.equals("" + DOCUMENT) ? "Document" : objectType);
            field.add("Object Type", type);
            JsonElement value = object.get(name);
            field.addProperty("Field Type", value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() ? "WholeNumber"
                    : value != null && value.isJsonObject() ? "SingleObject" : "FixedLengthText");
        }
        JsonObject definition = new JsonObject();
        definition.add("ArtifactID", field.get("ArtifactID"));
        definition.add("Name", field.get("Name"));
        definition.add("FieldType", field.get("Field Type"));
        definition.addProperty("FieldCategory", name.equalsIgnoreCase("Control Number") ? "Identifier" : "Generic");
        return definition;
    }

    /** The value of a field of an object, by name as the clients ask for it. */
    JsonElement value(JsonObject object, String name) {
        String key = name.replace(" ", "").replace("-", "");
        if (key.equalsIgnoreCase("ArtifactID")) {
            return object.get("ArtifactID");
        }
        for (String k : object.keySet()) {
            if (k.equalsIgnoreCase(name) || k.replace(" ", "").replace("-", "").equalsIgnoreCase(key)) {
                return object.get(k);
            }
        }
        return JsonNull.INSTANCE;
    }

    private JsonObject objectQuery(Call call, long workspace) {
        JsonObject request = call.body.getAsJsonObject("request");
        JsonObject objectType = request.getAsJsonObject("ObjectType");
        Object type = objectType.has("ArtifactTypeID") && !objectType.get("ArtifactTypeID").isJsonNull()
                ? (Object) objectType.get("ArtifactTypeID").getAsLong() : objectType.get("Name").getAsString();
        int start = call.body.has("start") ? call.body.get("start").getAsInt() : 1;
        int length = call.body.has("length") ? call.body.get("length").getAsInt() : Integer.MAX_VALUE;
        return query(objects(workspace, type), request, start, length);
    }

    // endregion

    private static JsonObject named(JsonObject object) {
        JsonObject reference = new JsonObject();
        reference.add("ArtifactID", object.get("ArtifactID"));
        reference.add("Name", object.get("Name"));
        return reference;
    }

    private JsonArray list(long workspace, Object type) {
        JsonArray array = new JsonArray();
        objects(workspace, type).forEach(o -> array.add(named(o)));
        return array;
    }

    private static long reference(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return -1;
        }
        if (element.isJsonPrimitive()) {
            return element.getAsLong();
        }
        JsonObject object = element.getAsJsonObject();
        for (String key : new String[] {"ArtifactID", "artifactId", "ArtifactId", "Value"}) {
            if (object.has(key)) {
                return reference(object.get(key));
            }
        }
        return -1;
    }

    /** Creates an object from a request: its values, and references to other objects as {ArtifactID, Name}. */
    JsonObject createFrom(long workspace, Object type, JsonObject request) {
        JsonObject object = create(workspace, type, request.get("Name").getAsString());
        for (Map.Entry<String, JsonElement> entry : request.entrySet()) {
            if (entry.getValue().isJsonObject()) {
                long id = reference(entry.getValue());
                if (objects.containsKey(id)) {
                    object.add(entry.getKey(), named(objects.get(id)));
                }
            } else {
                object.add(entry.getKey(), entry.getValue());
            }
        }
        return object;
    }

    private void routes() {
        String api = "relativity\\.rest/api/";
        on("POST", api + "Relativity\\.Services\\.InstanceDetails\\.IInstanceDetailsModule/InstanceDetailsService/GetRelativityVersionAsync",
                call -> new JsonPrimitive("12.3.1"));
        on("POST", api + "Relativity\\.ObjectManager/v1/workspace/(-?\\d+)/object/query(slim)?", call -> objectQuery(call, call.id(1)));

        // environment
        String environment = api + "relativity-environment/v1/";
        on("GET", environment + "workspace/eligible-resource-pools", call -> list(-1, "ResourcePool"));
        on("GET", environment + "workspace/eligible-resource-pools/\\d+/eligible-sql-servers", call -> list(-1, "SqlServer"));
        on("GET", environment + "workspace/eligible-resource-pools/\\d+/eligible-file-repositories", call -> list(-1, "FileRepository"));
        on("GET", environment + "workspace/eligible-resource-pools/\\d+/eligible-cache-locations", call -> list(-1, "CacheLocation"));
        on("GET", environment + "workspace/eligible-statuses", call -> list(-1, "WorkspaceStatus"));
        on("GET", environment + "workspaces/-1/matters/eligible-statuses", call -> list(-1, "MatterStatus"));
        on("GET", api + "relativity-identity/v1/workspaces/-1/clients/eligible-statuses", call -> list(-1, "ClientStatus"));
        on("GET", environment + "workspace/eligible-sql-full-text-languages", call -> {
            JsonObject languages = new JsonObject();
            JsonArray array = new JsonArray();
            JsonObject english = new JsonObject();
            english.addProperty("ID", 1033);
            english.addProperty("Name", "English");
            array.add(english);
            languages.add("Languages", array);
            return languages;
        });
        on("GET", environment + "workspace/default-download-handler-url", call -> new JsonPrimitive("Relativity.Distributed"));
        on("POST", environment + "workspace/query-eligible-(templates|matters)", call -> {
            List<JsonObject> candidates = call.path.group(1).equalsIgnoreCase("templates")
                    ? objects(-1, WORKSPACE).stream().filter(w -> w.has("Template")).collect(Collectors.toList()) : objects(-1, MATTER);
            return query(candidates, call.body.getAsJsonObject("request"), call.body.get("start").getAsInt(), call.body.get("length").getAsInt());
        });
        on("POST", environment + "workspace", call -> {
            JsonObject workspace = createFrom(-1, WORKSPACE, call.body.getAsJsonObject("workspaceRequest"));
            createRoot(workspace);
            return named(workspace);
        });
        on("POST", environment + "workspaces/-1/matters", call -> createFrom(-1, MATTER, call.body.getAsJsonObject("MatterRequest")).get("ArtifactID"));
        on("POST", api + "relativity-identity/v1/workspaces/-1/clients", call -> named(createFrom(-1, CLIENT, call.body.getAsJsonObject("clientRequest"))));
        on("POST", api + "Relativity-Identity/v1/groups/?", call -> named(createFrom(-1, GROUP, call.body.getAsJsonObject("groupRequest"))));
        on("GET", environment + "workspace/(\\d+)", call -> found(() -> {
            JsonObject workspace = get(call.id(1));
            JsonObject answer = named(workspace);
            for (String reference : new String[] {"Matter", "ResourcePool", "Status", "Client"}) {
                if (workspace.has(reference) && workspace.get(reference).isJsonObject()) {
                    JsonObject value = new JsonObject();
                    value.add("Value", workspace.get(reference));
                    answer.add(reference, value);
                }
            }
            return answer;
        }));

        // the import program stand-in: {workspace, folder, mode, identifier, records}; answers the lines not loaded
        on("POST", "[^/]+/import", call -> {
            long workspace = call.number("workspace");
            String mode = call.body.get("mode").getAsString();
            JsonArray errors = new JsonArray();
            JsonArray records = call.body.getAsJsonArray("records");
            for (int line = 1; line <= records.size(); line++) {
                JsonObject record = records.get(line - 1).getAsJsonObject();
                String identifier = call.body.get("identifier").isJsonNull() ? record.keySet().iterator().next() : call.body.get("identifier").getAsString();
                String id = record.has(identifier) ? record.remove(identifier).getAsString() : "";
                // the identifier is a column of the load file, or "#<artifact ID>" of a document field
                String field = identifier.startsWith("#") ? fieldNameOf(Long.parseLong(identifier.substring(1))) : "Control Number";
                JsonObject document = objects(workspace, DOCUMENT).stream()
                        .filter(d -> d.has(field) && id.equals(d.get(field).getAsString())).findFirst().orElse(null);
                if (!identifier.startsWith("#")) {
                    record.addProperty(identifier, id);
                }
                if (id.isEmpty() || document != null && mode.equals("Append") || document == null && mode.equals("Overlay")) {
                    errors.add(line);
                    continue;
                }
                if (document == null) {
                    document = create(workspace, DOCUMENT, id);
                    document.addProperty("Control Number", id);
                    JsonObject folder = objects.get(call.number("folder"));
                    document.add("Folder", folder != null ? named(folder) : JsonNull.INSTANCE);
                    fieldDefinition(document, "Control Number");
                }
                for (String name : record.keySet()) {
                    document.add(name, record.get(name));
                    fieldDefinition(document, name);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("errors", errors);
            return answer;
        });

        searchRoutes(api);
        identityRoutes(api);
        jobRoutes(api);
        scriptRoutes(api);

        on("GET", api + "Relativity-Object-Model/v1/workspaces/(\\d+)/fields/(\\d+)", call -> found(() -> {
            JsonObject field = get(call.id(2));
            JsonObject answer = new JsonObject();
            answer.add("ObjectIdentifier", named(field));
            answer.addProperty("IsIdentifier", field.get("Name").getAsString().equals("Control Number"));
            answer.add("ObjectType", field.get("Object Type"));
            return answer;
        }));

        // folders
        String folders = api + "Relativity\\.Services\\.Folder\\.IFolderModule/Folder%20Manager/";
        on("POST", folders + "GetWorkspaceRootAsync", call -> found(() -> named(get(get(call.number("workspaceArtifactID")).get("RootFolderID").getAsLong()))));
        on("POST", folders + "GetChildrenAsync", call -> {
            JsonArray children = new JsonArray();
            children(call.number("workspaceArtifactID"), FOLDER, call.number("parentId")).forEach(f -> children.add(named(f)));
            return children;
        });
        on("POST", folders + "CreateSingleAsync", call -> {
            JsonObject model = call.body.getAsJsonObject("model");
            JsonObject folder = create(call.number("workspaceArtifactID"), FOLDER, model.get("name").getAsString());
            folder.addProperty("Parent", reference(model.get("parentFolder")));
            return folder.get("ArtifactID");
        });
        on("POST", folders + "GetFullPathListAsync", call -> {
            JsonArray paths = new JsonArray();
            for (JsonElement id : call.body.getAsJsonArray("artifactIDs")) {
                JsonObject path = new JsonObject();
                path.add("ArtifactID", id);
                path.addProperty("FullPath", folderPath(id.getAsLong()));
                paths.add(path);
            }
            return paths;
        });
    }

    private JsonObject items(String key, String itemKey, List<JsonObject> objects) {
        JsonArray items = new JsonArray();
        for (JsonObject object : objects) {
            JsonObject item = new JsonObject();
            item.add(itemKey, named(object));
            items.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add(key, items);
        return answer;
    }

    private List<JsonObject> children(long workspace, Object type, long parent) {
        return objects(workspace, type).stream().filter(o -> o.has("Parent") && o.get("Parent").getAsLong() == parent
                && o.get("ArtifactID").getAsLong() != parent).collect(Collectors.toList());
    }

    private void searchRoutes(String api) {
        String containers = api + "Relativity\\.Services\\.Search\\.ISearchModule/Search%20Container%20Manager/";
        on("POST", containers + "QueryAsync", call -> {
            JsonArray results = new JsonArray();
            for (JsonObject container : objects(call.number("workspaceArtifactID"), SEARCH_CONTAINER)) {
                JsonObject artifact = named(container);
                artifact.add("ParentSearchContainer", named(objects.get(container.get("Parent").getAsLong())));
                JsonObject result = new JsonObject();
                result.add("Artifact", artifact);
                results.add(result);
            }
            JsonObject answer = new JsonObject();
            answer.add("Results", results);
            answer.addProperty("QueryToken", "");
            answer.addProperty("TotalCount", results.size());
            return answer;
        });
        on("POST", containers + "CreateSingleAsync", call -> {
            JsonObject request = call.body.getAsJsonObject("searchContainer");
            JsonObject container = create(call.number("workspaceArtifactID"), SEARCH_CONTAINER, request.get("name").getAsString());
            container.addProperty("Parent", reference(request.get("parentSearchContainer")));
            return container.get("ArtifactID");
        });
        on("POST", containers + "GetChildSearchContainersAsync", call -> items("SearchContainerItems", "SearchContainer",
                children(call.number("workspaceArtifactID"), SEARCH_CONTAINER, reference(call.body.get("searchContainer")))));
        on("POST", containers + "GetSearchContainerItemsAsync", call -> {
            long workspace = call.number("workspaceArtifactID");
            long container = reference(call.body.get("searchContainer"));
            JsonObject answer = items("SavedSearchContainerItems", "SavedSearch", children(workspace, SEARCH, container));
            answer.add("SearchContainerItems", items("SearchContainerItems", "SearchContainer", children(workspace, SEARCH_CONTAINER, container)).get("SearchContainerItems"));
            return answer;
        });
        on("POST", containers + "GetSearchContainerTreeAsync", call -> items("SearchContainerItems", "SearchContainer", objects(call.number("workspaceArtifactID"), SEARCH_CONTAINER)));

        String keyword = api + "Relativity\\.Services\\.Search\\.ISearchModule/Keyword%20Search%20Manager/";
        on("POST", keyword + "CreateSingleAsync", call -> {
            long workspace = call.number("workspaceArtifactId");
            JsonObject search = createFrom(workspace, SEARCH, call.body.getAsJsonObject("searchDTO"));
            search.add("SearchCriteria", call.body.getAsJsonObject("searchDTO").get("SearchCriteria"));
            search.addProperty("Parent", objects(workspace, SEARCH_CONTAINER).get(0).get("ArtifactID").getAsLong());
            return search.get("ArtifactID");
        });
        on("POST", keyword + "MoveAsync", call -> found(() -> {
            get(call.number("artifactID")).addProperty("Parent", call.number("destinationContainerID"));
            return null;
        }));
        on("POST", keyword + "ReadSingleAsync", call -> found(() -> {
            JsonObject search = get(call.number("searchArtifactID"));
            JsonObject answer = named(search);
            answer.add("SearchContainer", named(get(search.get("Parent").getAsLong())));
            for (String key : new String[] {"SearchCriteria", "Fields", "Sorts", "Scope", "SearchFolders"}) {
                answer.add(key, search.has(key) ? search.get(key) : new JsonArray());
            }
            return answer;
        }));
        on("POST", keyword + "DeleteSingleAsync", call -> objects.remove(call.number("searchArtifactID")) == null ? null : null);

        // productions: staging and running finish when the production is asked about
        String productions = api + "relativity-productions/v1/workspaces/(\\d+)/productions";
        on("POST", productions, call -> {
            JsonObject production = createFrom(call.id(1), PRODUCTION, call.body.getAsJsonObject("production"));
            production.add("Request", call.body.getAsJsonObject("production"));
            production.addProperty("Status", "New");
            production.add("DataSources", new JsonArray());
            return production.get("ArtifactID");
        });
        on("GET", productions + "/(\\d+)", call -> found(() -> get(call.id(2)).getAsJsonObject("Request")));
        on("POST", productions + "/(\\d+)/production-data-sources", call -> found(() -> {
            JsonObject source = call.body.getAsJsonObject("datasource");
            JsonObject dataSource = create(call.id(1), "ProductionDataSource", source.has("Name") ? source.get("Name").getAsString() : "");
            dataSource.addProperty("SavedSearch", reference(source.get("SavedSearch")));
            get(call.id(2)).getAsJsonArray("DataSources").add(dataSource.get("ArtifactID"));
            return dataSource.get("ArtifactID");
        }));
        on("POST", productions + "/(\\d+)/(run|stage)", call -> found(() -> {
            JsonObject production = get(call.id(2));
            boolean run = call.path.group(3).equalsIgnoreCase("run") || call.body.has("automaticallyRun") && call.body.get("automaticallyRun").getAsBoolean();
            production.addProperty("Status", run ? "Running" : "Staging");
            JsonObject answer = new JsonObject();
            answer.add("Errors", new JsonArray());
            answer.addProperty("WasJobCreated", true);
            return answer;
        }));
        on("GET", productions + "/(\\d+)/(progress|job-status)", call -> found(() -> {
            JsonObject production = get(call.id(2));
            String status = production.get("Status").getAsString();
            if (status.equals("Running") || status.equals("Staging")) {
                produce(call.id(1), production, status.equals("Running"));
            }
            JsonObject answer = new JsonObject();
            answer.add("Status", production.get("Status"));
            answer.addProperty("JobStatus", "Finished");
            for (String key : new String[] {"TotalDocuments", "DocumentsWithNatives", "BeginBates", "EndBates"}) {
                answer.add(key, production.get(key));
            }
            answer.addProperty("TotalImages", 0);
            answer.addProperty("ImagesBranded", 0);
            answer.addProperty("ImagesWithErrors", 0);
            return answer;
        }));
    }

    private JsonArray ids(JsonElement references) {
        JsonArray ids = new JsonArray();
        if (references != null && references.isJsonArray()) {
            references.getAsJsonArray().forEach(r -> ids.add(reference(r)));
        }
        return ids;
    }

    private List<JsonObject> resolve(JsonArray ids) {
        List<JsonObject> resolved = new ArrayList<>();
        ids.forEach(id -> {
            if (objects.containsKey(id.getAsLong())) {
                resolved.add(objects.get(id.getAsLong()));
            }
        });
        return resolved;
    }

    /** The permissions a group gets in a workspace it is added to: none selected, all editable. */
    private static JsonObject defaultPermissions(long group) {
        JsonObject permissions = new JsonObject();
        permissions.addProperty("GroupID", group);
        permissions.addProperty("ArtifactID", group);
        permissions.addProperty("LastModified", "2026-01-01T00:00:00");
        JsonArray objectPermissions = new JsonArray();
        for (String[] type : new String[][] {{"Document", "10"}, {"Folder", "9"}, {"Search", "15"}}) {
            JsonObject permission = new JsonObject();
            permission.addProperty("Name", type[0]);
            permission.addProperty("ArtifactTypeID", Integer.parseInt(type[1]));
            for (String right : new String[] {"View", "Edit", "Delete", "Add", "EditSecurity"}) {
                permission.addProperty(right + "Selected", false);
                permission.addProperty(right + "Editable", true);
            }
            permission.add("SubPermissions", new JsonArray());
            permission.add("CustomPermissions", new JsonArray());
            objectPermissions.add(permission);
        }
        permissions.add("ObjectPermissions", objectPermissions);
        String[][] lists = {{"TabVisibility", "Documents"}, {"BrowserPermissions", "Folders"}, {"MassActionPermissions", "Mass Edit"}, {"AdminPermissions", "Manage Object Types"}};
        for (String[] list : lists) {
            JsonObject permission = new JsonObject();
            permission.addProperty("Name", list[1]);
            permission.addProperty("Selected", false);
            permission.addProperty("Editable", true);
            permission.add("Children", new JsonArray());
            JsonArray array = new JsonArray();
            array.add(permission);
            permissions.add(list[0], array);
        }
        return permissions;
    }

    private void identityRoutes(String api) {
        String identity = api + "Relativity-Identity/v1/";
        on("GET", api + "Relativity\\.Users/workspace/-1/users/retrieveall", call -> {
            JsonArray users = new JsonArray();
            for (JsonObject user : objects(-1, USER)) {
                JsonObject basic = new JsonObject();
                basic.add("ArtifactID", user.get("ArtifactID"));
                basic.addProperty("FullName", user.get("LastName").getAsString() + ", " + user.get("FirstName").getAsString());
                basic.add("Email", user.get("EmailAddress"));
                users.add(basic);
            }
            return users;
        });
        on("POST", identity + "users", call -> {
            JsonObject request = call.body.getAsJsonObject("UserRequest");
            JsonObject user = create(-1, USER, request.get("LastName").getAsString() + ", " + request.get("FirstName").getAsString());
            request.entrySet().forEach(e -> user.add(e.getKey(), e.getValue()));
            user.addProperty("ArtifactID", user.get("ArtifactID").getAsString());
            user.add("LoginProfile", new JsonObject());
            return user;
        });
        on("POST", identity + "users/bulk-invitation", call -> {
            JsonArray errors = new JsonArray();
            for (JsonElement id : call.body.getAsJsonArray("userIDList")) {
                JsonObject user = objects.get(id.getAsLong());
                if (user == null) {
                    JsonObject error = new JsonObject();
                    error.add("UserID", id);
                    error.addProperty("Exception", "User " + id + " does not exist");
                    errors.add(error);
                } else {
                    user.addProperty("Invited", true);
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("Success", errors.size() == 0);
            answer.add("Errors", errors);
            return answer;
        });
        on("GET", identity + "users/(\\d+)", call -> found(() -> get(call.id(1))));
        on("GET", identity + "users/(\\d+)/login-profile", call -> found(() -> get(call.id(1)).get("LoginProfile")));
        on("POST", identity + "users/(\\d+)/login-profile", call -> found(() -> {
            get(call.id(1)).add("LoginProfile", call.body.get("profile"));
            return null;
        }));
        on("POST", identity + "groups/(\\d+)/members", call -> found(() -> {
            JsonObject group = get(call.id(1));
            JsonArray members = group.has("Members") ? group.getAsJsonArray("Members") : new JsonArray();
            ids(call.body.get("users")).forEach(id -> {
                if (!members.contains(id)) {
                    members.add(id);
                }
            });
            group.add("Members", members);
            return null;
        }));
        on("DELETE", identity + "groups/(\\d+)/members", call -> found(() -> {
            JsonObject group = get(call.id(1));
            ids(call.body.get("users")).forEach(id -> group.getAsJsonArray("Members").remove(id));
            return null;
        }));
        on("POST", identity + "groups/(\\d+)/query-members", call -> found(() -> {
            JsonObject group = get(call.id(1));
            return query(resolve(group.has("Members") ? group.getAsJsonArray("Members") : new JsonArray()), call.body.getAsJsonObject("request"),
                    call.body.get("start").getAsInt(), call.body.get("length").getAsInt());
        }));

        String permissions = api + "Relativity\\.Services\\.Permission\\.IPermissionModule/Permission%20Manager/";
        on("POST", permissions + "GetWorkspaceGroupSelectorAsync", call -> found(() -> {
            JsonObject workspace = get(call.number("workspaceArtifactID"));
            JsonArray enabled = workspace.has("Groups") ? workspace.getAsJsonArray("Groups") : new JsonArray();
            JsonObject selector = new JsonObject();
            selector.addProperty("LastModified", "2026-01-01T00:00:00");
            JsonArray enabledGroups = new JsonArray();
            JsonArray disabledGroups = new JsonArray();
            objects(-1, GROUP).forEach(g -> (enabled.contains(g.get("ArtifactID")) ? enabledGroups : disabledGroups).add(named(g)));
            selector.add("EnabledGroups", enabledGroups);
            selector.add("DisabledGroups", disabledGroups);
            return selector;
        }));
        on("POST", permissions + "AddRemoveWorkspaceGroupsAsync", call -> found(() -> {
            JsonObject workspace = get(call.number("workspaceArtifactID"));
            JsonObject selector = call.body.getAsJsonObject("groupSelector");
            JsonArray groups = workspace.has("Groups") ? workspace.getAsJsonArray("Groups") : new JsonArray();
            JsonObject granted = workspace.has("Permissions") ? workspace.getAsJsonObject("Permissions") : new JsonObject();
            for (JsonElement id : ids(selector.get("EnabledGroups"))) {
                if (!groups.contains(id)) {
                    groups.add(id);
                    granted.add(id.getAsString(), defaultPermissions(id.getAsLong()));
                }
            }
            for (JsonElement id : ids(selector.get("DisabledGroups"))) {
                groups.remove(id);
                granted.remove(id.getAsString());
            }
            workspace.add("Groups", groups);
            workspace.add("Permissions", granted);
            return null;
        }));
        on("POST", permissions + "GetWorkspaceGroupPermissionsAsync", call -> found(() -> {
            JsonObject workspace = get(call.number("workspaceArtifactID"));
            String group = String.valueOf(reference(call.body.get("group")));
            return workspace.has("Permissions") && workspace.getAsJsonObject("Permissions").has(group) ? workspace.getAsJsonObject("Permissions").get(group) : null;
        }));
        on("POST", permissions + "SetWorkspaceGroupPermissionsAsync", call -> found(() -> {
            JsonObject workspace = get(call.number("workspaceArtifactID"));
            JsonObject groupPermissions = call.body.getAsJsonObject("groupPermissions");
            String group = groupPermissions.get("GroupID").getAsString();
            if (!workspace.has("Permissions") || !workspace.getAsJsonObject("Permissions").has(group)) {
                throw new NotFound("Group " + group + " is not in workspace " + workspace.get("ArtifactID"));
            }
            workspace.getAsJsonObject("Permissions").add(group, groupPermissions);
            return null;
        }));
    }

    /** The workspace's documents that a set's saved search (its "SavedSearch" artifact ID, if any) returns. */
    private List<JsonObject> documentsOf(long workspace, JsonObject set) {
        JsonObject search = set.has("SavedSearch") ? objects.get(reference(set.get("SavedSearch"))) : null;
        return objects(workspace, DOCUMENT).stream().filter(d -> search == null || Conditions.criteria(this, d, search.getAsJsonObject("SearchCriteria")))
                .collect(Collectors.toList());
    }

    private void jobRoutes(String api) {
        String imaging = api + "relativity-imaging/v1/workspaces/(\\d+)/";
        on("POST", imaging + "imaging-sets/(\\d+)/run", call -> found(() -> {
            JsonObject set = get(call.id(2));
            JsonObject job = create(call.id(1), "Imaging Job", set.get("Name").getAsString());
            set.addProperty("Job", job.get("ArtifactID").getAsLong());
            set.addProperty("Status", "Submitting");
            JsonObject answer = new JsonObject();
            answer.add("ImagingJobID", job.get("ArtifactID"));
            return answer;
        }));
        on("GET", imaging + "imaging-sets/(\\d+)/status", call -> found(() -> {
            JsonObject set = get(call.id(2));
            JsonObject status = new JsonObject();
            if (set.has("Job")) {
                List<JsonObject> documents = documentsOf(call.id(1), set);
                documents.forEach(d -> d.addProperty("Has Images", "Yes"));
                set.remove("Job");
                set.addProperty("Status", "Completed");
                set.addProperty("NumberOfDocuments", documents.size());
            }
            status.addProperty("Status", set.has("Status") ? set.get("Status").getAsString() : "Staging");
            status.addProperty("JobStatus", status.get("Status").getAsString());
            status.addProperty("JobExists", false);
            status.add("NumberOfDocuments", set.get("NumberOfDocuments"));
            status.add("NumberOfDocumentsCompleted", set.get("NumberOfDocuments"));
            for (String count : new String[] {"Skipped", "Errored", "Waiting", "Submitted", "Hidden", "WithWarnings"}) {
                status.addProperty("NumberOfDocuments" + count, 0);
            }
            return status;
        }));

        String ocr = api + "Relativity\\.Ocr\\.Services\\.Interfaces\\.IOcrModule/OCR%20Job%20Manager/";
        on("POST", ocr + "RunOcrJobAsync", call -> found(() -> {
            JsonObject set = get(call.body.getAsJsonObject("runOcrSetRequest").get("ocrSetId").getAsLong());
            set.addProperty("Status", "Pending");
            JsonObject answer = new JsonObject();
            answer.addProperty("JobId", create(set.get(WORKSPACE_KEY).getAsLong(), "OCR Job", set.get("Name").getAsString()).get("ArtifactID").getAsLong());
            return answer;
        }));
        on("POST", ocr + "GetOcrJobStatusAsync", call -> found(() -> {
            JsonObject request = call.body.getAsJsonObject("jobStatusRequest");
            JsonObject set = get(request.get("ocrSetId").getAsLong());
            if (set.has("Status") && set.get("Status").getAsString().equals("Pending")) {
                // the images of the set's documents are read into its destination field
                List<JsonObject> documents = documentsOf(request.get("workspaceId").getAsLong(), set).stream()
                        .filter(d -> d.has("Has Images")).collect(Collectors.toList());
                String destination = set.has("Destination Field") ? set.get("Destination Field").getAsString() : "OCR Text";
                documents.forEach(d -> d.addProperty(destination, "Recognized by " + set.get("Name").getAsString()));
                set.addProperty("Status", "Completed");
                set.addProperty("Documents", documents.size());
            }
            int documents = set.has("Documents") ? set.get("Documents").getAsInt() : 0;
            JsonObject info = new JsonObject();
            JsonObject status = new JsonObject();
            status.addProperty("Status", set.has("Status") ? set.get("Status").getAsString() : "Not Run");
            status.addProperty("IsActive", false);
            info.add("Status", status);
            info.addProperty("SubmitDate", "2026-01-01T00:00:00");
            for (String count : new String[] {"TotalImageCount", "ImagesRecognizedCount", "TotalDocumentCount", "DocumentsImportedCount"}) {
                info.addProperty(count, documents);
            }
            for (String count : new String[] {"ImagesWithErrorCount", "ImagesUnprocessedCount", "DocumentsNotImportedCount", "DocumentsWithImportErrorCount"}) {
                info.addProperty(count, 0);
            }
            JsonObject answer = new JsonObject();
            answer.add("JobStatusInfo", info);
            return answer;
        }));

        String dtSearch = api + "relativity-dtsearch/v1/workspaces/(\\d+)/dtsearch-indexes/(\\d+)";
        on("POST", dtSearch + "/(activate|deactivate|incremental-build|full-build|compress)-index", call -> found(() -> {
            JsonObject index = get(call.id(2));
            String action = call.path.group(3).toLowerCase(Locale.ROOT);
            if (action.endsWith("activate")) {
                index.addProperty("Active", action.equals("activate"));
            } else {
                index.addProperty("Building", true);
            }
            return null;
        }));
        on("GET", dtSearch + "/index-job-progress", call -> found(() -> {
            JsonObject index = get(call.id(2));
            if (index.has("Building")) {
                index.remove("Building");
                index.addProperty("Indexed", objects(call.id(1), DOCUMENT).size());
            }
            JsonObject progress = new JsonObject();
            progress.add("IndexName", index.get("Name"));
            progress.addProperty("JobStatus", "Completed");
            progress.addProperty("JobStage", -999);
            progress.add("TotalIndexed", index.get("Indexed"));
            progress.addProperty("TotalErrored", 0);
            return progress;
        }));
    }

    /**
     * Scripts: library scripts (workspace -1) are imported into workspaces and run as jobs. The
     * stand-in has no database to run a script's SQL against: a run completes when asked about and
     * its results are the inputs it was run with.
     */
    private void scriptRoutes(String api) {
        String scripts = api + "relativity-extensibility/v1/workspaces/(-?\\d+)/scripts";
        on("POST", scripts + "/import", call -> found(() -> {
            JsonObject library = get(reference(call.body.getAsJsonObject("ScriptImportRequest").get("LibraryScript")));
            JsonObject script = create(call.id(1), SCRIPT, library.get("Name").getAsString());
            library.entrySet().stream().filter(e -> !e.getKey().startsWith("_") && !e.getKey().equals("ArtifactID")).forEach(e -> script.add(e.getKey(), e.getValue()));
            return script.get("ArtifactID");
        }));
        on("POST", scripts + "/(\\d+)/run", call -> found(() -> {
            JsonObject script = get(call.id(2));
            JsonObject job = create(call.id(1), "Script Run Job", script.get("Name").getAsString());
            job.add("Inputs", call.body.get("Inputs"));
            job.addProperty("Status", "Queued");
            JsonObject answer = new JsonObject();
            answer.addProperty("RunJobID", job.get("ArtifactID").getAsString());
            return answer;
        }));
        on("GET", scripts + "/run-jobs/(\\d+)", call -> found(() -> {
            JsonObject job = get(call.id(2));
            job.addProperty("Status", "Completed");
            JsonObject answer = new JsonObject();
            answer.add("Status", job.get("Status"));
            answer.addProperty("ErrorMessage", "");
            return answer;
        }));
        on("POST", scripts + "/run-jobs/(\\d+)/actions/0/export-results", call -> found(() -> {
            StringBuilder csv = new StringBuilder("Identifier,Value\n");
            get(call.id(2)).getAsJsonArray("Inputs").forEach(i -> csv.append(i.getAsJsonObject().get("Identifier").getAsString()).append(',')
                    .append(i.getAsJsonObject().get("Value").getAsString()).append('\n'));
            return csv.toString();
        }));
    }

    /** Stages a production (its data sources' documents) and, when running, numbers them. */
    private void produce(long workspace, JsonObject production, boolean run) {
        List<JsonObject> documents = new ArrayList<>();
        for (JsonElement id : production.getAsJsonArray("DataSources")) {
            documentsOf(workspace, objects.get(id.getAsLong())).stream().filter(d -> !documents.contains(d)).forEach(documents::add);
        }
        production.addProperty("TotalDocuments", documents.size());
        production.addProperty("Status", run ? "Produced" : "Staged");
        if (run && !documents.isEmpty()) {
            JsonObject numbering = production.getAsJsonObject("Request").getAsJsonObject("Numbering");
            String prefix = numbering != null && numbering.has("BatesPrefix") ? numbering.get("BatesPrefix").getAsString() : "";
            int next = numbering != null && numbering.has("BatesStartNumber") ? numbering.get("BatesStartNumber").getAsInt() : 1;
            int digits = numbering != null && numbering.has("NumberOfDigitsForDocumentNumbering") ? numbering.get("NumberOfDigitsForDocumentNumbering").getAsInt() : 7;
            for (JsonObject document : documents) {
                String bates = prefix + String.format("%0" + Math.max(1, digits) + "d", next++)
                        + (numbering != null && numbering.has("BatesSuffix") ? numbering.get("BatesSuffix").getAsString() : "");
                document.addProperty("Bates " + production.get("Name").getAsString(), bates);
                production.addProperty(production.has("BeginBates") ? "EndBates" : "BeginBates", bates);
            }
            production.addProperty("DocumentsWithNatives", documents.size());
            if (!production.has("EndBates")) {
                production.add("EndBates", production.get("BeginBates"));
            }
        }
    }

    /** The path of a folder from the workspace root, parts joined by " \ ". */
    String folderPath(long folderArtifactId) {
        List<String> parts = new ArrayList<>();
        JsonObject folder = objects.get(folderArtifactId);
        while (folder != null) {
            parts.add(0, folder.get("Name").getAsString());
            folder = folder.has("Parent") ? objects.get(folder.get("Parent").getAsLong()) : null;
        }
        return String.join(" \\ ", parts);
    }
}
