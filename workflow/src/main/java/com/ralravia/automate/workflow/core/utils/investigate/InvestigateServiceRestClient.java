/*
 * Wraps group calls for the investigate service on top of the inherited third-party proxy client.
 * The constructor only passes its arguments to the superclass, and each public call hands an
 * inherited proxy request method a relative path and a GenericType for the response.
 */
package com.ralravia.automate.workflow.core.utils.investigate;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.workflow.core.utils.general.ThirdPartyProxyRestClient;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.GenericType;

public class InvestigateServiceRestClient extends ThirdPartyProxyRestClient {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(InvestigateServiceRestClient.class);
	
	public InvestigateServiceRestClient(String thirdPartyServiceId, String schedulerUrl, String bearerToken, Set<String> whitelistedCertFingerprints) throws GeneralSecurityException {
		super(thirdPartyServiceId, schedulerUrl, bearerToken, whitelistedCertFingerprints);
	}

	@Override
	public String getLogFileName() {
		// The log file name comes from the system property automate.investigateservice.log, so it
		// is null when that property is not set.
		return System.getProperty("automate.investigateservice.log");
	}
	
	@Override
	public String getServiceName() {
		return "Investigate Service";
	}
	
	public List<Group> getGroups() throws IOException {
		return proxyApiGetRequest("svc/groups", new GenericType<List<Group>>() {});
	}
	
	public void addGroupToCase(Integer groupId, String caseGuid) throws IOException {
		// The body is a map whose groupIds entry is a one-element list holding the single group
		// id, and the case GUID becomes part of the request path.
		Map<String,Object> body = new HashMap<>();
		List<Integer> groupIds = new ArrayList<>();
		groupIds.add(groupId);
		body.put("groupIds", groupIds);
		proxyApiRequest("svc/caseGroups/"+caseGuid+"/add", "POST", 200, body, new GenericType<String>() {});
	}
}
