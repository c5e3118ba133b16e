/*
 * Offers profile files from the user data directory whose type matches the parameter, using the
 * file name as both the item's name and its value. setFileType must be called before
 * getAllowedSessionParameterValueItems so that the parameter type is mapped to a library file
 * type. The item method checks the user's VIEW and requested permission on the directory as a
 * whole. It then reads the directory's file infos and keeps the files of that type that pass the
 * inherited session allowed values.
 */
package com.ralravia.automate.scheduler.utils.allowedvalues;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.models.api.filelibrary.LibraryNuixFileType;
import com.ralravia.automate.utils.models.api.job.AllowedValueItem;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.userdatadir.FileInfo;
import com.ralravia.automate.utils.models.api.userdatadir.UserDataDir;
import com.ralravia.automate.utils.workflow.ParameterType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class NuixProfileAllowedValues extends ParameterAllowedValues {
    private final BearerUser user;
    /**
     * Stays null until setFileType is called; while it is null, only files whose type is also null
     * compare equal and are offered.
     */
    private LibraryNuixFileType fileType;

    public NuixProfileAllowedValues(SchedulerApplication schedulerApplication, Parameter parameter,
                                    List<String> clientAllowedValues, List<String> matterAllowedValues,
                                    List<String> clientPoolAllowedValues, BearerUser user) {
        super(schedulerApplication, parameter, clientAllowedValues, matterAllowedValues, clientPoolAllowedValues);
        this.user = user;
    }

    public void setFileType(ParameterType parameterType) {
        // Throws IllegalArgumentException for a parameter type without a profile mapping, and the
        // previous fileType is then left unchanged.
        fileType = getFileTypeForParameter(parameterType);
    }

    @Override
    protected List<AllowedValueItem> getAllowedSessionParameterValueItems(Permission allowedValuesScopePermission) {
        List<String> parameterAllowedValues = getAllowedSessionParameterValues();
        List<AllowedValueItem> parameterAllowedValueItems = new ArrayList<>();
        // Stays null when there is no user data directory or the user lacks either permission,
        // which yields an empty list.
        Collection<FileInfo> fileInfos = null;
        UserDataDir userDataDir = schedulerApplication.getUserDataDirResource().getUserDataDir();
        if (userDataDir != null) {
            userDataDir = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(
                    user, userDataDir);
            Set<Permission> userPermissions = userDataDir.getUserPermissions();
            if (userPermissions.contains(Permission.VIEW) &&
                    userPermissions.contains(allowedValuesScopePermission)) {
                // File infos are fetched from the resource again, not from the directory object
                // that setUserPermissions returned.
                fileInfos = schedulerApplication.getUserDataDirResource().getFileInfos().values();
            }
        }

        if (fileInfos != null) {
            for (FileInfo fileInfo : fileInfos) {
                // Enum constants compare by identity; the file name is passed to
                // matchesAllowedValues as both value and name.
                if (fileInfo.getFileType() == fileType) {
                    if (matchesAllowedValues(parameterAllowedValues, fileInfo.getName(), fileInfo.getName())) {
                        AllowedValueItem allowedValueItem = new AllowedValueItem(fileInfo.getName(),
                                fileInfo.getName());
                        parameterAllowedValueItems.add(allowedValueItem);
                    }
                }
            }
        }

        return parameterAllowedValueItems;
    }

    private LibraryNuixFileType getFileTypeForParameter (ParameterType parameterType) {
        // Each listed parameter type maps to the LibraryNuixFileType constant of the same name,
        // for example OCR_PROFILE to LibraryNuixFileType.OCR_PROFILE.
        switch(parameterType) {
            case PROCESSING_PROFILE:
                return LibraryNuixFileType.PROCESSING_PROFILE;
            case CONFIGURATION_PROFILE:
                return LibraryNuixFileType.CONFIGURATION_PROFILE;
            case METADATA_PROFILE:
                return LibraryNuixFileType.METADATA_PROFILE;
            case METADATA_IMPORT_PROFILE:
                return LibraryNuixFileType.METADATA_IMPORT_PROFILE;
            case PLAYBOOK:
                return LibraryNuixFileType.PLAYBOOK;
            case OCR_PROFILE:
                return LibraryNuixFileType.OCR_PROFILE;
            case IMAGING_PROFILE:
                return LibraryNuixFileType.IMAGING_PROFILE;
            case PRODUCTION_PROFILE:
                return LibraryNuixFileType.PRODUCTION_PROFILE;
            default:
                throw new IllegalArgumentException("Unexpected parameterType: " + parameterType);
        }
    }
}
