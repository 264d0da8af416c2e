/*
 * Finds group names that start with a query through the UserManager and turns each into a map
 * whose "id" and "name" keys both hold the group name. printGroupsAsJson writes the maps to the
 * response as {"groups": [...]}, while getGroupsAsListMap returns them as a list.
 */
package org.obredor.atlaskerb.utils;

import com.atlassian.sal.api.user.UserManager;
import com.obtetro.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class GroupSearchUtil {

	public static void printGroupsAsJson(HttpServletResponseFacade resp, String query, UserManager userManager) throws IOException {
		resp.setContentType("application/json");
		final PrintWriter w = resp.getWriter();

		final JSONObject res = new JSONObject();

		// A LinkedHashSet keeps the lookup order and drops maps equal to earlier ones, so a
		// repeated name is written only once.
		final LinkedHashSet<Map<String, String>> groupNames = new LinkedHashSet<>();
		// At most 100 names are requested, starting at index 0.
		for (String groupName : userManager.findGroupNamesByPrefix(query, 0, 100)) {
			TreeMap<String, String> group = new TreeMap<>();
			group.put("id", groupName);
			group.put("name", groupName);
			groupNames.add(group);
		}

		res.put("groups", groupNames);

		w.print(res);
	}

	/**
	 * This method builds the same maps as printGroupsAsJson but keeps duplicates, because it uses
	 * a list instead of a set.
	 */
	public static List<Map<String, String>> getGroupsAsListMap(String query, UserManager userManager) {
		final List<Map<String, String>> groupNames = new ArrayList<>();
		for (String groupName : userManager.findGroupNamesByPrefix(query, 0, 100)) {
			TreeMap<String, String> group = new TreeMap<>();
			group.put("id", groupName);
			group.put("name", groupName);
			groupNames.add(group);
		}

		final JSONObject res = new JSONObject();
		res.put("groups", groupNames);

		return groupNames;
	}

}
