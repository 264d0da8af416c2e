/*
 * Registers a SAL plugin upgrade task that runs the configuration update from
 * KssoUpdateManagerCleanup. The host gets a build number derived from the running plugin version.
 * On upgrade, only failure messages are passed back, and an empty collection signals success.
 */
package org.obredor.atlaskerb.update;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import io.vavr.collection.List;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.update.data.UpdateMessage;
import org.obredor.atlaskerb.utils.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(PluginUpgradeTask.class)
public class KssoUpdateTask implements PluginUpgradeTask {

    private final KssoUpdateManagerCleanup kssoUpdateManager;
    private static final Logger log = LoggerFactory.getLogger(KssoUpdateTask.class);

    @Inject
    public KssoUpdateTask(KssoUpdateManagerCleanup kssoUpdateManager) {
        this.kssoUpdateManager = kssoUpdateManager;
    }

    @Override
    public int getBuildNumber() {
        // When the running version is unknown, the build number of an empty Version is used
        // instead.
        return KerbConfManager.getRunningKssoVersion().map(Version::buildNumber).getOrElse(Version.empty().buildNumber());
    }

    @Override
    public String getShortDescription() {
        return "Configuration update routine for Obredor SSO Enterprise";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        log.info("Running Obredor SSO Enterprise configuration update task...");
        List<UpdateMessage> messages = kssoUpdateManager.doUpdate();

        // An empty list tells the host the upgrade succeeded.
        if (messages.forAll(UpdateMessage::isSuccess)) {
            return new ArrayList<>();
        }
        // Only failures are returned, each cast to the SAL Message type.
        return messages.filter(UpdateMessage::isFailure).map(Message.class::cast).toJavaList();
    }

    @Override
    public String getPluginKey() {
        return PluginKey.getPluginKey();
    }
}
