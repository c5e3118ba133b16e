package com.ralravia.automate.engine.nuix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralravia.automate.engine.EngineConfiguration;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.models.api.nuixlicensesource.RelayType;
import com.ralravia.automate.utils.models.api.nuixlicensesource.SourceType;
import com.ralravia.automate.utils.nuix.Version;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EngineFactoryTest {

    @Test
    void noLicenceFoundOnTheStandInIsRefusedWithTheProgramsError(@TempDir Path dir) {
        EngineFactory factory = new EngineFactory(new EngineConfiguration());
        String log4j = dir.resolve("log4j.properties").toString();
        // The expected text is read from the same SchedulerText bundle the factory uses, so a
        // wording change in the bundle does not break the test.
        String noLicence = InternationalizationUtils.getInstance("SchedulerText").getString("EngineFactory.NuixLicenceCannotBeAcquired");

        NuixLicenseException dongle = assertThrows(NuixLicenseException.class, () -> factory.createEngineWithDongleLicence(
                "e1", new Version("9.10.0"), null, "user", List.of(dir), log4j, 4, 1, dir.toString(), Map.of()));
        assertEquals(noLicence, dongle.getMessage());
        // A null cause shows the error is raised directly and not wrapped around another
        // exception.
        assertNull(dongle.getCause());

        NuixLicenseException server = assertThrows(NuixLicenseException.class, () -> factory.createEngineWithNetworkLicence(
                "e1", new Version("9.10.0"), RelayType.NONE, null, "localhost", 27443, "user", List.of(dir), log4j,
                "licenceUser", "secret", 4, 1, dir.toString(), Map.of(), SourceType.NMS, null));
        assertEquals(noLicence, server.getMessage());
        assertNull(server.getCause());
        factory.close();
    }

    @Test
    void cookiesOfTheUserAreDeletedBeforeANetworkLicenceIsAsked(@TempDir Path home) throws IOException {
        Path cookie = Files.createDirectories(home.resolve(".nuix/Cookies2")).resolve("session");
        Files.writeString(cookie, "cookie");
        EngineConfiguration configuration = new EngineConfiguration();
        configuration.setDeleteCookiesWhenInitializingEngine(true);
        // user.home is JVM-wide, so the old value is saved here and restored in finally, and later
        // tests see the real home folder.
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            // no password: refused right after the cookies are cleared
            assertThrows(IOException.class, () -> new EngineFactory(configuration).createEngineWithNetworkLicence(
                    "e1", new Version("9.10.0"), RelayType.NONE, null, "localhost", 27443, "user", List.of(home), home.resolve("log4j.properties").toString(),
                    "licenceUser", "", 4, 1, home.toString(), Map.of(), SourceType.NMS, null));
        } finally {
            System.setProperty("user.home", userHome);
        }
        // Checked after the call has failed, so the cookie must already be gone when the missing
        // password is refused.
        assertFalse(Files.exists(cookie));
    }
}
