/*
 * Pair of an instrument and the venue whose liquidity is reserved on it. Both fields are final,
 * set once by the constructor and read through the getters.
 */
package com.ixvalio.ibus.reservation;

import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.UserID;

/**
 * Liquidity of a venue reserved on an instrument.
 */
public class Reservation {

    private final SecurityID securityID;
    private final UserID venueID;

    public Reservation(SecurityID securityID, UserID venueID) {
        this.securityID = securityID;
        this.venueID = venueID;
    }

    public SecurityID getSecurityID() {
        return securityID;
    }

    public UserID getVenueID() {
        return venueID;
    }

    @Override
    public String toString() {
        return "Reservation{securityID=" + securityID + ", venueID=" + venueID + "}";
    }
}
