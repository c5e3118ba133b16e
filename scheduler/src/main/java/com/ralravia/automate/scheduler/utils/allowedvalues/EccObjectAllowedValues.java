/*
 * Builds a parameter's allowed values from the user's Ecc service session. The constructor takes
 * the service id from serviceIds under ECC_SERVICE. getAllowedSessionParameterValueItems calls
 * getEccObjects, which opens that session and lists computer or configuration names depending on
 * the parameter type. It then keeps only the items that pass matchesAllowedValues against the
 * inherited session values. A missing id, a signed-out session, a caught IOException or an empty
 * fetch all make getEccObjects return null.
 */
package com.ralravia.automate.scheduler.utils.allowedvalues;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.thirdparty.EccServiceSession;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.ecc.responses.computers.Computer;
import com.ralravia.automate.utils.ecc.responses.configurations.Configuration;
import com.ralravia.automate.utils.models.api.job.AllowedValueItem;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.workflow.ParameterType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EccObjectAllowedValues extends ParameterAllowedValues {

    protected String eccServiceId;
    protected BearerUser user;
    protected LinkedHashMap<String, String> parameterNameValueMap;

    public EccObjectAllowedValues(SchedulerApplication schedulerApplication, Parameter parameter,
            List<String> clientAllowedValues, List<String> matterAllowedValues,
            List<String> clientPoolAllowedValues, BearerUser user, Map<ParameterType, String> serviceIds, LinkedHashMap<String, String> parameterNameValueMap) {
        super(schedulerApplication, parameter, clientAllowedValues, matterAllowedValues, clientPoolAllowedValues);
        this.user = user;
        // The id stays null when serviceIds is null or has no ECC_SERVICE entry, and getEccObjects
        // then returns null at once, so no values are offered.
        if (serviceIds != null && serviceIds.get(ParameterType.ECC_SERVICE) != null) {
            this.eccServiceId = serviceIds.get(ParameterType.ECC_SERVICE);
        }

        this.parameterNameValueMap = parameterNameValueMap;
    }

    @Override
    protected List<AllowedValueItem> getAllowedSessionParameterValueItems(Permission allowedValuesScopePermission) {
        // Inherited from ParameterAllowedValues: the merge of the matter, client, pool and
        // parameter lists, or null when none of them has entries.
        List<String> parameterAllowedValues = getAllowedSessionParameterValues();
        List<AllowedValueItem> eccObjects = getEccObjects();
        List<AllowedValueItem> parameterAllowedValueItems = new ArrayList<>();
        // A null from getEccObjects yields an empty list here, never null.
        if (eccObjects != null) {
            for (AllowedValueItem allowedValue : eccObjects) {
                if (!matchesAllowedValues(parameterAllowedValues, allowedValue.getValue(), allowedValue.getName())) {
                    continue;
                }
                parameterAllowedValueItems.add(allowedValue);
            }
        }
        return parameterAllowedValueItems;
    }

    protected List<AllowedValueItem> getEccObjects() {

        if (eccServiceId == null || eccServiceId.equals("")) {
            return null;
        }

        try {
            // The cast expects the stored id to name an EccServiceSession; any other session type
            // throws ClassCastException, which this method does not catch.
            EccServiceSession eccServiceSession = (EccServiceSession)schedulerApplication.getThirdPartyServiceResource().getThirdPartyServiceSession(eccServiceId, user.getId(), true);

            // A session that is not signed in returns null before any query is made.
            if (!eccServiceSession.getSignedIn()) {
                return null;
            }

            List<AllowedValueItem> allowedValueItems = new ArrayList<>();

            try {
                // Only ECC_COMPUTER and ECC_CONFIGURATION add items; for any other parameter type
                // the list stays empty and the method returns null.
                switch (parameter.getParameterType()) {
                    case ECC_COMPUTER:
                        List<Computer> computers = eccServiceSession.getComputers();
                        if (computers != null) {
                            for (Computer computer : computers) {
                                allowedValueItems.add(new AllowedValueItem(computer.getName()));
                            }
                        }
                        break;
                    case ECC_CONFIGURATION:
                        List<Configuration> configurations = eccServiceSession.getConfigurations();
                        if (configurations != null) {
                            for (Configuration configuration : configurations) {
                                allowedValueItems.add(new AllowedValueItem(configuration.getName()));
                            }
                        }
                        break;
                }
            } catch (IOException exception) {
                LOGGER.error("Unable to query " + parameter.getParameterType().toLocalizedString(), exception);
            }

            if (allowedValueItems.size() < 1) {
                return null;
            }

            return allowedValueItems;
        } catch (IOException exception) {
            LOGGER.error("Cannot retrieve client", exception);
        }

        return null;
    }

}
