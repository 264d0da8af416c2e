/*
 * Checks that the web items whose first condition is InjectActionsCondition, read from the plugin
 * descriptor, show only on the git server host's directory list page. It also checks that each
 * item's link answers an admin with 200, and that the same condition hides the item on the issue
 * tracker host. injectedItems parses the descriptor and condition builds each condition through
 * the host from the item's params. showsOn puts a proxy request into HostRequestContext around a
 * single shouldDisplay call.
 */
package org.obredor.atlaskerb.bitbucket;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import jakarta.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.testhost.TestHost;
import org.obredor.atlaskerb.utils.InjectActionsCondition;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.host.web.HostRequestContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The descriptor's directory actions show on the git server's directory list page only, and lead to the tools. */
class BitbucketDirectoryActionsTest {

    /**
     * The path the condition must match; the edit page under the same prefix serves as the near
     * miss that must not match.
     */
    private static final String DIRECTORY_LIST = "/plugins/servlet/embedded-crowd/directories/list";

    @Test
    void directoryActionsAppearOnTheDirectoryListPage() throws Exception {
        final List<Element> items = injectedItems();
        // Exactly two descriptor items carry the condition, so adding or removing one in the
        // descriptor fails here first.
        assertEquals(2, items.size());
        // Try-with-resources closes this host before the issue tracker host starts, so only one
        // host runs at a time.
        try (TestHost host = TestHost.start("bitbucket")) {
            final TestHost.Browser admin = host.browser();
            admin.loginAsAdmin();
            for (Element item : items) {
                final InjectActionsCondition condition = condition(host, item);
                assertTrue(showsOn(condition, DIRECTORY_LIST));
                assertFalse(showsOn(condition, "/plugins/servlet/embedded-crowd/directories/edit"));
                // The first link element's text is the item's target path, fetched with the
                // admin's logged-in session.
                assertEquals(200, admin.get(item.getElementsByTagName("link").item(0).getTextContent()).statusCode());
            }
        }
        try (TestHost host = TestHost.start("jira")) {
            // Only the first item's condition is checked on the issue tracker host, and it must
            // hide on the same path, so the path alone does not decide.
            assertFalse(showsOn(condition(host, items.get(0)), DIRECTORY_LIST));
        }
    }

    /**
     * Parses the descriptor from the test classpath and keeps the web-item elements whose
     * condition names InjectActionsCondition by its full class name; items with no condition or
     * another class are skipped.
     */
    private static List<Element> injectedItems() throws Exception {
        final NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(BitbucketDirectoryActionsTest.class.getResourceAsStream("/atlassian-plugin.xml"))
                .getElementsByTagName("web-item");
        final List<Element> items = new ArrayList<>();
        for (int i = 0; i < all.getLength(); i++) {
            final Element item = (Element) all.item(i);
            final NodeList conditions = item.getElementsByTagName("condition");
            // Only the first nested condition element is compared, so an item listing this
            // condition second is not collected.
            if (conditions.getLength() > 0 && InjectActionsCondition.class.getName().equals(((Element) conditions.item(0)).getAttribute("class"))) {
                items.add(item);
            }
        }
        return items;
    }

    /** The condition as the host makes it from the item's descriptor entry. */
    private static InjectActionsCondition condition(TestHost host, Element item) {
        final Map<String, String> params = new HashMap<>();
        final NodeList list = item.getElementsByTagName("param");
        for (int i = 0; i < list.getLength(); i++) {
            // A repeated param name keeps its last value, since put overwrites.
            params.put(((Element) list.item(i)).getAttribute("name"), list.item(i).getTextContent());
        }
        // Made by the host rather than with new, so the condition gets the host's wiring before
        // init receives the params.
        final InjectActionsCondition condition = host.create(InjectActionsCondition.class);
        condition.init(params);
        return condition;
    }

    /** Whether the condition shows its item while the host serves a page at this path. */
    private static boolean showsOn(InjectActionsCondition condition, String path) {
        // The proxy answers getRequestURI with the given path and every other method with null, so
        // the condition is tested on the URI alone.
        final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> "getRequestURI".equals(method.getName()) ? path : null);
        // The condition's argument map below is empty, so the request placed in this context is
        // its only source for the path.
        HostRequestContext.set(request, null);
        try {
            return condition.shouldDisplay(Map.of());
        } finally {
            // Cleared in finally so an exception does not leave this request on the thread for the
            // next call.
            HostRequestContext.clear();
        }
    }
}
