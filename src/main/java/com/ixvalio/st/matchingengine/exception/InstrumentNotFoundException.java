package com.ixvalio.st.matchingengine.exception;

import com.ixvalio.exception.IxvaLioException;

/**
 * Raised when a requested instrument cannot be found.
 */
public class InstrumentNotFoundException extends IxvaLioException 
{  
	/**
	 * Constructor
	 * @param str The exception message
	 */
	public InstrumentNotFoundException(String str) 
  {
		super(str);
	}
}
