package standin.host;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.Servlet;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.ext.Provider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.ContextProvider;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.host.web.HostPages;
import standin.host.web.HostRequestContext;
import standin.host.webresource.HostWebResourceManager;
import standin.host.web.WebPanel;

/**
 * Stand-in host launcher: does the host's part for the plug-in. It builds a Spring context with the host
 * services (package standin.host) and the plug-in's components, then serves the host's login pages and the
 * plug-in's servlets, filters, REST modules and web resources, as its descriptor /atlassian-plugin.xml declares them,
 * from embedded Jetty.
 */
public final class Launcher {
    /** The packages of the plug-in's own components. */
    private static final String[] PLUGIN_PACKAGES = {"org.obredor", "com.obtetro", "com.valvotra", "org.evletor"};
    /** The order of the host's filter locations. */
    private static final List<String> FILTER_LOCATIONS = List.of("after-encoding", "before-login", "before-decoration", "before-dispatch");

    private final Server server;
    private final AnnotationConfigApplicationContext context;

    private Launcher(Server server, AnnotationConfigApplicationContext context) {
        this.server = server;
        this.context = context;
    }

    public static void main(String[] args) throws Exception {
        start(context -> {
        }).server.join();
    }

    /**
     * Starts the host. The customizer sees the context before it is refreshed; tests use it to register
     * beans of their own in place of the host's.
     */
    public static Launcher start(Consumer<AnnotationConfigApplicationContext> customizer) throws Exception {
        new File(Settings.home()).mkdirs();
        // The host's own log directory under its local home (the wiki and the build server "logs", the others "log").
        new File(System.getProperty("host.localHome", Settings.home()), Set.of("conf", "bamboo").contains(Settings.platformId()) ? "logs" : "log").mkdirs();
        final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.setAllowBeanDefinitionOverriding(true);
        context.scan("standin.host");
        final ClassPathBeanDefinitionScanner pluginScanner = new ClassPathBeanDefinitionScanner(context);
        productComponentAnnotation().ifPresent(type -> pluginScanner.addIncludeFilter(new AnnotationTypeFilter(type)));
        pluginScanner.scan(PLUGIN_PACKAGES);
        customizer.accept(context);
        HostContext.set(context);
        context.refresh();
        // Lifecycle-aware beans get onStart here, right after the context refresh and before Jetty
        // listens; stop() only stops Jetty and closes the context, with no further lifecycle call.
        startLifecycle(context);

        final Document descriptor = readDescriptor();
        final ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        handler.addFilter(new FilterHolder(new RequestContextFilter()), "/*", EnumSet.allOf(DispatcherType.class));
        addPluginFilters(descriptor, handler, context.getAutowireCapableBeanFactory());
        addPluginServlets(descriptor, handler, context.getAutowireCapableBeanFactory());
        addRestModules(descriptor, handler, context.getAutowireCapableBeanFactory());
        addWebResources(descriptor, handler, context.getBean(HostWebResourceManager.class));
        HostPages.register(handler, context, webPanels(descriptor, context.getAutowireCapableBeanFactory()));
        // host session listeners (e.g. the products' own logged-in-user attributes)
        context.getBeansOfType(jakarta.servlet.http.HttpSessionAttributeListener.class).values().forEach(handler::addEventListener);

        final Server server = new Server();
        final ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(Settings.port());
        server.addConnector(connector);
        server.setHandler(handler);
        server.start();
        return new Launcher(server, context);
    }

    public void stop() throws Exception {
        server.stop();
        context.close();
    }

    public AnnotationConfigApplicationContext context() {
        return context;
    }

    /** The port the host listens on (Settings.port(), or the one chosen when that is 0). */
    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @SuppressWarnings("unchecked")
    private static java.util.Optional<Class<? extends Annotation>> productComponentAnnotation() {
        final String name = switch (Settings.platformId()) {
            case "jira" -> "JiraComponent";
            case "conf" -> "ConfluenceComponent";
            case "bitbucket" -> "BitbucketComponent";
            case "bamboo" -> "BambooComponent";
            default -> null;
        };
        try {
            return java.util.Optional.of((Class<? extends Annotation>) Class.forName("com.atlassian.plugin.spring.scanner.annotation.component." + name));
        } catch (ClassNotFoundException | NullPointerException e) {
            return java.util.Optional.empty();
        }
    }

