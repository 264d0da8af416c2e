package org.obredor.atlaskerb.testhost;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.Organization;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.lang.reflect.Proxy;
import java.time.ZonedDateTime;
import java.util.Optional;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Tests only: a licence manager holding a valid commercial licence, so that tests can reach what lies behind the
 * plug-in's licence check. The stand-in host's own licence manager never has a licence.
 */
public final class TestLicence implements PluginLicenseManager {

    /** Replaces the host's licence manager bean; use as the customizer of TestHost.start. */
    public static void install(AnnotationConfigApplicationContext context) {
        context.registerBean("hostPluginLicenseManager", PluginLicenseManager.class, TestLicence::new);
    }

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.some((PluginLicense) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{PluginLicense.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "isValid", "isActive" -> true;
                    case "getLicenseType" -> LicenseType.COMMERCIAL;
                    case "getExpiryZonedDate", "getMaintenanceExpiryZonedDate" -> Optional.of(ZonedDateTime.now().plusYears(1));
                    case "getCreationZonedDate", "getPurchaseZonedDate" -> ZonedDateTime.now().minusDays(1);
                    case "getPluginKey" -> getPluginKey();
                    case "getOrganization" -> (Organization) () -> "Test organisation";
                    default -> method.getReturnType() == boolean.class ? false
                            : method.getReturnType() == Option.class ? Option.none()
                            : method.getReturnType() == Optional.class ? Optional.empty()
                            : method.getReturnType() == String.class ? "test" : null;
                }));
    }

    @Override
    public String getPluginKey() {
        return "no.obredor.kerberosauth";
    }
}
