/*
 * Supports identity provider test runs. A run is detected from request parameters or from a
 * boolean flag in OIDC data, and the OIDC "state" value serves as the test id. Each recording step
 * passes the provider id, test id and OIDC data to IdpConfManager inside Try.run, so failures of
 * the recording call come back as a failed Try instead of being thrown. The last step redirects
 * the browser to a result page that differs for system admins.
 */
package org.obredor.atlaskerb.utils;

import com.atlassian.sal.api.user.UserManager;
import com.obtetro.jsonmapping.JsonMapping;
import com.obtetro.oidc.OidcData;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONObject;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.ResponseEvaluationCode;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;

public class TestUtils {
    /**
     * Parses the file as a JSON object and serializes it back to a string. Read or parse errors
     * stay inside the returned Try.
     */
    public static Try<String> readOidcProcedureJsonRepresentationFromFile(File oidcProcedureFile) {
        return JsonMapping.Read.jsonObjectFromFile(oidcProcedureFile)
                .mapTry((JSONObject value) -> value.toString());
    }

    public static boolean isTest(HttpServletRequestFacade request) {
        // True when either "test" or "runtest" is present in the request, whatever its value, even
        // an empty one.
        return List.of("test", "runtest")
                .map(urlParam -> Option.of(request.getParameter(urlParam)))
                .filter(Option::isDefined)
                .nonEmpty();
    }

    public static boolean isTest(OidcData oidcData) {
        // A missing "ksso:is_test" entry counts as not a test.
        return oidcData
                .get("ksso:is_test", Boolean.class)
                .getOrElse(false);
    }

    public static <A> String testIdFromOidcData(Either<A, OidcData> maybeOidcData) {
        // Requires a Right, because vavr's Either.get throws on a Left. Callers see that as an
        // exception unless they wrap the call, as recordTestFailedBeforeRequest does.
        return maybeOidcData
                .map(TestUtils::testIdFromOidcData)
                .get();
    }

    public static String testIdFromOidcData(OidcData oidcData) {
        // Uses the OIDC state value as the test id; the entry is expected to be present.
        return oidcData.get("state").get();
    }

    public static Try<Void> recordTestFailedBeforeRequest(OidcIdpConfiguration idpConfig,
                                                          IdpConfManager idpConfManager,
                                                          Either<String, OidcData> maybeOidcData,
                                                          ErrorUtils.KssoError error,
                                                          ResponseEvaluationCode evaluationCode) {
        // Both the test id lookup and maybeOidcData.get() run inside Try.run, so a Left here
        // yields a failed Try.
        return Try.run(() -> idpConfManager.recordTestOidcDataBeforeRequest(idpConfig.getId(),
                testIdFromOidcData(maybeOidcData),
                maybeOidcData.get(),
                error,
                evaluationCode));
    }

    public static Try<Void> recordTestProcedureBeforeRequest(OidcIdpConfiguration idpConfig,
                                                             IdpConfManager idpConfManager,
                                                             OidcData oidcData,
                                                             ResponseEvaluationCode evaluationCode) {
        // The state is read before Try.run, so any exception from reading it reaches the caller
        // instead of becoming a failed Try.
        String state = testIdFromOidcData(oidcData);
        return Try.run(() -> idpConfManager.recordTestOidcProcedureBeforeRequest(idpConfig.getId(), state, oidcData, evaluationCode));
    }

    public static Try<Void> recordTestFailedAfterResponse(OidcIdpConfiguration idpConfig,
                                                          IdpConfManager idpConfManager,
                                                          OidcData oidcData,
                                                          ErrorUtils.KssoError error,
                                                          ResponseEvaluationCode evaluationCode) {
        return Try.run(() -> idpConfManager.recordTestOidcDataAfterResponse(idpConfig.getId(), testIdFromOidcData(oidcData), oidcData, error, evaluationCode));
    }

    public static Try<Void> recordTestProcedureAfterResponse(OidcIdpConfiguration idpConfig,
                                                          IdpConfManager idpConfManager,
                                                          OidcData oidcData,
                                                          ResponseEvaluationCode evaluationCode) {
        return Try.run(() -> idpConfManager.recordTestOidcProcedureAfterResponse(idpConfig.getId(), testIdFromOidcData(oidcData), oidcData, evaluationCode));
    }

    public static void renderTestResult(HttpServletRequestFacade req,
                                        HttpServletResponseFacade resp,
                                        IdpConfiguration idpConfig,
                                        IdpConfManager idpConfManager,
                                        UserManager userManager,
                                        String testId)
            throws IOException {
        // Errors from building the URL surface as a RuntimeException before any redirect is sent.
        resp.sendRedirect(testResultURL(req, idpConfig, idpConfManager, userManager, testId));
    }

    public static String testResultURL(HttpServletRequestFacade req,
                                       IdpConfiguration idpConfig,
                                       IdpConfManager idpConfManager,
                                       UserManager userManager,
                                       String testId) {

        Try<URIBuilder> uriBuilder;

        if (HttpUrlUtils.isSystemAdmin(userManager, req)) {
            // System admins get the evaluation page: a returned URL U and test id abc give
            // U/abc/result. This string is built outside any Try, so an exception here propagates
            // directly.
            String evaluateTestUrl = idpConfManager.getServiceProviderEvaluateTestUrl(req, idpConfig.getId()) + '/' + testId + "/result";

            uriBuilder = Try.of(() -> evaluateTestUrl)
                    .mapTry(url -> new URIBuilder(url));
        } else {
            // Other users get the non-admin test page with ack and testID added as query
            // parameters, for example U?ack=true&testID=abc.
            uriBuilder = Try.of(() -> idpConfManager.getServiceProviderNonAdminTestUrl(req, idpConfig.getId()))
                    .mapTry(url -> new URIBuilder(url))
                    .mapTry(url -> url.addParameter("ack", "true"))
                    .mapTry(url -> url.addParameter("testID", testId));
        }

        // Any URI syntax or build failure is rethrown as a RuntimeException whose message is the
        // KSSO error text followed by the cause.
        return uriBuilder
                .mapTry(builder -> builder.build())
                .mapTry(URI::toString)
                .getOrElseThrow(throwable -> new RuntimeException(ErrorUtils.createKssoError("KSSO-UGYKG1O5ZH", "Failed to show test results: ").asMessage() + throwable));
    }

}