    /** The loader of the plug-in's classes: the PluginClassLoader when the JVM runs with it, else the system loader. */
    private static ClassLoader pluginLoader() {
        // Plug-in classes always come from the system class loader here, not from a per-plug-in
        // OSGi bundle loader as in a real host, so plug-in and host classes share one class path.
        return ClassLoader.getSystemClassLoader();
    }

    /** The host tells lifecycle-aware components that it has started. */
    private static void startLifecycle(AnnotationConfigApplicationContext context) throws Exception {
        final Class<?> lifecycleAware;
        try {
            lifecycleAware = Class.forName("com.atlassian.sal.api.lifecycle.LifecycleAware");
        } catch (ClassNotFoundException e) {
            return;
        }
        for (Object bean : context.getBeansOfType(lifecycleAware).values()) {
            lifecycleAware.getMethod("onStart").invoke(bean);
        }
    }

    private static Document readDescriptor() throws Exception {
        try (InputStream in = Launcher.class.getResourceAsStream("/atlassian-plugin.xml")) {
            if (in == null) {
                throw new IllegalStateException("No /atlassian-plugin.xml on the class path: the plug-in jar is missing");
            }
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(in);
        }
    }

    private static List<Element> modules(Document descriptor, String name) {
        final List<Element> result = new ArrayList<>();
        final NodeList nodes = descriptor.getDocumentElement().getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    private static List<String> texts(Element module, String name) {
        final List<String> result = new ArrayList<>();
        final NodeList nodes = module.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add(nodes.item(i).getTextContent().trim());
        }
        return result;
    }

    private static Object create(AutowireCapableBeanFactory factory, Element module) throws ClassNotFoundException {
        return factory.createBean(Class.forName(module.getAttribute("class"), true, pluginLoader()));
    }

    /** A url-pattern as a regular expression: '*' stands for any characters, wherever it is. */
    private static java.util.regex.Pattern wildcard(String pattern) {
        final StringBuilder regex = new StringBuilder();
        for (String part : pattern.split("\\*", -1)) {
            regex.append(regex.length() == 0 ? "" : ".*").append(java.util.regex.Pattern.quote(part));
        }
        return java.util.regex.Pattern.compile(regex.toString());
    }

    private static int weight(Element module) {
        return module.getAttribute("weight").isEmpty() ? 100 : Integer.parseInt(module.getAttribute("weight"));
    }

    private static void initParams(Element module, java.util.function.BiConsumer<String, String> setter) {
        final NodeList params = module.getElementsByTagName("init-param");
        for (int i = 0; i < params.getLength(); i++) {
            final Element param = (Element) params.item(i);
            setter.accept(texts(param, "param-name").get(0), texts(param, "param-value").get(0));
        }
    }

