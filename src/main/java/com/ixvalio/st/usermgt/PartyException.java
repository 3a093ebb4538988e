/*
 * Error for user and group problems; the three constants give ready message texts, though the
 * constructor accepts any string.
 */
package com.ixvalio.st.usermgt;

import com.ixvalio.exception.IxvaLioException;

/**
 * The Class PartyException.
 *
 */
public class PartyException extends IxvaLioException {

    /** The Constant NOT_FOUND. */
    public static final String NOT_FOUND = "You tried to use a user or a group which is not registered in the users referential.";
    
    /** The Constant NOT_VALID. */
    public static final String NOT_VALID = "You tried to create or update a party with inconsistency data.";
    
    /** The Constant USER_CONNECTED. */
    public static final String USER_CONNECTED = "You tried to modify user properties of a user that is currently connected.";

    /**
     * Passes the message unchanged to the parent exception.
     */
    public PartyException(String s)
    {
        super(s);
    }

}
