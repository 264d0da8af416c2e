/*
 * Rewrites an edit-user-profile page as it is written out, so that users for whom
 * AvoidNameEmailChange.isUserInCloudDirectory returns true cannot change their username, full name
 * or email there. doFilterKsso hands the chain a response wrapper whose getWriter returns a writer
 * that inspects each chunk of text written to it. For a matching chunk, getUsernameFromForm
 * extracts the edited username, the UserManager resolves it to a profile and the directory check
 * runs on that profile. If the check passes, the chunk gains an info notice and read-only, greyed
 * inputs. Every chunk, changed or not, is then written as UTF-8 bytes to the underlying response's
 * output stream.
 */
package org.obredor.atlaskerb.intercept.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.obtetro.servlet.FilterChainFacade;
import com.obtetro.servlet.FilterConfigFacade;
import com.obtetro.servlet.FilterFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;
import com.obtetro.servlet.http.util.FacadeWrappingPolicy;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.obredor.atlaskerb.AvoidNameEmailChange;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.connector.ConnectorConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.scim.ScimConfManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UnrestrictedAccess
public class JiraAvoidEditProfileAdminFilter extends FilterFacade
{
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * Host and configuration services taken from the dependency bucket; they are only passed
     * through to AvoidNameEmailChange.isUserInCloudDirectory.
     */
    HostApp hostApp;
    ScimConfManager scimConfManager;
    ConnectorConfManager connectorConfManager;
    /**
     * Resolves the username found in the form to a profile; a name it cannot resolve leaves the
     * page unchanged.
     */
    UserManager userManager;

    public JiraAvoidEditProfileAdminFilter(RequireAdminServletDependencyBucket bucket)
    {
        this.hostApp = bucket.getHostApp();
        this.scimConfManager = bucket.getScimConfManager();
        this.connectorConfManager = bucket.getConnectorConfManager();
        this.userManager = bucket.getUserManager();
    }

    public void destroy()
    {

    }

    public void initKssoFilter(FilterConfigFacade filterConfig)
    {

    }

    public void doFilterKsso(HttpServletRequestFacade request, HttpServletResponseFacade response, FilterChainFacade chain) throws IOException
    {
        // Only getWriter is overridden, so only text rendered through it is inspected; each call
        // returns a fresh PrintWriter around a new filtering writer.
        HttpServletResponseFacade wrapper = new HttpServletResponseFacade(response, FacadeWrappingPolicy.KEEP_WRAPPED)
        {
            @Override
            public PrintWriter getWriter() throws IOException
            {
                return new PrintWriter(new Writer()
                {
                    public void write(@NotNull char[] cbuf, int off, int len) throws IOException
                    {
                        // Each write call sees only its own chunk, so the marker, the username
                        // input and the form tags must arrive in the same write for the rewrite to
                        // happen.
                        String formContent = new String(cbuf, off, len);
                        try {
                            if (formContent.contains(">Edit user profile")) {
                                String username = getUsernameFromForm(formContent);
                                if (username != null && userManager.getUserProfile(username)!=null) {
                                    log.debug("Edit profile page is set to read-only");
                                    final UserProfile userEdited = userManager.getUserProfile(username);
                                    if (userEdited != null &&
                                            AvoidNameEmailChange.isUserInCloudDirectory(userEdited, hostApp, scimConfManager, connectorConfManager))
                                    {
                                        // Show a notice and make the user fields read-only
                                        formContent = formContent.replace("<form ", "<div style=\"margin-left:20px;margin-right:20px\" class=\"aui-message aui-message-info\">You cannot edit properties as they are stored in a read-only user directory.</div><form ");
                                        // String.replace changes every occurrence in the chunk, so
                                        // each username, fullname and email input gets readonly
                                        // and a disabled-style background, with the CSS variable
                                        // falling back to lightgray.
                                        formContent = formContent.replace("name=\"username\"", "name=\"username\" readonly style=\"background-color: var(--aui-form-disabled-field-bg-color, lightgray)\"");
                                        formContent = formContent.replace("name=\"fullname\"", "name=\"fullname\" readonly style=\"background-color: var(--aui-form-disabled-field-bg-color, lightgray)\"");
                                        formContent = formContent.replace("name=\"email\"", "name=\"email\" readonly style=\"background-color: var(--aui-form-disabled-field-bg-color, lightgray)\"");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A failed lookup or directory check is only logged, and the chunk is
                            // still written below without changes.
                            log.error("Error in JiraAvoidEditProfileAdminFilter", e);
                        }
                        // Bytes go straight to the wrapped response's output stream, encoded as
                        // UTF-8 whatever charset the response declares.
                        getResponse().getOutputStream().write(formContent.getBytes(StandardCharsets.UTF_8));
                    }

                    // Flush and close only log and never touch the underlying output stream.
                    public void flush() throws IOException
                    {
                        log.debug("Flushing requested");
                    }

                    public void close() throws IOException
                    {
                        log.debug("Closing requested");
                    }
                });
            }
        };
        // The request is rewrapped with HttpServletRequestFacade.of, while the response is the
        // wrapper above, so downstream rendering writes through the filtering writer.
        chain.doFilterKsso(HttpServletRequestFacade.of(request), wrapper);
    }

    private String getUsernameFromForm(String content)
    {
        String username = null;
        // Needs name before value inside one input tag: <input type="text" name="username"
        // value="jdoe"> yields jdoe, while a tag with value ahead of name does not match and null
        // is returned; only the first match is used.
        Pattern pattern = Pattern.compile("<input[^>]*name=\"username\"[^>]*value=\"([^\"]*)\"[^>]*>");
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            username = matcher.group(1);
            log.debug("Found username: " + username);
        } else {
            log.debug("Username not found");
        }
        return username;
    }
}
