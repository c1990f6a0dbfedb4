/*
 * Outcome of a query: success means error code 0 and no exception, which a freshly built instance
 * has.
 */
package cn.dradeno.like3phone.inventory.db;

public class DBResult
{

	private int errorCode;

	private Exception exception;

	public boolean isSuccess()
	{
		return errorCode == 0 && exception == null;
	}

	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public void setException(Exception exception)
	{
		this.exception = exception;
	}
}
