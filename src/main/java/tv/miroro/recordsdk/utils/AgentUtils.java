/*
 * True only when the shared record config's agent id equals one fixed id string; a null id gives
 * false.
 */
package tv.miroro.recordsdk.utils;

import tv.miroro.recordsdk.MiroRoRecord;

public class AgentUtils {

    public static boolean isTargetAgent() {
        String agentId = MiroRoRecord.instance().getRecConfig().getAgentId();
        if (agentId != null && agentId.equals("YOUR_AGENT_ID")) {
            return true;
        }
        return false;
    }
}
