package com.ixvalio.ibus.position;

import com.ixvalio.messages.structures.Position;
import com.ixvalio.messages.structures.PositionListRequest;
import java.util.List;

/**
 * Gives the positions asked for by a position list request.
 */
public interface PositionProvider {

    /**
     * Returns every position the request asks for, as one list.
     */
    List<Position> getPositions(PositionListRequest positionListRequest);
}
