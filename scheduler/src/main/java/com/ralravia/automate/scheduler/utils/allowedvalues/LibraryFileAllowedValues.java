/*
 * Offers files from file libraries as allowed values, each item holding the file's name and id.
 * Libraries are checked first: a library's files are considered only when the user has VIEW and
 * the caller's requested permission on that library. Each file must then pass the inherited
 * session allowed values by id or name.
 */
package com.ralravia.automate.scheduler.utils.allowedvalues;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibrary;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.ralravia.automate.utils.models.api.job.AllowedValueItem;
import com.ralravia.automate.utils.models.api.job.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LibraryFileAllowedValues extends ParameterAllowedValues {

    protected BearerUser user;

    public LibraryFileAllowedValues(SchedulerApplication schedulerApplication, Parameter parameter,
            List<String> clientAllowedValues, List<String> matterAllowedValues,
            List<String> clientPoolAllowedValues, BearerUser user) {
        super(schedulerApplication, parameter, clientAllowedValues, matterAllowedValues, clientPoolAllowedValues);
        this.user = user;
    }

    @Override
    protected List<AllowedValueItem> getAllowedSessionParameterValueItems(Permission allowedValuesScopePermission) {
        List<String> parameterAllowedValues = getAllowedSessionParameterValues();
        List<AllowedValueItem> parameterAllowedValueItems = new ArrayList<>();
        for (FileLibrary library : schedulerApplication.getFileLibraryResource().getFileLibraries()) {
            // The library variable is replaced by the result of setUserPermissions, and the user
            // permissions are read from that result.
            library = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, library);
            Set<Permission> userPermissions = library.getUserPermissions();
            if (userPermissions.contains(Permission.VIEW) &&
                    userPermissions.contains(allowedValuesScopePermission)) {
                // Files come from the values of the library's file map, so their order follows
                // that map; a library that fails the check adds nothing.
                for (FileLibraryFile libraryFile : library.getFiles().values()) {
                    if (!matchesAllowedValues(parameterAllowedValues, libraryFile.getId(), libraryFile.getName())) {
                        continue;
                    }

                    parameterAllowedValueItems.add(new AllowedValueItem(libraryFile.getName(), libraryFile.getId()));
                }
            }
        }
        return parameterAllowedValueItems;
    }

}
