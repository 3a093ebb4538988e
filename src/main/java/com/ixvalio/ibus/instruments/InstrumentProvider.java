package com.ixvalio.ibus.instruments;

import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.SecurityClassID;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.structures.SecurityClassDefinition;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.services.ServiceException;
import java.util.List;

/**
 * Instrument reference data: security definitions and security classes.
 */
public interface InstrumentProvider {

    /**
     * Fails with a ServiceException when the look-up cannot be done.
     */
    SecurityDefinition getInstrumentBySecurityID(SecurityID secID) throws ServiceException;

    /**
     * Unlike the id and name look-ups, this declares no ServiceException.
     */
    SecurityDefinition getInstrumentBySecurityDefinition(SecurityDefinition secDef);

    /**
     * Looks up the instrument by its name.
     */
    SecurityDefinition getInstrumentByName(String name) throws ServiceException;

    /**
     * @param asLookUp true to get light definitions fit for a look-up list
     */
    List<SecurityDefinition> getInstrumentsByQuery(Query query, boolean asLookUp) throws ServiceException;

    /**
     * Class look-ups mirror the instrument look-ups by id, name and query.
     */
    SecurityClassDefinition getInstrumentClassBySecurityClassID(SecurityClassID secClassID) throws ServiceException;

    SecurityClassDefinition getInstrumentClassByName(String name) throws ServiceException;

    /**
     * asLookUp means the same as for getInstrumentsByQuery: light definitions fit for a look-up
     * list.
     */
    List<SecurityClassDefinition> getInstrumentClassesByQuery(Query query, boolean asLookUp) throws ServiceException;

    /**
     * @return true for instruments only used to warm the engine up, which are not reported
     */
    boolean isWarmupInstrument(SecurityID securityID);
}
