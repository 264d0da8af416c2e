package org.obredor.atlaskerb.testhost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.FormElement;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.UserTemplate;

import standin.host.Launcher;
import standin.host.crowd.EmbeddedDirectoryManager;
import standin.host.sal.HostWebSudoManager;
import standin.host.web.HostPages;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Test helper: the stand-in host with the plug-in, started on a free port with a fresh home directory. */
public final class TestHost implements AutoCloseable {
    public static final String ADMIN = "admin";
    public static final String ADMIN_PASSWORD = "admin-secret";

    private final Launcher launcher;
    private final String baseUrl;
    private final Consumer<AnnotationConfigApplicationContext> customizer;

    private TestHost(Launcher launcher, Consumer<AnnotationConfigApplicationContext> customizer) {
        this.launcher = launcher;
        this.customizer = customizer;
        this.baseUrl = "http://localhost:" + launcher.port();
        System.setProperty("host.baseUrl", baseUrl);
    }

    public static TestHost start(String platformId) throws Exception {
        return start(platformId, context -> {
        });
    }

    /** The customizer may register beans that replace the host's (tests alone do that). */
    public static TestHost start(String platformId, Consumer<AnnotationConfigApplicationContext> customizer) throws Exception {
        final Path home = Files.createTempDirectory("host-home");
        System.setProperty("host.home", home.toString());
        System.setProperty("host.port", "0");
        System.setProperty("host.platform", platformId);
        System.setProperty("host.admin", ADMIN);
        System.setProperty("host.adminPassword", ADMIN_PASSWORD);
        System.clearProperty("host.baseUrl");
        return new TestHost(Launcher.start(customizer), customizer);
    }

    /** Stops this host and starts it again on the same home directory (as after a plug-in update), with the same customizer. */
    public TestHost restart() throws Exception {
        close();
        System.setProperty("host.port", "0");
        System.clearProperty("host.baseUrl");
        return new TestHost(Launcher.start(customizer), customizer);
    }

    public String url(String path) {
        return baseUrl + path;
    }

    public <T> T bean(Class<T> type) {
        return launcher.context().getBean(type);
    }

    /** A plug-in module object (condition, context provider), made and autowired as the host makes descriptor modules. */
    public <T> T create(Class<T> type) {
        return launcher.context().getAutowireCapableBeanFactory().createBean(type);
    }

    /** Adds a user with a password to the host's internal directory, in the given groups (which it creates). */
    public void addUser(String name, String password, String... groups) throws Exception {
        final EmbeddedDirectoryManager directories = bean(EmbeddedDirectoryManager.class);
        final long directoryId = directories.findDirectoryByName("Internal directory").getId();
        final UserTemplate user = new UserTemplate(name, directoryId);
        user.setActive(true);
        user.setEmailAddress(name + "@example.com");
        directories.addUser(directoryId, user, new PasswordCredential(password));
        for (String group : groups) {
            try {
                directories.findGroupByName(directoryId, group);
            } catch (Exception notThere) {
                directories.addGroup(directoryId, new GroupTemplate(group, directoryId));
            }
            directories.addUserToGroup(directoryId, name, group);
        }
    }

    /** A browser: keeps its cookies, follows no redirects. */
    public Browser browser() {
        return new Browser();
    }

    @Override
    public void close() throws Exception {
        launcher.stop();
    }

    public final class Browser {
        private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
                .followRedirects(HttpClient.Redirect.NEVER).build();

