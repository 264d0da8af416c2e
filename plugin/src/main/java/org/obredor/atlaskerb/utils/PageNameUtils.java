/*
 * Maps IP restriction settings keys to the configuration page that edits them, as both a relative
 * page name and a display title. Each lookup searches its own fixed table by key identity and
 * returns the first match, or an empty Option for a key that is not listed. The two tables hold
 * the same nine keys in the same order, so a key listed in only one of them would get a URL but no
 * title, or the reverse.
 */
package org.obredor.atlaskerb.utils;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.collection.List;
import io.vavr.control.Option;

import org.obredor.atlaskerb.KerbConfManager;

public class PageNameUtils {

	/**
	 * Nine keys share four pages, so several keys map to the same page name.
	 */
	public static List<Tuple2<KerbConfManager.KEYS, String>> getConfigPageNamesOfIpRestrictionKeys() {
		return List.of(
				Tuple.of(KerbConfManager.KEYS.API_TOKEN_IP_BLOCKEDLIST, "api-tokens-main"),
				Tuple.of(KerbConfManager.KEYS.API_TOKEN_IP_UNBLOCKEDLIST, "api-tokens-main"),
				Tuple.of(KerbConfManager.KEYS.GLOBAL_IP_BLOCKEDLIST, "iprestrict"),
				Tuple.of(KerbConfManager.KEYS.GLOBAL_IP_UNBLOCKEDLIST, "iprestrict"),
				Tuple.of(KerbConfManager.KEYS.REST_IP_UNBLOCKEDLIST, "iprestrict"),
				Tuple.of(KerbConfManager.KEYS.REST_IP_BLOCKEDLIST, "iprestrict"),
				Tuple.of(KerbConfManager.KEYS.HEADER_USERNAME_IP_UNBLOCKEDLIST, "usernameFromHeader"),
				Tuple.of(KerbConfManager.KEYS.BASIC_AUTH_IP_UNBLOCKEDLIST, "basic-auth"),
				Tuple.of(KerbConfManager.KEYS.BASIC_AUTH_IP_BLOCKEDLIST, "basic-auth")
		);
	}

	/**
	 * Titles must stay in line with the page names above, key by key.
	 */
	public static List<Tuple2<KerbConfManager.KEYS, String>> getConfigPageTitlesOfPluginSettingsKeys() {
		return List.of(
				Tuple.of(KerbConfManager.KEYS.API_TOKEN_IP_BLOCKEDLIST, "Configure Api Tokens"),
				Tuple.of(KerbConfManager.KEYS.API_TOKEN_IP_UNBLOCKEDLIST, "Configure Api Tokens"),
				Tuple.of(KerbConfManager.KEYS.GLOBAL_IP_BLOCKEDLIST, "Kerberos Client IP restrictions"),
				Tuple.of(KerbConfManager.KEYS.GLOBAL_IP_UNBLOCKEDLIST, "Kerberos Client IP restrictions"),
				Tuple.of(KerbConfManager.KEYS.REST_IP_UNBLOCKEDLIST, "Kerberos Client IP restrictions"),
				Tuple.of(KerbConfManager.KEYS.REST_IP_BLOCKEDLIST, "Kerberos Client IP restrictions"),
				Tuple.of(KerbConfManager.KEYS.HEADER_USERNAME_IP_UNBLOCKEDLIST, "HTTP header authentication"),
				Tuple.of(KerbConfManager.KEYS.BASIC_AUTH_IP_UNBLOCKEDLIST, "HTTP Basic Authentication"),
				Tuple.of(KerbConfManager.KEYS.BASIC_AUTH_IP_BLOCKEDLIST, "HTTP Basic Authentication")
		);
	}

	/**
	 * For example, GLOBAL_IP_BLOCKEDLIST gives "Kerberos Client IP restrictions". Comparing with
	 * == works because each enum constant is a single instance.
	 */
	public static Option<String> getConfigPageTitle(KerbConfManager.KEYS key) {
		return getConfigPageTitlesOfPluginSettingsKeys()
				.find(keyAndTitle -> keyAndTitle._1() == key)
				.map(Tuple2::_2);
	}

	/**
	 * For example, BASIC_AUTH_IP_BLOCKEDLIST gives "basic-auth", and a key missing from the table
	 * gives an empty Option.
	 */
	public static Option<String> getConfigPageRelativeUrl(KerbConfManager.KEYS key) {
		return getConfigPageNamesOfIpRestrictionKeys()
				.find(keyAndPageName -> keyAndPageName._1() == key)
				.map(Tuple2::_2);
	}

}
