/*
 * Answers licensing questions against one LicenceInfo, which is either set directly or converted
 * from a legacy Licence through the LicenceFactory singleton. The assert methods throw on failure.
 * The get methods turn those failures into booleans or empty collections. Third-party checks scan
 * the licence's third-party entries for a matching product.
 */
package com.ralravia.automate.utils.licence;

import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.licence.exceptions.LicenceNotValidException;
import com.ralravia.automate.utils.licence.exceptions.LicenceValidationException;
import com.ralravia.automate.utils.licence.exceptions.NoLicenceFoundException;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.licence.services.ThirdPartyLicense;

import java.util.HashSet;
import java.util.Set;

public class LicenceUtils {
    protected static final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    private LicenceInfo licenceInfo;
    private Licence legacyLicence;

    public LicenceUtils(){
        licenceInfo = null;
    }

    public LicenceUtils(LicenceInfo licenceInfo) {
        this.licenceInfo = licenceInfo;
    }

    public void setLicenceInfo(LicenceInfo licenceInfo){
        this.licenceInfo = licenceInfo;
        this.legacyLicence = null;
    }

    /**
     * Stores the legacy licence and replaces licenceInfo with its conversion; setLicenceInfo
     * instead clears the legacy licence.
     */
    public void setLegacyLicence(Licence licence) {
        legacyLicence = licence;
        licenceInfo = LicenceFactory.getInstance().convertToLicenseInfo(licence);
    }

    /**
     * Turns any exception from the validating assert into false.
     */
    public boolean getModuleLicensed(ModuleType moduleType){
        try {
            assertModuleLicensed(moduleType);
            return true;
        }catch (Exception e){
            return false;
        }
    }

    public void assertModuleLicensed(ModuleType moduleType){
        assertModuleLicensed(moduleType, true);
    }

    /**
     * Returns true if any third-party entry's product type equals the given one. Without licence
     * info or entries it returns false.
     */
    public boolean getAnyThirdPartyLicense(ThirdPartyProduct thirdPartyProduct){
        if(licenceInfo != null && licenceInfo.getThirdPartyLicenses() != null){
            for (ThirdPartyLicense thirdPartyLicense : licenceInfo.getThirdPartyLicenses()) {
                if(thirdPartyProduct.equals(thirdPartyLicense.getThirdPartyProductType()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Checks in order: no licence info throws NoLicenceFoundException. When validateLicense is
     * set, a non-null error message from the factory throws LicenceNotValidException. Only then is
     * the module check delegated to licenceInfo.
     */
    public void assertModuleLicensed(ModuleType moduleType, boolean validateLicense){
        if(licenceInfo==null) throw new NoLicenceFoundException();
        if(validateLicense){
            String errorMessage = LicenceFactory.getInstance().getLicenceErrorMessage(licenceInfo);
            if(errorMessage != null)
                throw new LicenceNotValidException(errorMessage);
        }

        licenceInfo.assertModuleLicensed(moduleType);
    }

    /**
     * Returns a new empty set when no licence info is held.
     */
    public Set<ModuleType> getAllModulesLicensed(){
        if(licenceInfo != null)
            return licenceInfo.getAllModules();
        return new HashSet<>();
    }

    /**
     * Collects the ids of every third-party entry whose product type equals the given one,
     * skipping entries with no type.
     */
    public Set<String> getThirdPartyLicenseAllowedIds(ThirdPartyProduct thirdPartyProduct){
        Set<String> ids = new HashSet<>();
        if(licenceInfo != null && licenceInfo.getThirdPartyLicenses() != null){
            for (ThirdPartyLicense thirdPartyLicense : licenceInfo.getThirdPartyLicenses()) {
                if(thirdPartyLicense.getThirdPartyProductType() != null && thirdPartyLicense.getThirdPartyProductType().equals(thirdPartyProduct))
                    ids.add(thirdPartyLicense.getId());
            }
        }
        return ids;
    }

    public boolean getModule(ModuleType moduleType){
        return getModule(moduleType, true);
    }

    /**
     * Only a LicenceValidationException becomes false; any other exception propagates to the
     * caller.
     */
    public boolean getModule(ModuleType moduleType, boolean validateLicense){
        try {
            assertModuleLicensed(moduleType, validateLicense);
            return true;
        }catch (LicenceValidationException e){
            return false;
        }
    }

    public LicenceInfo getLicenceInfo(){
        return licenceInfo;
    }
    /**
     * Like getLicenceInfo, but throws NoLicenceFoundException instead of returning null.
     */
    public LicenceInfo assertLicenceInfo() {
        if(licenceInfo==null){
            throw new NoLicenceFoundException();
        }
        return licenceInfo;
    }
}