    private static void addPluginFilters(Document descriptor, ServletContextHandler handler, AutowireCapableBeanFactory factory) throws Exception {
        final List<Element> filters = modules(descriptor, "servlet-filter");
        // A location that is missing or not in FILTER_LOCATIONS gives index -1, so that filter
        // runs before every after-encoding filter. The plug-in framework instead treats a filter
        // without a location as before-dispatch.
        filters.sort(Comparator.<Element>comparingInt(f -> FILTER_LOCATIONS.indexOf(f.getAttribute("location")))
                .thenComparingInt(Launcher::weight));
        for (Element module : filters) {
            final Filter filter = (Filter) create(factory, module);
            final FilterHolder holder = new FilterHolder(filter);
            holder.setName(module.getAttribute("key"));
            initParams(module, holder::setInitParameter);
            final EnumSet<DispatcherType> dispatchers = EnumSet.noneOf(DispatcherType.class);
            texts(module, "dispatcher").forEach(d -> dispatchers.add(DispatcherType.valueOf(d)));
            for (String pattern : texts(module, "url-pattern")) {
                final int star = pattern.indexOf('*');
                if (star > 0 && star < pattern.length() - 1) {
                    // like the host, '*' may stand inside a pattern: the filter sees only the paths that match it
                    final java.util.regex.Pattern regex = wildcard(pattern);
                    handler.getServletHandler().addFilter(holder);
                    handler.addFilter(new FilterHolder(new HttpFilter() {
                        @Override
                        protected void doFilter(HttpServletRequest req, HttpServletResponse res, jakarta.servlet.FilterChain chain)
                                throws IOException, jakarta.servlet.ServletException {
                            if (regex.matcher(req.getRequestURI().substring(req.getContextPath().length())).matches()) {
                                filter.doFilter(req, res, chain);
                            } else {
                                chain.doFilter(req, res);
                            }
                        }
                    }), pattern.substring(0, pattern.lastIndexOf('/', star) + 1) + "*", dispatchers.isEmpty() ? EnumSet.of(DispatcherType.REQUEST) : dispatchers);
                } else {
                    handler.addFilter(holder, pattern, dispatchers.isEmpty() ? EnumSet.of(DispatcherType.REQUEST) : dispatchers);
                }
            }
        }
    }

    /** The plug-in's web panels, by weight; the host's pages render those of their location. */
    private static List<WebPanel> webPanels(Document descriptor, AutowireCapableBeanFactory factory) throws Exception {
        final List<WebPanel> panels = new ArrayList<>();
        for (Element module : modules(descriptor, "web-panel")) {
            final Element resource = (Element) module.getElementsByTagName("resource").item(0);
            final Element condition = (Element) module.getElementsByTagName("condition").item(0);
            final Element contextProvider = (Element) module.getElementsByTagName("context-provider").item(0);
            // Only the location of the panel's first resource element is read, whatever its type,
            // and any class attribute of the web-panel itself is ignored.
            panels.add(new WebPanel(module.getAttribute("location"), weight(module), resource.getAttribute("location"),
                    condition == null ? null : withParams((Condition) create(factory, condition), condition, Condition::init),
                    contextProvider == null ? null : withParams((ContextProvider) create(factory, contextProvider), contextProvider, ContextProvider::init)));
        }
        panels.sort(Comparator.comparingInt(WebPanel::weight));
        return panels;
    }

    /** Initialises a condition or context provider with its module's param elements. */
    private static <T> T withParams(T object, Element module, java.util.function.BiConsumer<T, java.util.Map<String, String>> init) {
        final java.util.Map<String, String> params = new java.util.HashMap<>();
        final NodeList nodes = module.getElementsByTagName("param");
        for (int i = 0; i < nodes.getLength(); i++) {
            params.put(((Element) nodes.item(i)).getAttribute("name"), nodes.item(i).getTextContent().trim());
        }
        init.accept(object, params);
        return object;
    }

