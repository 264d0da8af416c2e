/*
 * Registers a framework plugin upgrade task that delegates to KssoUpgradeManager. Its build number
 * comes from the running version, and doUpgrade reports problems back as framework messages.
 */
package org.obredor.atlaskerb.upgrade;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import io.vavr.collection.List;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.PluginKey;
import org.obredor.atlaskerb.upgrade.data.UpgradeMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(PluginUpgradeTask.class)
public class KssoUpgradeTask implements PluginUpgradeTask {

    private static final Logger log = LoggerFactory.getLogger(KssoUpgradeTask.class);
    private final KssoUpgradeManager kssoUpgradeManager;

    @Inject
    public KssoUpgradeTask(KssoUpgradeManager kssoUpgradeManager){
        this.kssoUpgradeManager = kssoUpgradeManager;
    }

    @Override
    public int getBuildNumber() {
        // The build number is derived from the running plugin version, so each release yields this
        // task's build number.
        return KerbConfManager.getRunningKssoVersion().buildNumber();
    }

    @Override
    public String getShortDescription() {
        return "Configuration upgrade routine for Obredor SSO Enterprise";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        log.info("Running Obredor SSO Enterprise configuration upgrade task...");
        List<UpgradeMessage> messages = kssoUpgradeManager.doUpgrade();
        // An empty collection signals full success; otherwise only messages for which isFailure
        // holds are returned, each cast to Message, which throws ClassCastException if
        // UpgradeMessage does not implement it.
        if (messages.forAll(UpgradeMessage::isSuccess)) {
            return new ArrayList<>();
        }
        return messages.filter(UpgradeMessage::isFailure).map(Message.class::cast).toJavaList();
    }

    @Override
    public String getPluginKey() {
        return PluginKey.getPluginKey();
    }
}
