/*
 * Wraps an upgrade outcome as a SAL Message whose key is ready-made display text rather than a
 * lookup key. Every constructor prefixes the text with the code name, so failure("x") yields
 * "[FAILURE] x". Each instance carries one of three things beyond code and text: nothing, a config
 * page link (URI plus title), or a list of per-step UpgradeResults. Fields left unused are null,
 * or an empty list for the results.
 */
package org.obredor.atlaskerb.upgrade.data;

import com.atlassian.sal.api.message.Message;

import io.vavr.collection.List;

import jakarta.annotation.Nullable;

import java.io.Serializable;

import org.obredor.atlaskerb.upgrade.KssoUpgradeManager;

public class UpgradeMessage implements Message {

  private final KssoUpgradeManager.ResultCode resultCode;
  private final String message;
  private final List<? extends UpgradeResult> updateResults;
  private final String configPageUri;
  private final String configPageName;

  public UpgradeMessage(KssoUpgradeManager.ResultCode resultCode, String message) {
    this.resultCode = resultCode;
    // The prefix is built from resultCode.name(), so a null code throws here and never reaches the
    // stored text.
    this.message = String.format("[%s] %s", resultCode.name(), message);
    this.updateResults = List.empty();
    this.configPageUri = null;
    this.configPageName = null;
  }

  public UpgradeMessage(KssoUpgradeManager.ResultCode resultCode, String message, String configPageUri, String configPageTitle) {
    this.resultCode = resultCode;
    this.message = String.format("[%s] %s", resultCode.name(), message);
    this.updateResults = List.empty();
    this.configPageUri = configPageUri;
    this.configPageName = configPageTitle;
  }

  /**
   * The caller's list is stored as given; it is a Vavr persistent list, so it cannot be changed
   * through this reference.
   */
  public UpgradeMessage(KssoUpgradeManager.ResultCode resultCode, String message, List<? extends UpgradeResult> updateResults) {
    this.resultCode = resultCode;
    this.message = String.format("[%s] %s", resultCode.name(), message);
    this.updateResults = updateResults;
    this.configPageUri = null;
    this.configPageName = null;
  }

  public static UpgradeMessage success(String message) {
    return new UpgradeMessage(KssoUpgradeManager.ResultCode.SUCCESS, message);
  }

  public static UpgradeMessage failure(String message) {
    return new UpgradeMessage(KssoUpgradeManager.ResultCode.FAILURE, message);
  }

  @Override
  public String toString() {
    return "UpdateMessage{" +
        "resultCode=" + resultCode +
        ", message='" + message + '\'' +
        '}';
  }

  /**
   * Returns the already-prefixed text, so a consumer that resolves keys through i18n gets the
   * literal sentence back unless a matching key exists.
   */
  @Override
  public String getKey() {
    return this.message;
  }

  @Override
  public Serializable[] getArguments() {
    return new Serializable[0];
  }

  public boolean isSuccess() {
    return resultCode == KssoUpgradeManager.ResultCode.SUCCESS;
  }

  public boolean isFailure() {
    return resultCode == KssoUpgradeManager.ResultCode.FAILURE;
  }

  public KssoUpgradeManager.ResultCode getResultCode() {
    return resultCode;
  }

  public String getMessage() {
    return message;
  }

  public List<? extends UpgradeResult> getUpdateResults() {
    return updateResults;
  }

  /**
   * Set only by the four-argument constructor; null otherwise.
   */
  @Nullable
  public String getConfigPageUri() {
    return configPageUri;
  }

  @Nullable
  public String getConfigPageName() {
    return configPageName;
  }
}