        public HttpResponse<String> get(String path, String... headers) throws IOException, InterruptedException {
            final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path))).GET();
            if (headers.length > 0) {
                request.headers(headers);
            }
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }

        public HttpResponse<String> post(String path, Map<String, String> form, String... headers) throws IOException, InterruptedException {
            final String body = form.entrySet().stream()
                    .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&"));
            final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path)))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("Origin", baseUrl)
                    .POST(HttpRequest.BodyPublishers.ofString(body));
            if (headers.length > 0) {
                request.headers(headers);
            }
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }

        public HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }

        /** Logs in on the host's login page. */
        public HttpResponse<String> login(String loginPage, String username, String password) throws IOException, InterruptedException {
            return post(loginPage, Map.of("os_username", username, "os_password", password, "os_destination", "/"));
        }

        /** Logs in on the host's login page and passes the host's web sudo, as an admin does before admin pages. */
        public void loginAsAdmin() throws IOException, InterruptedException {
            login(HostPages.loginPage(), ADMIN, ADMIN_PASSWORD);
            post(HostWebSudoManager.authenticatePath(), Map.of("webSudoPassword", ADMIN_PASSWORD, "webSudoDestination", "/"));
        }

        /** Submits the page's form with the krb_token of the page as rendered (its GET must answer 200), as a browser would. */
        public HttpResponse<String> submit(String path, Map<String, String> fields) throws IOException, InterruptedException {
            final Map<String, String> form = new HashMap<>(fields);
            form.put("krb_token", renderedToken(path));
            return post(path, form);
        }

        /** Submits the page's n-th form as rendered, as a browser sends it unchanged: filled fields, ticked boxes, chosen options. */
        public HttpResponse<String> resubmit(String path, int form) throws IOException, InterruptedException {
            return post(path, formData(path, forms -> forms.get(form)));
        }

        /** The same for a multipart form; files are given as field name to content. */
        public HttpResponse<String> submitMultipart(String path, Map<String, String> fields, Map<String, byte[]> files)
                throws IOException, InterruptedException {
            final String boundary = "----krb" + System.nanoTime();
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            final Map<String, String> form = new HashMap<>(fields);
            form.put("krb_token", renderedToken(path));
            for (Map.Entry<String, String> field : form.entrySet()) {
                body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
                        + field.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\"upload.keytab\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                body.writeBytes(file.getValue());
                body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return send(HttpRequest.newBuilder(URI.create(url(path)))
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .header("Origin", baseUrl)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
        }

        private String renderedToken(String path) throws IOException, InterruptedException {
            final HttpResponse<String> page = get(path.replaceAll("\\?.*", ""));
            assertEquals(200, page.statusCode(), path + ": " + page.body());
            return csrfToken(page.body());
        }

        /** The fields that a page's first form holding a field of the given name posts as rendered (as a browser sends them). */
        public Map<String, String> formFields(String path, String field) throws IOException, InterruptedException {
            return formData(path, forms -> forms.stream().filter(form -> !form.select("[name=" + field + "]").isEmpty()).findFirst()
                    .orElseThrow(() -> new AssertionError(path + " has no form with " + field)));
        }

        private Map<String, String> formData(String path, java.util.function.Function<java.util.List<FormElement>, FormElement> choice)
                throws IOException, InterruptedException {
            final HttpResponse<String> page = get(path);
            assertEquals(200, page.statusCode(), path + ": " + page.body());
            final Map<String, String> fields = new HashMap<>();
            final Document document = Jsoup.parse(page.body());
            document.select("option:not([value])").forEach(option -> option.attr("value", option.text())); // a browser posts the text
            choice.apply(document.forms()).formData().forEach(pair -> fields.put(pair.key(), pair.value()));
            return fields;
        }

        /** Posts that form as rendered, with the given fields put over it (a null value leaves a field out). */
        public HttpResponse<String> submitForm(String path, String field, Map<String, String> changes) throws IOException, InterruptedException {
            final Map<String, String> form = formFields(path, field);
            changes.forEach((name, value) -> {
                if (value == null) {
                    form.remove(name);
                } else {
                    form.put(name, value);
                }
            });
            return post(path, form);
        }

        /** The krb_token value of a rendered admin form. */
        public String csrfToken(String page) {
            final Matcher matcher = Pattern.compile("name=\"krb_token\"\\s+value=\"([^\"]*)\"").matcher(page);
            return matcher.find() ? matcher.group(1) : null;
        }
    }
}
