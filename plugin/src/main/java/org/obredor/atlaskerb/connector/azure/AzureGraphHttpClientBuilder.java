/*
 * Spring component and fluent builder: each setter stores one value and returns the same instance,
 * and build passes the four values to the AzureGraphHttpClient constructor. A builder from
 * createAzureGraphHttpClientBuilder is made with new, outside the container.
 */
package org.obredor.atlaskerb.connector.azure;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AzureGraphHttpClientBuilder {
	private String loginBase;
	private String tenantId;
	private String applicationId;
	private String clientSecret;
	private AzureConnectorPropUtil azureConnectorPropUtil;
	
	
	@Autowired
	public void setAzureConnectorPropUtil(AzureConnectorPropUtil azureConnectorPropUtil) {
		this.azureConnectorPropUtil = azureConnectorPropUtil;
	}
	
	public static AzureGraphHttpClientBuilder createAzureGraphHttpClientBuilder() {
		return new AzureGraphHttpClientBuilder();
	}
	
	public AzureGraphHttpClientBuilder setLoginBase(String loginBase) {
		this.loginBase = loginBase;
		return this;
	}
	
	public AzureGraphHttpClientBuilder setTenantId(String tenantId) {
		this.tenantId = tenantId;
		return this;
	}
	
	public AzureGraphHttpClientBuilder setApplicationId(String applicationId) {
		this.applicationId = applicationId;
		return this;
	}
	
	public AzureGraphHttpClientBuilder setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
		return this;
	}
	
	/**
	 * No values are checked here; a null tenant id makes the constructor's URLEncoder.encode throw
	 * NullPointerException, and repeated builds reuse whatever values were last set.
	 */
	public AzureGraphHttpClient build() {
		return new AzureGraphHttpClient(loginBase, tenantId, applicationId, clientSecret);
	}
}
