/*
 * Lets a caller block until another thread posts a result. execute clears the slot and starts a
 * task, setResult fills it, and awaitResult polls it.
 */
package unnamed;

import java.util.Vector;

public final class ResultWaiter
{
	private volatile Object result;

	public final ObjectStreamer awaitResult(long time) 
	{
		try
		{
			// Polls every 50 ms: a time of 120 gives two sleeps (70, then 20 left) and stops at
			// -30. A result that is still null is returned as null.
			while( (time-=50) > 0 && result == null )
			{	
				try 
				{
					Thread.currentThread().sleep(50);
				}
				catch (InterruptedException i) 
				{
					throw i;
				}
			}
			
			if( result != null && result instanceof Exception )
			{
				if( result instanceof SecurityException )
				{
					throw (Exception)result;
				}
				
				throw CodedException.wrap(10, (Exception)result);
			}
			
			return (ObjectStreamer)result;
		}
		catch (final Throwable t)
		{
			throw rethrowUnchecked(t);
		}
				
	}
	
	public final void setResult(final Object o)
	{
		this.result = o;
	}

	public final void execute(final String command, final Vector arguments)
	{
		result = null;

		PostTask t = new PostTask();
		t.start(this, command, arguments);
		
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T
	{
		throw (T) t;
	}
	
}
