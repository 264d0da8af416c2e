package standin.directories;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Starts the four directory stand-ins by hand on free ports, each with two sample users in one group, and prints the
 * connector settings and the system properties to start the host with. Stops on Ctrl-C.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final KeyPair key = generator.generateKeyPair();
        final OktaStandIn okta = new OktaStandIn(0, "okta-token");
        final EntraStandIn entra = new EntraStandIn(0, "tenant-1", "app-1", "app-secret");
        final KeycloakStandIn keycloak = new KeycloakStandIn(0, "corp", Map.of("client_id", "kc-client", "client_secret", "kc-secret",
                "username", "kc-admin", "password", "kc-pass"));
        final GoogleStandIn google = new GoogleStandIn(0, "sync@project.iam.example", "admin@corp.example", key.getPublic());
        for (StandInDirectory directory : List.of(okta, entra, keycloak, google)) {
            directory.addGroup("staff", directory.addUser("ann@corp.example", "ann@corp.example", "Ann", "Archer"),
                    directory.addUser("bo@corp.example", "bo@corp.example", "Bo", "Baker"));
        }
        System.out.println("-Dconnector.okta.url=" + okta.url() + " -Dconnector.azure.login.url=" + entra.url()
                + " -Dconnector.azure.graph.url=" + entra.url() + " -Dconnector.gsuite.api.url=" + google.url()
                + " -Dconnector.gsuite.token.url=" + google.url() + "/token");
        System.out.println("Okta: any domain, token okta-token");
        System.out.println("Entra ID: tenant tenant-1, application app-1, secret app-secret");
        System.out.println("Keycloak: URL " + keycloak.url() + ", realm corp, client kc-client / kc-secret, user kc-admin / kc-pass");
        System.out.println("Google: domain corp.example, admin admin@corp.example, service account sync@project.iam.example, private key:");
        System.out.println("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(key.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----");
        Thread.currentThread().join();
    }
}
