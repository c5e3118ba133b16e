package com.ralravia.automate.utils.licence;

import com.ralravia.automate.utils.licence.exceptions.NoLicenceFoundException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LicenceUtilsTest {

    @Test
    void refusesEveryModuleWithoutLicence() {
        // A new instance holds no licence. The assert call throws and the query returns false for
        // the same module.
        LicenceUtils licenceUtils = new LicenceUtils();
        assertThrows(NoLicenceFoundException.class, () -> licenceUtils.assertModuleLicensed(ModuleType.SCHEDULER_STANDARD));
        assertFalse(licenceUtils.getModuleLicensed(ModuleType.SCHEDULER_STANDARD));
    }
}
