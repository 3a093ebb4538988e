/*
 * Converts between distribution end points and the parties behind them: one method reads back the
 * party ID of each end point, the other flattens a user group through GroupUtil.fromGrouptoParties
 * into end points for its users. Both build and return new lists, which are empty rather than null
 * when given nothing.
 */
package com.ixvalio.st.common.data.utils;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.EndPointType;
import com.ixvalio.messages.fields.PartyID;
import com.ixvalio.messages.structures.DistribEndPoint;
import com.ixvalio.messages.structures.User;
import com.ixvalio.messages.structures.UserGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers on distribution end points.
 */
public final class DistributionUtil {

	private DistributionUtil() {
	}

	public static List<PartyID> partyIDsFromEndPoints(List<DistribEndPoint> endPoints) {
		List<PartyID> ids = new ArrayList<PartyID>();
		if (endPoints != null) {
			for (DistribEndPoint endPoint : endPoints) {
				ids.add(endPoint.getPartyID());
			}
		}
		return ids;
	}

	/**
	 * One end point per user of the group and of its sub-groups, each with the given type,
	 * dismissed reason and comment.
	 */
	public static List<DistribEndPoint> endPointsFromUserGroup(UserGroup group, EndPointType type,
			String dismissedReason, String comment) {
		List<DistribEndPoint> endPoints = new ArrayList<DistribEndPoint>();
		for (Object party : GroupUtil.fromGrouptoParties(group)) {
			// Sub-groups are in the flattened list too, after their parent's users; only users
			// become end points, so a group gives no end point of its own.
			if (party instanceof User) {
				DistribEndPoint endPoint = STMessageFactory.newDistribEndPoint(((User) party).getUserID(), type);
				endPoint.setEndPointDismissedReason(dismissedReason);
				endPoint.setComment(comment);
				endPoints.add(endPoint);
			}
		}
		return endPoints;
	}
}
