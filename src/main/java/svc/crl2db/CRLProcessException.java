/*
 * Checked exception that CRLManager throws, with a message only, when one of its SQL statements
 * fails.
 */
package svc.crl2db;

public class CRLProcessException extends Exception
{

	public CRLProcessException()
	{
		super();
	}

	public CRLProcessException(String message)
	{
		super(message);
	}

	public CRLProcessException(Throwable cause)
	{
		super(cause);
	}

	public CRLProcessException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
