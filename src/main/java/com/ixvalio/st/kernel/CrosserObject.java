package com.ixvalio.st.kernel;

/**
 * Interface for enriched order which is referenced in order context. <br/>
 * Order context is an object that can be used to keep any custom reference to
 * the order. <br/>
 * This interface is used on the transactional layer to write crosser information.<br/> 
 * 
 */
public interface CrosserObject {
}
