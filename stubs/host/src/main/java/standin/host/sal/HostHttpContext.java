package standin.host.sal;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;

import com.atlassian.sal.api.web.context.HttpContext;

import standin.host.web.HostRequestContext;

/** Stand-in host: the HTTP context, i.e. the request and response the launcher serves on this thread. */
@Component
public class HostHttpContext implements HttpContext {
    @Override
    public HttpServletRequest getRequest() {
        return HostRequestContext.request();
    }

    @Override
    public HttpServletResponse getResponse() {
        return HostRequestContext.response();
    }
}
