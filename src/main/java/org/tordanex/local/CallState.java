/*
 * Treats a call status as finished when it has a positive ended time or one of five final state
 * names.
 */
package org.tordanex.local;

import org.json.JSONObject;

final class CallState {
	static boolean terminal(JSONObject status) {
		if (status.optLong("ended") > 0) return true;
		String state = status.optString("state");
		return state.equals("ended") || state.equals("failed") || state.equals("declined")
				|| state.equals("missed") || state.equals("answered_elsewhere");
	}
}