    /**
     * Like the host, plug-in servlets are found by their url-patterns below /plugins/servlet, where '*' may stand
     * anywhere in a pattern, and see the servlet path /plugins/servlet and the rest of the path as path info.
     */
    private static void addPluginServlets(Document descriptor, ServletContextHandler handler, AutowireCapableBeanFactory factory) throws Exception {
        final List<java.util.Map.Entry<java.util.regex.Pattern, ServletHolder>> mappings = new ArrayList<>();
        for (Element module : modules(descriptor, "servlet")) {
            final ServletHolder holder = new ServletHolder((Servlet) create(factory, module));
            holder.setName(module.getAttribute("key"));
            holder.setInitOrder(0);
            initParams(module, holder::setInitParameter);
            handler.getServletHandler().addServlet(holder);
            for (String pattern : texts(module, "url-pattern")) {
                mappings.add(java.util.Map.entry(wildcard(pattern), holder));
            }
        }
        // exact patterns first, then the longer (more specific) ones
        mappings.sort(Comparator.comparing((java.util.Map.Entry<java.util.regex.Pattern, ServletHolder> m) -> m.getKey().pattern().contains(".*"))
                .thenComparing(m -> -m.getKey().pattern().length()));
        handler.addServlet(new ServletHolder("plugin-servlets", new jakarta.servlet.http.HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) throws jakarta.servlet.ServletException, IOException {
                final String path = req.getRequestURI().substring(req.getContextPath().length() + "/plugins/servlet".length());
                for (java.util.Map.Entry<java.util.regex.Pattern, ServletHolder> mapping : mappings) {
                    if (mapping.getKey().matcher(path).matches()) {
                        mapping.getValue().getServlet().service(new jakarta.servlet.http.HttpServletRequestWrapper(req) {
                            @Override
                            public String getServletPath() {
                                return "/plugins/servlet";
                            }

                            @Override
                            public String getPathInfo() {
                                return path;
                            }
                        }, res);
                        return;
                    }
                }
                res.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }), "/plugins/servlet/*");
    }

    /** Each REST module serves the resources and providers of its packages at /rest/(path)/(version). */
    private static void addRestModules(Document descriptor, ServletContextHandler handler, AutowireCapableBeanFactory factory) throws Exception {
        for (Element module : modules(descriptor, "rest")) {
            final ResourceConfig config = new ResourceConfig();
            final ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.setResourceLoader(new org.springframework.core.io.DefaultResourceLoader(pluginLoader()));
            scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
            scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
            for (String pkg : texts(module, "package")) {
                for (BeanDefinition candidate : scanner.findCandidateComponents(pkg)) {
                    config.register(factory.createBean(Class.forName(candidate.getBeanClassName(), true, pluginLoader())));
                }
            }
            final ServletHolder holder = new ServletHolder(new ServletContainer(config));
            holder.setName(module.getAttribute("key"));
            // Only the version named in the descriptor is mapped; unlike the Atlassian REST
            // module, no /rest/(path)/latest alias is served.
            handler.addServlet(holder, "/rest" + module.getAttribute("path") + "/" + module.getAttribute("version") + "/*");
        }
    }

    /** The download resources of each web-resource module, which the web resource manager includes and serves. */
    private static void addWebResources(Document descriptor, ServletContextHandler handler, HostWebResourceManager webResources) {
        for (Element module : modules(descriptor, "web-resource")) {
            final NodeList resources = module.getElementsByTagName("resource");
            for (int i = 0; i < resources.getLength(); i++) {
                final Element resource = (Element) resources.item(i);
                // Every resource element of the module is registered whatever its type attribute,
                // and web-resource dependencies, contexts, conditions and transformations are not
                // read.
                webResources.addResource(descriptor.getDocumentElement().getAttribute("key") + ":" + module.getAttribute("key"),
                        resource.getAttribute("name"), resource.getAttribute("location"));
            }
        }
        handler.addServlet(new ServletHolder("host-web-resources", webResources.servlet()), HostWebResourceManager.PATH + "/*");
    }

    /** Outermost filter: makes the request known to the host services on this thread, and gives the browser its XSRF token cookie. */
    private static final class RequestContextFilter extends HttpFilter {
        @Override
        protected void doFilter(HttpServletRequest req, HttpServletResponse res, jakarta.servlet.FilterChain chain)
                throws IOException, jakarta.servlet.ServletException {
            final HttpServletRequest outerRequest = HostRequestContext.request();
            final HttpServletResponse outerResponse = HostRequestContext.response();
            HostRequestContext.set(req, res);
            final standin.host.sal.HostXsrfTokens xsrfTokens = HostContext.getComponent(standin.host.sal.HostXsrfTokens.class);
            if (xsrfTokens != null) {
                xsrfTokens.getXsrfToken(req, res, true);
            }
            try {
                chain.doFilter(req, res);
            } finally {
                if (outerRequest == null) {
                    HostRequestContext.clear();
                } else {
                    HostRequestContext.set(outerRequest, outerResponse);
                }
            }
        }
    }
}
