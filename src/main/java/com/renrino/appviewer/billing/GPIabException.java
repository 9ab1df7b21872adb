/*
 * Checked exception carrying an OperationResult: each constructor builds or takes one, the
 * exception message comes from its getMessage(), and getResult() hands that same object back to
 * catchers.
 */
package com.renrino.appviewer.billing;

public class GPIabException extends Exception
{
	OperationResult mResult;

	public GPIabException(int response, String message)
	{
		this(new OperationResult(response, message));
	}
	
	public GPIabException(int response, String message, Exception cause)
	{
		this(new OperationResult(response, message), cause);
	}
	
	public GPIabException(OperationResult r)
	{
		this(r, null);
	}
	
	public GPIabException(OperationResult r, Exception cause)
	{
		super(r.getMessage(), cause);
		mResult = r;
	}
	
	public OperationResult getResult()
	{
		return mResult;
	}
}
