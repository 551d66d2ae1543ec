/*
 * Runs a command on its own thread: start stores the waiter, command and arguments, then starts a
 * thread that executes this object's run. Subclasses use the protected connection and streams.
 * writeArguments sends the stored arguments, readResult collects the reply, and closeStreams
 * releases everything.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class CommandWorker implements Runnable
{
	protected ResultWaiter waiter;
	protected String command;
	private Vector arguments;
	private Thread worker;
	
	protected Connection connection = null;
	
	protected InputStream input = null;
	protected OutputStream output = null;
	
	/**
	 * Writes each stored argument onto the output stream through one ObjectStreamer, in list
	 * order. Output must be set before this is called.
	 */
	protected final void writeArguments()
	{
		final Vector arguments = this.arguments;
		
		ObjectStreamer osw = new ObjectStreamer();
		osw.setOutput(new DataOutputStream(output));

		int i = 0;
		
		try
		{
			for( ; i < arguments.size(); i++ )
			{
				osw.writeObject(arguments.elementAt(i));
			}
			
		}
		catch( Exception ex )
		{
			throw ex;
		}
	}
	
	/**
	 * The fields are assigned before the thread starts, so run sees this call's waiter, command
	 * and arguments.
	 */
	public final void start(final ResultWaiter rw, final String command, final Vector arguments)
	{
		this.waiter = rw;
		this.arguments = arguments;
		this.command = command;

		worker = new Thread(this);
		worker.start();
	}
	
	/**
	 * Reads the input to its end into memory and returns an ObjectStreamer over those bytes. On
	 * any failure the exception object itself is returned instead, so callers must check the
	 * result's type.
	 */
	protected final Object readResult()
	{
		Object result = null;

		try
		{
			ObjectStreamer osr = new ObjectStreamer();		
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buff = new byte[100];
			int read = -1;
			
			while( (read = input.read(buff)) != -1 )
			{
				bos.write(buff, 0, read);
			}
			bos.flush();
			
			byte[] data = bos.toByteArray();
			
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			
			osr.setInput(new DataInputStream(bais));
			
			result = osr;
		}
		catch( Exception ex )
		{
			result = ex;
		}
		
		return result;
	}

	/**
	 * Close failures are ignored; a stream or connection reference is cleared only after its close
	 * succeeds.
	 */
	protected final void closeStreams()
	{
		if( input != null )
		{
			try
			{
				input.close();
				input = null;
			}
			catch( Exception ex)
			{
			
			}
		}
	
		
		if( output != null )
		{
			try
			{
				output.close();
				output = null;
			}
			catch( Exception ex)
			{
			
			}
		}
		
		if( connection != null )
		{
			try
			{
				connection.close();
				connection = null;
			}
			catch( Exception ex)
			{
			
			}
		}
	}

	
}
