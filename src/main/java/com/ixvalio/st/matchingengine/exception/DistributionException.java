/*
 * Exception carrying only a message, passed unchanged to IxvaLioException.
 */
package com.ixvalio.st.matchingengine.exception;

import com.ixvalio.exception.IxvaLioException;

public class DistributionException extends IxvaLioException
{
	public DistributionException(String str) 
  {
		super(str);
	}
}
