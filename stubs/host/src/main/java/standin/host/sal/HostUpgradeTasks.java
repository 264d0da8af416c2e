package standin.host.sal;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

/**
 * Stand-in host: plug-in upgrade tasks. When the context has started, each upgrade task bean whose
 * build number is above the one stored for its plug-in runs, in build-number order; the stored
 * number moves on after each successful task. A failed task stops the later ones.
 */
@Component
public class HostUpgradeTasks implements SmartInitializingSingleton {
    private static final Logger log = LoggerFactory.getLogger(HostUpgradeTasks.class);
    static final String BUILD_KEY = "standin.host.upgrade.build";

    private final ApplicationContext context;
    private final HostPluginSettingsFactory settingsFactory;

    public HostUpgradeTasks(ApplicationContext context, HostPluginSettingsFactory settingsFactory) {
        this.context = context;
        this.settingsFactory = settingsFactory;
    }

    @Override
    public void afterSingletonsInstantiated() {
        // All plug-ins' tasks form one list ordered by build number alone, so a failing task also
        // stops later tasks of other plug-ins; SAL's upgrade manager runs each plug-in's tasks as
        // its own group.
        final List<PluginUpgradeTask> tasks = context.getBeansOfType(PluginUpgradeTask.class).values().stream()
                .sorted(Comparator.comparingInt(PluginUpgradeTask::getBuildNumber)).toList();
        for (PluginUpgradeTask task : tasks) {
            final PluginSettings settings = settingsFactory.createSettingsForKey(task.getPluginKey());
            final Object stored = settings.get(BUILD_KEY);
            if (stored != null && Integer.parseInt(stored.toString()) >= task.getBuildNumber()) {
                continue;
            }
            try {
                final Collection<Message> errors = task.doUpgrade();
                if (errors != null && !errors.isEmpty()) {
                    errors.forEach(m -> log.error("Upgrade task {} ({}): {}", task.getBuildNumber(), task.getShortDescription(), m.getKey()));
                    return;
                }
                settings.put(BUILD_KEY, String.valueOf(task.getBuildNumber()));
                log.info("Upgrade task {} ({}) done", task.getBuildNumber(), task.getShortDescription());
            } catch (Exception e) {
                log.error("Upgrade task {} ({}) failed", task.getBuildNumber(), task.getShortDescription(), e);
                return;
            }
        }
    }
}
