package com.ixvalio.stubs;

import com.ixvalio.ibus.orchestration.OrchestratorRuleListProvider;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.OrchestrationInformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the orchestration rules system for running the server without it: the same rules
 * for every user, from a list property, each "ruleID reportChildOrdersLifecycle", the rule ID
 * given as the custom field RuleID.
 */
public class InMemoryOrchestratorRuleListProvider implements OrchestratorRuleListProvider {

	public static final String RULE_ID = "RuleID";

	private final List<OrchestrationInformation> rules = new ArrayList<OrchestrationInformation>();

	public synchronized void setRules(List<String> entries) {
		rules.clear();
		for (String entry : entries) {
			String[] parts = entry.trim().split("\\s+");
			OrchestrationInformation rule = new OrchestrationInformation();
			rule.setCustomField(RULE_ID, parts[0]);
			rule.setReportChildOrdersLifecycle(parts.length > 1 && Boolean.parseBoolean(parts[1]));
			rules.add(rule);
		}
	}

	public synchronized List<OrchestrationInformation> getOrchestrationInformations(UserID userID, String orlReqID) {
		List<OrchestrationInformation> copies = new ArrayList<OrchestrationInformation>();
		for (OrchestrationInformation rule : rules) {
			copies.add(rule.clone());
		}
		return copies;
	}
}
