package com.atlassian.sal.api.upgrade;

import java.util.Collection;

import com.atlassian.sal.api.message.Message;

/** Stand-in for the host's plug-in upgrade task: run once when the stored build number is lower. */
public interface PluginUpgradeTask {
    int getBuildNumber();

    String getShortDescription();

    /** Returns the error messages, or null/empty when the upgrade succeeded. */
    Collection<Message> doUpgrade() throws Exception;

    String getPluginKey();
}
