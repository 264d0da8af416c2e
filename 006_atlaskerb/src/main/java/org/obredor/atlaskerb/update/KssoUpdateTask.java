/*
 * Registers the configuration migration as a SAL plugin upgrade task, exported as a
 * PluginUpgradeTask service under the key from PluginKey. Its build number comes from the running
 * version. doUpgrade hands the work to KssoUpdateManager.doUpdate and turns the result into the
 * message collection the upgrade framework expects.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(PluginUpgradeTask.class)
public class KssoUpdateTask implements PluginUpgradeTask {

    private final static Logger log = LoggerFactory.getLogger(KssoUpdateTask.class);
    private final KssoUpdateManager kssoUpdateManager;

    @Inject
    public KssoUpdateTask(final KssoUpdateManager kssoUpdateManager) {
        this.kssoUpdateManager = kssoUpdateManager;
    }

    @Override
    public int getBuildNumber() {
        // Derived from the running version on each call, so the task's build number follows
        // whichever version is installed.
        return KerbConfManager.getRunningKssoVersion().buildNumber();
    }

    @Override
    public String getShortDescription() {
        return "Configuration update routine for Obredor SSO Enterprise";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        log.info("Running Obredor SSO Enterprise configuration update task...");
        List<UpdateMessage> messages = kssoUpdateManager.doUpdate();

        // Only failed updates are reported back as messages
        if (messages.forAll(UpdateMessage::isSuccess)) {
            return new ArrayList<>();
        } else {
            // Only messages whose isFailure is true are returned, each cast to Message; success
            // entries are dropped.
            return messages.filter(UpdateMessage::isFailure).map(i -> (Message) i).toJavaList();
        }
    }

    @Override
    public String getPluginKey() {
        return PluginKey.getPluginKey();
    }

}
