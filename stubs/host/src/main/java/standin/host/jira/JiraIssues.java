package standin.host.jira;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.type.ProjectTypeKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Stand-in host, issue tracker: an in-memory store of issues with their comments and changes (the stand-in
 * has no pages to create issues; tests add them), searched with the one query form the plug-in uses,
 * the update date compared with a relative date: {@code updated >= -30d}.
 */
@Component
public class JiraIssues implements SearchService, JqlQueryParser, CommentManager, ChangeHistoryManager {
    private static final Pattern RELATIVE_DATE_CLAUSE = Pattern.compile("\\s*(updated)\\s*(>=|>|<=|<)\\s*-(\\d+)([mhdw])\\s*");

    private final Map<String, StoredIssue> issues = new ConcurrentHashMap<>();

    /** Adds an issue to a project of the given type (e.g. "service_desk", "software"). */
    public Issue addIssue(String key, String projectKey, String projectTypeKey, Date updated) {
        final StoredIssue issue = new StoredIssue(key, new StoredProject(projectKey, new ProjectTypeKey(projectTypeKey)), updated,
                new CopyOnWriteArrayList<>(), new CopyOnWriteArrayList<>());
        issues.put(key, issue);
        return issue;
    }

    /** Adds a comment by the user to the issue; the issue counts as updated then. */
    public void addComment(String issueKey, ApplicationUser author, Date created) {
        final StoredIssue issue = issues.get(issueKey);
        issue.comments().add(new StoredComment(issue, author, created));
        touch(issue, created);
    }

    /** Adds a change by the user (by key) to the issue; the issue counts as updated then. */
    public void addChange(String issueKey, String authorKey, Date performed) {
        final StoredIssue issue = issues.get(issueKey);
        issue.changes().add(new StoredChange(authorKey, performed));
        touch(issue, performed);
    }

    private void touch(StoredIssue issue, Date when) {
        if (issue.getUpdated() == null || issue.getUpdated().before(when)) {
            issues.put(issue.getKey(), new StoredIssue(issue.getKey(), issue.getProjectObject(), when, issue.comments(), issue.changes()));
        }
    }

    @Override
    public Query parseQuery(String jql) throws JqlParseException {
        final Matcher m = jql == null ? null : RELATIVE_DATE_CLAUSE.matcher(jql);
        if (m == null || !m.matches()) {
            throw new JqlParseException("Unsupported query: " + jql);
        }
        final Calendar calendar = Calendar.getInstance();
        final int amount = Integer.parseInt(m.group(3));
        switch (m.group(4)) {
            case "m" -> calendar.add(Calendar.MINUTE, -amount);
            case "h" -> calendar.add(Calendar.HOUR_OF_DAY, -amount);
            case "w" -> calendar.add(Calendar.WEEK_OF_YEAR, -amount);
            default -> calendar.add(Calendar.DATE, -amount);
        }
        return new Query(m.group(1), m.group(2), calendar.getTime(), jql);
    }

    @Override
    public SearchResults<Issue> search(ApplicationUser searcher, Query query, PagerFilter pager) throws SearchException {
        if (query == null) {
            throw new SearchException("No query");
        }
        // The searcher is ignored and every stored issue is matched; the host only returns issues
        // the searcher may browse.
        final List<Issue> found = new ArrayList<>();
        for (StoredIssue issue : issues.values()) {
            final Date value = issue.getUpdated();
            if (value != null && compare(value, query.getOperator(), query.getValue())) {
                found.add(issue);
            }
        }
        found.sort((a, b) -> b.getUpdated().compareTo(a.getUpdated()));
        final int from = Math.min(pager.getStart(), found.size());
        return new SearchResults<>(found.subList(from, (int) Math.min((long) from + pager.getMax(), found.size())));
    }

    private static boolean compare(Date value, String operator, Date limit) {
        final int c = value.compareTo(limit);
        return switch (operator) {
            case ">=" -> c >= 0;
            case ">" -> c > 0;
            case "<=" -> c <= 0;
            default -> c < 0;
        };
    }

    @Override
    public List<Comment> getCommentsForUserSince(Issue issue, ApplicationUser user, Date since) {
        final StoredIssue stored = issues.get(issue.getKey());
        final List<Comment> result = new ArrayList<>();
        if (stored != null) {
            // The user argument is ignored and only the creation date is tested; the host returns
            // only comments the user may see.
            stored.comments().stream().filter(c -> !c.getCreated().before(since)).forEach(result::add);
        }
        return result;
    }

    @Override
    public List<ChangeHistory> getChangeHistoriesSince(Issue issue, Date since) {
        final StoredIssue stored = issues.get(issue.getKey());
        final List<ChangeHistory> result = new ArrayList<>();
        if (stored != null) {
            stored.changes().stream().filter(c -> !c.getTimePerformed().before(since)).forEach(result::add);
        }
        return result;
    }

    private record StoredIssue(String getKey, Project getProjectObject, Date getUpdated, List<Comment> comments,
                               List<ChangeHistory> changes) implements Issue {
    }

    private record StoredProject(String getKey, ProjectTypeKey getProjectTypeKey) implements Project {
    }

    private record StoredComment(Issue issue, ApplicationUser getAuthorApplicationUser, Date getCreated) implements Comment {
    }

    private record StoredChange(String getAuthorKey, Date getTimePerformed) implements ChangeHistory {
    }
}
