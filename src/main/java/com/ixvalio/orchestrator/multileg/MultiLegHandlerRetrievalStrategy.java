package com.ixvalio.orchestrator.multileg;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.StructureInterface;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.NegoID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.CustomMessage;

import java.util.Map;
import java.util.Set;

/**
 * The {@code MultiLegHandlerRetrievalStrategy} interface defines and abstracts the manner in which the
 * "internal" {@link ClientOrderID} is retrieved from a "raw" data set.
 * 
 */
public interface MultiLegHandlerRetrievalStrategy {
	
	/**
	 * 
	 * Simple data structure to hold all relevant Multi-leg order metadata retrieved.
	 * 
	 */
	static class MultiLegOrderMetaData {
		private static final String CF_MULTILEG_PREFIX = "MultiLeg_";
		
		private final UserID userID;
		private final ClientOrderID internal;
		private final NegoID multiLegOrchestrationParentID; 
		private final CustomMessage customFieldsHolder;
		

		/**
		 * constructor.
		 * <p>
		 * All parameters are mandatory, so {@code internal}, {@code userID} and {@code multiLegOrchestrationID} may not be {@code null}
		 * 
		 * @param internal - the internal order ID 
		 * @param userID - the user ID for that multi-leg order
		 * @param multiLegOrchestrationID - the {@link NegoID} that aggregates all switch Orders related to the Multi-Leg order
		 */
		public MultiLegOrderMetaData(final ClientOrderID internal, final UserID userID, final NegoID multiLegOrchestrationID) {
			// The holder starts empty and exists only to carry prefixed custom fields between
			// copyCustomFieldsFrom and copyCustomFieldsTo.
			customFieldsHolder = STMessageFactory.newCustomMessage(null);
			this.userID = userID;
			this.internal = internal;
			multiLegOrchestrationParentID = multiLegOrchestrationID;
		}

		/**
		 * copies all custom fields of {@code from} into the internal {@code customFieldsHolder} <b>prefixed with {@code CF_MULTILEG_PREFIX}</b>
		 * 
		 * @param from - mandatory argument: from where to copy the custom fields.
		 */
		public void copyCustomFieldsFrom(final StructureInterface from) {
			// Every key is stored under "MultiLeg_" + original key, so a field "foo" on the source
			// becomes "MultiLeg_foo" here.
			Set<Map.Entry<String, Object>>  fields = from.getCustomFields();
			// An empty source leaves the holder untouched; fields from earlier calls stay in
			// place.
			if (fields.isEmpty()) {
				return;
			}
			
			for (Map.Entry<String, Object> entry : fields) {
				// forceCustomField is used so that copying again from the same or another source
				// replaces any value already held under the same prefixed key.
				customFieldsHolder.forceCustomField(CF_MULTILEG_PREFIX + entry.getKey(), entry.getValue());
			} //~ for
		}
		
		/**
		 * copies the held (prefixed) custom fields into {@code to}
		 * 
		 * @param to - the structure receiving the custom fields
		 */
		public void copyCustomFieldsTo(final StructureInterface to) {
			// Keys keep their "MultiLeg_" prefix on the target, so they cannot overwrite the
			// target's own unprefixed fields.
			to.copyCustomFieldsFrom(customFieldsHolder);
		}
		
		public UserID getUser() {
			return userID;
		}

		public ClientOrderID getInternalClientOrderID() {
			return internal;
		}

		public NegoID getMultiLegOrchestrationParentID() {
			return multiLegOrchestrationParentID;
		}
	} //~ MultiLegOrderMetaData
	
	
	/**
	 * Retrieves the {@code user} and {@code internalClientOrderID} as well as the {@code orchestrationParentNegoID} from the inner data of a
	 * raw multi-legs order
	 * 
	 * @param externalMultiLegOrderID - mandatory argument : the {@link ClientOrderID} of the multi-leg order
	 * 
	 * @return the freshly retrieved info in a new MultiLegOrderMetaData instance.
	 */
	MultiLegOrderMetaData retrieveInternalMultiLegOrderMetaData(final ClientOrderID externalMultiLegOrderID);

	
	/**
	 * 
	 * @return the strategy unique name
	 */
	String getStrategyName();
	
	
} //~ MultiLegHandlerRetrievalStrategy
