package com.atlassian.bitbucket.scm.http;

import com.atlassian.bitbucket.repository.Repository;

import java.util.Locale;

/** Stand-in for the git server's repository URL part: "<project key>/<repository slug>". */
public final class RepositoryUrlFragment {
    private final String projectKey;
    private final String slug;

    private RepositoryUrlFragment(String projectKey, String slug) {
        this.projectKey = projectKey;
        this.slug = slug;
    }

    public static RepositoryUrlFragment fromRepository(Repository repository) {
        return new RepositoryUrlFragment(repository.getProject().getKey(), repository.getSlug());
    }

    /** The repository's path under the given prefix, e.g. "/scm/proj/repo". */
    public String toPath(String prefix) {
        String base = prefix.endsWith("/") ? prefix.substring(0, prefix.length() - 1) : prefix;
        return base + "/" + projectKey.toLowerCase(Locale.ROOT) + "/" + slug;
    }
}
