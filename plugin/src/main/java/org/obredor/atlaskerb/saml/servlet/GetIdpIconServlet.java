/*
 * Serves an identity provider's icon through a non-admin servlet, so any caller can fetch it. The
 * id is read from the request and its configuration looked up. findAndProvideIdpIcon then streams
 * either a stored icon file from the home directory's idp-icons folder, with a content type taken
 * from the file extension, or a bundled SVG chosen by the provider's kind. An unknown id gives
 * 404, and an IOException while serving is also turned into a 404.
 */
package org.obredor.atlaskerb.saml.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.obtetro.servlet.ServletOutputStreamFacade;
import com.obtetro.servlet.http.HttpServletFacade;
import com.obtetro.servlet.http.HttpServletRequestFacade;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import jakarta.inject.Inject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.obredor.atlaskerb.HomeDirectoryResolver;
import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * grant anonymous access using non-admin servlet
 */
@UnrestrictedAccess
public class GetIdpIconServlet extends HttpServletFacade {

    private final IdpConfManager idpConfManager;
    private final HomeDirectoryResolver homeDirectoryResolver;

    private final Logger log = LoggerFactory.getLogger(GetIdpIconServlet.class);

    @Inject
    public GetIdpIconServlet(RequireAdminServletDependencyBucket dependencies){
        this.idpConfManager = dependencies.getIdpConfManager();
        this.homeDirectoryResolver = dependencies.getKerbConfManager().getHomeDirectoryResolver();

    }

    @Override
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        String id = IdpConfManager.IdpServletUtil.getId(req);
        IdpConfiguration configuration = idpConfManager.getIdentityProviderById(id);

        // Any IOException from finding or streaming the icon becomes a 404; if sending that 404
        // also fails, the error is only logged and nothing is rethrown.
        try {
            this.findAndProvideIdpIcon(resp, configuration, id);
        } catch (IOException e) {
            try {
                resp.setContentType("text/html");
                resp.sendError(404);
            } catch (IOException ex) {
                log.error("Error while sending error response", ex);
            }
        }
    }

    private void findAndProvideIdpIcon(HttpServletResponseFacade resp, IdpConfiguration configuration, String id)
        throws IOException
    {
        // Unknown id: 404 with a text/html content type, matching the error path in doGetKsso.
        if (configuration == null) {
            resp.setContentType("text/html");
            resp.sendError(404);
            return;
        }

        // The response stream is taken once, before the branch, so the stored-file and
        // bundled-icon paths share the same copy helper.
        ServletOutputStreamFacade out = resp.getOutputStreamFacade();

        // Takes files in idp-icons named "<id>-icon" plus an extension, as IdpIconServlet stores
        // them. listFiles returns null when the directory is missing, which falls through to the
        // classpath default. listFiles gives no fixed order, so with several matches the chosen
        // file is not fixed.
        File[] iconFiles = new File(homeDirectoryResolver.getHomeDirectory()+"/idp-icons/"
        ).listFiles(pathname -> pathname.getName().startsWith(id + "-icon."));

        if (iconFiles != null && iconFiles.length > 0) {
            String iconPath = iconFiles[0].toString();
            // The file filter makes sure the name contains a dot. For example
            // ".../idp-icons/abc-icon.png" gives "png" and content type "image/png", while "svg"
            // is mapped to "svg+xml".
            String fileExtension = iconPath.substring(iconPath.lastIndexOf(".")+1);
            String imageType = "svg".equals(fileExtension) ? "svg+xml" : fileExtension;
            resp.setContentType("image/" + imageType);
            try (FileInputStream fin = new FileInputStream(iconPath)) {
                this.writeInputStreamToOutputStream(out, fin);
            }
        } else {
            // idp does not have icon - try the default from classpath
            String iconPath =
                "/images/svg/"+configuration.getKind()+".svg";
            String imageType = "svg+xml";
            resp.setContentType("image/" + imageType);

            try (InputStream fin = this.getClass().getResourceAsStream(iconPath)) {
                this.writeInputStreamToOutputStream(out, fin);
            }

        }
    }

    /**
     * Copies one byte at a time through buffered streams. The explicit bout.close() flushes the
     * buffered bytes, then closes the response stream, so nothing more can be written to the
     * response afterwards.
     */
    private void writeInputStreamToOutputStream(ServletOutputStreamFacade out, InputStream fin) throws IOException {
        try (BufferedInputStream bin = new BufferedInputStream(fin);
             BufferedOutputStream bout = new BufferedOutputStream(out)) {
            int ch = 0;
            while((ch = bin.read()) != -1) {
                bout.write(ch);
            }
            bin.close();
            fin.close();
            bout.close();
            out.close();
        }
    }
}
