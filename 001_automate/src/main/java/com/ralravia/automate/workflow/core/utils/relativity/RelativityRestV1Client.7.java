package com.ralravia.automate.workflow.core.utils.relativity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.AnalyticIndexRequest;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ImagingJobStopResult;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.RelativityIndexType;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SearchContainer;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroup;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroupPermissions;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.WorkspaceGroups;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.objectmanager.ObjectManagerQuery;
import com.ralravia.automate.workflow.core.execution.options.relativity.restv1.objectmanager.ObjectManagerQueryRequest;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.GenericType;

/**
 * client used to interact with rest v1 endpoints of Relativity
 *
 */
public abstract class RelativityRestV1Client extends RelativityClient {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityRestV1Client.class);

    /**
     * Maximum number of results requested per page from every paged query in this class.
     */
    private static int PAGE_SIZE = 10000;

    /**
     * Pages through all Analytics Index objects until the running count reaches TotalCount. Only
     * the Conceptual and Classification types are kept, and other types are dropped. Both map keys
     * are present even when no index of that type exists.
     */
    @Override
    public Map<RelativityIndexType, List<EligibleObject>> queryAnalyticIndexes(Long workspaceArtifactId) throws IOException {
        ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
                .setWorkspaceArtifactId(workspaceArtifactId)
                .setObjectTypeName("Analytics Index")
                .addFields("Name", "Index Type")
                .build();

        ObjectManagerQueryRequest request = new ObjectManagerQueryRequest(query, 1, PAGE_SIZE);

        Map<RelativityIndexType, List<EligibleObject>> analyticIndexes = new HashMap<>();
        analyticIndexes.put(RelativityIndexType.CLASSIFICATION, new ArrayList<>());
        analyticIndexes.put(RelativityIndexType.CONCEPTUAL, new ArrayList<>());

        int receivedResults = 0;
        while (true) {
            String response = queryObjectManager(request);
            JsonObject results = gson.fromJson(response, JsonObject.class);
            // TotalCount is the full number of matches across all pages, not just the size of this
            // page.
            long resultsTotalCount = results.get("TotalCount").getAsLong();
            JsonArray objectsArray = results.getAsJsonArray("Objects");

            for (JsonElement element : objectsArray) {
                JsonObject arrayObject = element.getAsJsonObject();

                JsonArray fieldValuesArray = arrayObject.getAsJsonArray("FieldValues");
                EligibleObject index = new EligibleObject();
                // Field values are read by position, so the order of "Name" then "Index Type" in
                // addFields must stay the same.
                index.setName(fieldValuesArray.get(0).getAsJsonObject().get("Value").getAsString());
                index.setArtifactId(arrayObject.get("ArtifactID").getAsLong());
                String indexType = fieldValuesArray.get(1).getAsJsonObject().get("Value").getAsJsonObject().get("Name").getAsString();
                if (indexType.equals("Conceptual")) {
                    analyticIndexes.get(RelativityIndexType.CONCEPTUAL).add(index);
                } else if (indexType.equals("Classification")) {
                    analyticIndexes.get(RelativityIndexType.CLASSIFICATION).add(index);
                }
            }

            receivedResults += objectsArray.size();
            // Paging stops once the received count reaches TotalCount. An empty first page with
            // TotalCount 0 ends at once.
            if (receivedResults >= resultsTotalCount) {
                break;
            }

            request.setNextPage(objectsArray.size());
        }

        return analyticIndexes;
    }

    @Override
    public EligibleObject getWorkspaceResourcePoolArtifactId(Long workspaceArtifactId) throws IOException {
        String response = callApi("/Relativity.Rest/API/Relativity.Workspaces/workspace/" + workspaceArtifactId, "GET", new GenericType<String>(){});

        JsonObject object = gson.fromJson(response, JsonObject.class);
        // The workspace response nests the resource pool under ResourcePool.Value, and that object
        // must carry ArtifactID and Name.
        JsonObject resourcePoolJson = object.get("ResourcePool").getAsJsonObject().get("Value").getAsJsonObject();
        EligibleObject resourcePool = new EligibleObject();
        resourcePool.setArtifactId(resourcePoolJson.get("ArtifactID").getAsLong());
        resourcePool.setName(resourcePoolJson.get("Name").getAsString());

        return resourcePool;
    }

    @Override
    public long createAnalyticIndex(Long workspaceArtifactId, AnalyticIndexRequest index, RelativityIndexType indexType) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        payload.put("index", index);

        // The service path segment comes from the index type, and the response body is parsed as
        // the new index's artifact id.
        String response = callApi("/Relativity.REST/API/" + indexType.getRelativityType() + "/v1/workspaces/" + workspaceArtifactId + "/indexes", "POST", payload, new GenericType<String>(){});
        return Long.parseLong(response);
    }

    @Override
    public List<EligibleObject> queryRepeatedFilters(Long workspaceArtifactId) throws IOException {
        ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
                .setWorkspaceArtifactId(workspaceArtifactId)
                .setObjectTypeName("Repeated Content Filter")
                .addFields("Name")
                .build();

        return queryEligibleObjects(query);
    }

    /**
     * Builds a query-by-group request asking only for the Name field with a null condition. start
     * and length select the page.
     */
    private String queryWorkspacesForGroup(Long groupArtifactId, int start, int length) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        payload.put("start", start);
        payload.put("length", length);
        Map<String, Object> request = new HashMap<>();
        payload.put("request", request);

        request.put("Condition", null);

        List<Object> fields = new ArrayList<>();
        request.put("Fields", fields);
        fields.add(addField("Name"));

        return callApi("/Relativity.Rest/API/relativity-environment/v1/workspace/query-by-group/" + groupArtifactId, "POST", payload, new GenericType<String>(){});
    }

    @Override
    public Set<Long> queryWorkspacesAssociatedWithGroup(Long groupArtifactId) throws IOException {
        Set<Long> workspaceArtifactIds = new HashSet<>();

        int receivedResults = 0;
        int start = 1;
        while (true) {
            String response = queryWorkspacesForGroup(groupArtifactId, start, PAGE_SIZE);
            JsonObject results = gson.fromJson(response, JsonObject.class);
            long resultsTotalCount = results.get("TotalCount").getAsLong();
            JsonArray objectsArray = results.getAsJsonArray("Objects");
            for (JsonElement element : objectsArray) {
                JsonObject arrayObject = element.getAsJsonObject();
                workspaceArtifactIds.add(arrayObject.get("ArtifactID").getAsLong());
            }

            receivedResults += objectsArray.size();
            if (receivedResults >= resultsTotalCount) {
                break;
            }

            start += objectsArray.size();
        }

        return workspaceArtifactIds;
    }

    @Override
    public Map<Long, WorkspaceGroup> getWorkspaceGroupsWithArtifactIds(Long workspaceArtifactId) throws IOException {
        ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
                .setObjectTypeName("Group")
                .addFields("Name")
                .build();
        List<EligibleObject> groups = queryEligibleObjects(query);
        Map<Long, WorkspaceGroup> groupsWithArtifactId = new HashMap<>();

        //This endpoint allows us to get all the groups in a workspace
        WorkspaceGroups workspaceGroups = getWorkspaceGroups(workspaceArtifactId);

        //Using workspace groups and workspace group ids we can correlate workspace group names
        //to group ids and based on that make a map of group id to workspace group
        //NOTE: We compare both group names and ids.
        for (EligibleObject group : groups) {
            for (WorkspaceGroup workspaceGroup : workspaceGroups.getWorkspaceGroups()) {
                // A group counts only when it is enabled in the workspace and both its id and name
                // match the Object Manager group. When only the name matches, the workspace group
                // permissions are looked up by the Object Manager id, and the match is kept if the
                // group id they report equals the workspace group's id.
                if (workspaceGroup.getEnabled() && workspaceGroup.getArtifactId().equals(group.getArtifactId()) && workspaceGroup.getName().equals(group.getName())) {
                    groupsWithArtifactId.put(workspaceGroup.getArtifactId(), new WorkspaceGroup(workspaceGroup.getName(), group.getArtifactId(), true));
                } else if (workspaceGroup.getEnabled() && workspaceGroup.getName().equals(group.getName()) && !workspaceGroup.getArtifactId().equals(group.getArtifactId())) {
                    WorkspaceGroupPermissions workspaceGroupPermissions = getWorkspaceGroupPermissions(workspaceArtifactId, group.getArtifactId());
                    if (workspaceGroupPermissions != null) {
                        // The group id is narrowed to int before being widened back to long, so
                        // only ids that fit in an int compare equal here.
                        Long groupId = (long) workspaceGroupPermissions.getGroupID().intValue();
                        if (workspaceGroup.getArtifactId().equals(groupId)) {
                            // The map is keyed by the workspace group id, but the stored
                            // WorkspaceGroup carries the Object Manager group's artifact id.
                            groupsWithArtifactId.put(groupId, new WorkspaceGroup(workspaceGroup.getName(), group.getArtifactId(), true));
                        }
                    }
                }
            }
        }

        return groupsWithArtifactId;
    }

    @Override
    public ImagingJobStopResult stopImagingJob(Long workspaceArtifactId, Long imagingJobArtifactId) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        // The stop request is sent with an empty body object under stopImagingJobRequest.
        payload.put("stopImagingJobRequest", new HashMap<>());

        String response = callApi("/Relativity.Rest/API/relativity-imaging/v1/workspaces/" + workspaceArtifactId + "/jobs/" + imagingJobArtifactId + "/stop", "POST", payload, new GenericType<String>(){});
        return gson.fromJson(response, ImagingJobStopResult.class);
    }

    /**
     * Walks up the parent chain, adding each container's name and stopping at the first container
     * with no parent. That stopping container's own name is not added. Every parent id reached
     * must be a key in items.
     */
    private void resolveParents(SearchContainer item, List<String> parents, Map<Long, SearchContainer> items) {
        if (item.getParentArtifactId() == null) {
            return;
        }
        parents.add(item.getName());
        resolveParents(items.get(item.getParentArtifactId()), parents, items);
    }

    /**
     * Fetches the next page of a search-container query started by QueryAsync, identified by its
     * query token.
     */
    private String querySubsetPaths(Long workspaceArtifactId, String queryToken, int start, int length) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        payload.put("workspaceArtifactID", workspaceArtifactId);
        payload.put("queryToken", queryToken);
        payload.put("length", length);
        payload.put("start", start);

        return callApi("/Relativity.Rest/API/Relativity.Services.Search.ISearchModule/Search%20Container%20Manager/QuerySubsetAsync", "POST", payload, new GenericType<String>(){});
    }

    @Override
    public Map<Long, String> resolveSearchContainerPaths(Long workspaceArtifactId) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        // The empty query asks for all search containers in the workspace, starting with the first
        // page of up to PAGE_SIZE results.
        payload.put("workspaceArtifactID", workspaceArtifactId);
        payload.put("query", new HashMap<>());
        payload.put("length", PAGE_SIZE);

        String response = callApi("/Relativity.Rest/API/Relativity.Services.Search.ISearchModule/Search%20Container%20Manager/QueryAsync", "POST", payload, new GenericType<String>(){});

        Map<Long, String> resolvedFolderPaths = new HashMap<>();
        Map<Long, SearchContainer> results = new HashMap<>();

        int receivedResults = 0;
        JsonObject searchContainerJson = gson.fromJson(response, JsonObject.class);
        JsonArray searchContainers = searchContainerJson.getAsJsonArray("Results");

        receivedResults+= searchContainers.size();
        String queryToken = searchContainerJson.get("QueryToken").getAsString();
        // An empty QueryToken ends paging. Each follow-up request starts one past the number of
        // results already received, so after 10000 results the next subset starts at 10001.
        while (!queryToken.equals("")) {
            response = querySubsetPaths(workspaceArtifactId, queryToken, receivedResults + 1, PAGE_SIZE);

            JsonObject subset = gson.fromJson(response, JsonObject.class);
            JsonArray subSetResults = subset.getAsJsonArray("Results");
            receivedResults += subSetResults.size();
            searchContainers.addAll(subSetResults);
            queryToken = subset.get("QueryToken").getAsString();
        }

        searchContainers.forEach(containerElement -> {
           JsonObject parentObject = containerElement.getAsJsonObject().getAsJsonObject("Artifact").getAsJsonObject("ParentSearchContainer");
           String containerName = containerElement.getAsJsonObject().getAsJsonObject("Artifact").get("Name").getAsString();
           long containerArtifactId = containerElement.getAsJsonObject().getAsJsonObject("Artifact").get("ArtifactID").getAsLong();
           // If the parentObject name is equal to the container name then the object is at the root level of search containers
           if (parentObject.get("Name").getAsString().equals(containerName)) {
               results.put(containerArtifactId, new SearchContainer(containerArtifactId, null, null));
           } else {
               results.put(containerArtifactId, new SearchContainer(containerArtifactId, containerName, parentObject.get("ArtifactID").getAsLong()));
           }
        });

        for (SearchContainer container : results.values()) {
            List<String> parents = new ArrayList<>();
            resolveParents(container, parents, results);
            // When it is root of Saved Searches the name will be null (Relativity returns the same parent parent node and null name)
            if (parents.size() == 0) {
                if (container.getName() == null) {
                    resolvedFolderPaths.put(container.getArtifactId(), null);
                } else {
                    resolvedFolderPaths.put(container.getArtifactId(), container.getName());
                }
            } else {
                // resolveParents collects names from the leaf upward and stops before the root, so
                // the list is reversed to read root-first and then joined with backslashes. For
                // example, leaf "B" under "A" under the root gives ["B","A"], which becomes "A\B".
                Collections.reverse(parents);
                resolvedFolderPaths.put(container.getArtifactId(), String.join("\\", parents));
            }
        }

        return resolvedFolderPaths;
    }

    @Override
    public long createFolderPath(Long workspaceArtifactId, Long parentSearchContainerArtifactId, List<String> folderPaths) throws IOException {
        long currentParentArtifactId = parentSearchContainerArtifactId;
        for (String folder : folderPaths) {
            Map<String, Object> payload = new HashMap<>();
            payload.put("workspaceArtifactID", workspaceArtifactId);

            Map<String, Object> searchContainer = new HashMap<>();
            payload.put("searchContainer", searchContainer);
            searchContainer.put("name", folder);

            Map<String, Object> parentSearchContainer = new HashMap<>();
            searchContainer.put("parentSearchContainer", parentSearchContainer);
            parentSearchContainer.put("ArtifactID", currentParentArtifactId);

            String response = callApi("/Relativity.Rest/API/Relativity.Services.Search.ISearchModule/Search%20Container%20Manager/CreateSingleAsync", "POST", payload, new GenericType<String>(){});
            // The create call's response body is read as the new container's artifact id. It
            // becomes the parent for the next folder in the list.
            currentParentArtifactId = Long.parseLong(response);
        }

        return currentParentArtifactId;
    }

    @Override
    public Map<String, Long> getChildSearchContainers(Long workspaceArtifactId, Long searchContainerArtifactId) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        payload.put("workspaceArtifactID", workspaceArtifactId);

        Map<String, Object> searchContainer = new HashMap<>();
        payload.put("searchContainer", searchContainer);
        searchContainer.put("ArtifactID", searchContainerArtifactId);

        String response = callApi("/Relativity.Rest/API/Relativity.Services.Search.ISearchModule/Search%20Container%20Manager/GetChildSearchContainersAsync", "POST", payload, new GenericType<String>(){});

        Map<String, Long> folders = new HashMap<>();
        JsonObject object = gson.fromJson(response, JsonObject.class);
        // Child names are used as map keys, so when two children share a name only one artifact id
        // is kept.
        JsonArray array = object.getAsJsonArray("SearchContainerItems");

        array.forEach(item -> {
            JsonObject arrayItem = item.getAsJsonObject().getAsJsonObject("SearchContainer");
            folders.put(arrayItem.get("Name").getAsString(), arrayItem.get("ArtifactID").getAsLong());
        });

        return folders;
    }

    /**
     * An IOException from the call is logged and an empty or partial set is returned instead of
     * being thrown.
     */
    @Override
    public Set<String> getSearchContainerItemNames(Long workspaceArtifactId, Long searchContainerArtifactId) throws IOException {
        Set<String> savedSearches = new HashSet<>();

        Map<String, Object> payload = new HashMap<>();
        payload.put("workspaceArtifactID", workspaceArtifactId);

        Map<String, Object> searchContainer = new HashMap<>();
        payload.put("searchContainer", searchContainer);
        searchContainer.put("ArtifactID", searchContainerArtifactId);

        try {
            String response = callApi("/Relativity.Rest/API/Relativity.Services.Search.ISearchModule/Search%20Container%20Manager/GetSearchContainerItemsAsync", "POST", payload, new GenericType<String>(){});
            JsonObject object = gson.fromJson(response, JsonObject.class);
            JsonArray array = object.getAsJsonArray("SavedSearchContainerItems");

            array.forEach(item -> {
                JsonObject arrayItem = item.getAsJsonObject().getAsJsonObject("SavedSearch");
                savedSearches.add(arrayItem.get("Name").getAsString());
            });
        } catch (IOException e) {
            // Failures are logged and swallowed here, so callers see an empty set rather than an
            // error.
            LOGGER.error("Unable to get search container saved search items", e);
        }

        return savedSearches;
    }

    /**
     * An IOException from the call is logged and an empty or partial list is returned instead of
     * being thrown.
     */
    @Override
    public List<EligibleObject> getSearchContainerSavedSearches(Long workspaceArtifactId, Long searchContainerArtifactId) throws IOException {
        List<EligibleObject> savedSearches = new ArrayList<>();

        Map<String, Object> payload = new HashMap<>();
        payload.put("workspaceArtifactID", workspaceArtifactId);

        Map<String, Object> searchContainer = new HashMap<>();
        payload.put("searchContainer", searchContainer);
        searchContainer.put("ArtifactID", searchContainerArtifactId);

        try {
            String response = callApi("/Relativity.Rest/API/Relativity.Services.Search.ISearchModule/Search%20Container%20Manager/GetSearchContainerItemsAsync", "POST", payload, new GenericType<String>(){});
            JsonObject object = gson.fromJson(response, JsonObject.class);
            JsonArray array = object.getAsJsonArray("SavedSearchContainerItems");

            array.forEach(item -> {
                JsonObject arrayItem = item.getAsJsonObject().getAsJsonObject("SavedSearch");
                EligibleObject eligibleObject = new EligibleObject();
                eligibleObject.setName(arrayItem.get("Name").getAsString());
                eligibleObject.setArtifactId(arrayItem.get("ArtifactID").getAsLong());
                savedSearches.add(eligibleObject);
            });
        } catch (IOException e) {
            LOGGER.error("Unable to get search container saved search items", e);
        }

        return savedSearches;
    }

    @Override
    public long getOrCreateSearchContainer(Long workspaceArtifactId, Long parentFolderArtifactId, List<String> folderPaths) throws IOException {
        return getOrCreateSearchContainer(workspaceArtifactId, parentFolderArtifactId, folderPaths, 0);
    }

    /**
     * Walks folderPaths from index downward, reusing existing child containers by exact name. At
     * the first missing name, the remainder of the path is created in one pass. When index equals
     * the list size, the parent id is returned unchanged, so an empty path returns
     * parentFolderArtifactId itself.
     */
    @Override
    public long getOrCreateSearchContainer(Long workspaceArtifactId, Long parentFolderArtifactId, List<String> folderPaths, int index) throws IOException {
        // If we have already created everything up to here
        if (index == folderPaths.size()) {
            return parentFolderArtifactId;
        }

        Map<String, Long> searchContainers = getChildSearchContainers(workspaceArtifactId, parentFolderArtifactId);
        String currentFolderName = folderPaths.get(index);

        // If it already exists then we can move on to the next one with the current one as the parent
        if (searchContainers.containsKey(currentFolderName)) {
            // The existing child becomes the parent for the next path element.
            return getOrCreateSearchContainer(workspaceArtifactId, searchContainers.get(currentFolderName), folderPaths, index + 1);
        } else {
            // else we need to create the rest in a single create
            return createFolderPath(workspaceArtifactId, parentFolderArtifactId, folderPaths.subList(index, folderPaths.size()));
        }
    }

    /**
     * Returns the first container whose parent has the same name as itself, which is the
     * root-level marker. Returns -1 when no such container appears. Only the first page of up to
     * PAGE_SIZE results is examined.
     */
    @Override
    public long getSearchContainerRoot(Long workspaceArtifactId) throws IOException {
        Map<String, Object> payload = new HashMap<>();
        payload.put("workspaceArtifactID", workspaceArtifactId);
        payload.put("query", new HashMap<>());
        payload.put("length", PAGE_SIZE);

        String response = callApi("/Relativity.Rest/API/Relativity.Services.Search.ISearchModule/Search%20Container%20Manager/QueryAsync", "POST", payload, new GenericType<String>(){});

        JsonObject searchContainerJson = gson.fromJson(response, JsonObject.class);
        JsonArray searchContainers = searchContainerJson.getAsJsonArray("Results");

        for (JsonElement container : searchContainers) {
            JsonObject parentObject = container.getAsJsonObject().getAsJsonObject("Artifact").getAsJsonObject("ParentSearchContainer");
            String containerName = container.getAsJsonObject().getAsJsonObject("Artifact").get("Name").getAsString();
            long containerArtifactId = container.getAsJsonObject().getAsJsonObject("Artifact").get("ArtifactID").getAsLong();
            // If the parentObject name is equal to the container name then the object is at the root level of search containers
            if (parentObject.get("Name").getAsString().equals(containerName)) {
                return containerArtifactId;
            }
        }

        return -1;
    }

    /**
     * Only the TotalCount of the first page is used, so the result is the number of matching
     * objects rather than the number of rows fetched.
     */
    @Override
    public long runSavedSearch(Long workspaceArtifactId, Long savedSearchArtifactId) throws IOException {
        ObjectManagerQuery query = new ObjectManagerQuery.ObjectManagerQueryBuilder()
                .setWorkspaceArtifactId(workspaceArtifactId)
                .setCondition("(('Artifact ID' IN SAVEDSEARCH " + savedSearchArtifactId +"))")
                .setObjectTypeId(10L)
                .addFields("Name")
                .build();

        ObjectManagerQueryRequest request = new ObjectManagerQueryRequest(query, 1, PAGE_SIZE);

        String response = queryObjectManager(request);
        JsonObject object = gson.fromJson(response, JsonObject.class);

        return object.get("TotalCount").getAsLong();
    }

    /**
     * Adds the given container and, recursively, every descendant to children, which is both
     * filled in place and returned. Each level costs one child-container request.
     */
    @Override
    public Set<Long> getSearchContainerChildren(Long workspaceArtifactId, Long searchContainerArtifactId, Set<Long> children) throws IOException {
        children.add(searchContainerArtifactId);
        Map<String, Long> childSearchContainers = getChildSearchContainers(workspaceArtifactId, searchContainerArtifactId);
        for (Long artifactId : childSearchContainers.values()) {
            children.addAll(getSearchContainerChildren(workspaceArtifactId, artifactId, children));
        }

        return children;
    }

}
