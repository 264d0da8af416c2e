/*
 * Hooks the configuration update into the platform's plugin upgrade framework. The build number it
 * reports is derived from the running kSSO version. doUpgrade hands the work to
 * KssoUpdateManager.doUpdate and turns the messages it returns into upgrade messages.
 */
package org.obredor.atlaskerb.update;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import io.vavr.collection.List;

import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.update.data.UpdateMessage;
import org.obredor.atlaskerb.utils.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Upgrade task that runs the kSSO configuration update and reports the failed update messages.
 */
@Component
@ExportAsService({PluginUpgradeTask.class})
public class KssoUpdateTask implements PluginUpgradeTask {
    private static final Logger log = LoggerFactory.getLogger(KssoUpdateTask.class);

    private final KssoUpdateManager kssoUpdateManager;

    @Inject
    public KssoUpdateTask(KssoUpdateManager kssoUpdateManager) {
        this.kssoUpdateManager = kssoUpdateManager;
    }

    @Override
    public int getBuildNumber() {
        // When the running version cannot be read, the build number of an empty Version is
        // reported instead.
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

        // All-success results, and an empty message list, both produce an empty collection, so no
        // messages are reported.
        if (messages.forAll(UpdateMessage::isSuccess)) {
            return new ArrayList<>();
        } else {
            // Only FAILURE messages are returned, so other non-success codes such as
            // VERSION_CHANGE_FAILURE are dropped here. The cast holds because UpdateMessage
            // implements Message.
            return messages
                    .filter(UpdateMessage::isFailure)
                    .map(Message.class::cast)
                    .toJavaList();
        }
    }

    @Override
    public String getPluginKey() {
        return PluginKey.getPluginKey();
    }
}
