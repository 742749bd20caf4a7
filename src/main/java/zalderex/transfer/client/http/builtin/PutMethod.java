package zalderex.transfer.client.http.builtin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HTTP PUT method that uploads the given input stream as the request body.
 */
public class PutMethod extends Method {

	/* the logger   */
	private static final Log log = LogFactory.getLog(PutMethod.class);
	
	/*  the buffer size    */
	public static final int BUFFERSIZE = 16384;
	
	/*  The input stream to supply data from */
	private InputStream stream = null;
	
	/*  The stream's length  */
    private long length = -1;
    
	/**
	 * constructor method to create a PutMethod with given url
	 */
	public PutMethod(String url) {
		super(url);
		// The body is written to the connection's output stream
		getConnection().setDoOutput(true);
		try {
			getConnection().setRequestMethod("PUT");
		} catch (ProtocolException e) {
			// The failure is only logged, so the constructor still completes.
			log.error(e);
		}
	}
	
	/**
	 * Set the specified InputStream as the request body contents
	 * @param stream        InputStream of binary data to upload
	 */	
    public void setRequestBody(InputStream stream)
    {
        this.stream = stream;
    }

    /**
	 * Set the length of the request body data
	 * @param length        number of bytes to upload
	 */
    public void setBodyLength(long length)
    {
        this.length = length;
    }

    /**
	 * write bytes to the body of the http request
	 */
	private void writeRequestBody() throws IOException {
		
    	/* check stream */
    	if (stream != null) 
	    {
    		/* get output stream of current connection */
        	final OutputStream output = getConnection().getOutputStream();
            // Marks a failed copy so a close error is never ignored after one.
            boolean failed = false;
            IOException error = null;
            
            try 
			{
            	/*  read bytes from stream to buffer */
            	final byte[] buffer = new byte[BUFFERSIZE];
                int size = 0;
                
                // Copies until read returns -1; zero-byte reads just loop again.
                while ((size = stream.read(buffer)) >= 0) 
				{
                	/*  write bytes from buffer to output stream   */
                    output.write(buffer, 0, size);					
				}								
				/*  flush buffered bytes of output stream to the body of http request   */
				output.flush();
			} 
            catch (IOException ex) 
			{
				error = ex;				
				failed = true;
				throw error;
			} 
            finally 
			{
				try 
				{
					if (output != null) {
						output.close();						
					}		
				} 
				catch (IOException ex) 
				{					
					// A failure while copying takes precedence over one raised while closing the
					// output.
					if(error != null) {
						throw error;
					} 
					else if(length > Integer.MAX_VALUE && !failed) {
						if(ex.getMessage() == "insufficient data written") {
							// ignored for a body beyond the int range
						} else {
							throw ex;
						}
					}					
					else {						
						throw ex;
					}					
				} 
				finally 
				{
					// The input stream is closed even when closing the output threw, and its own
					// close errors are dropped.
					if (stream != null) 
					{	
						try {
							stream.close();
						} catch (Exception e) {
							// ignore
						}
					} 
				}
			}    		
		}
    }

    /**
     * Executes the Method by sending the content.
     *
     * @return a integer HTTP response code from the Method execution
     */
    @Override
    public int execute() throws IOException
    {
    	/*  check streaming mode */
        if (isStreamingMode())
        {
            // Chunked mode wins over a known length; with a length of 0 or -1 and no chunking, no
            // streaming mode is set here.
            if (isChunkedStreaming())
            {
               /* set using Chunked Transfer Coding */
            	getConnection().setChunkedStreamingMode(BUFFERSIZE);
            }
            else if (length > 0)
            {            	
               /* set using the actual content length        
                * the use of chunked transfer coding is disabled. Useful if a
                * definite content length is known in advance
                */
            	if(length <= Integer.MAX_VALUE) {
                    getConnection().setFixedLengthStreamingMode((int) length);
            	} else {
            		// Bodies longer than the int range take the long form of the fixed length, with
            		// the real size also in a separate header. For example, 3,000,000,000 bytes gives
            		// a fixed length and X-Content-Length of 3000000000.
            		getConnection().setFixedLengthStreamingMode(length);
            		getConnection().setRequestProperty("X-Content-Length", String.valueOf(length));
            	}
            }
        }
        
        /* write bytes to the body of the http request  */
        writeRequestBody();			
        
        int responseCode = 0;
        try
        {			
        	/* get http response code from the Method execution   */
        	responseCode = getConnection().getResponseCode();
        }
        catch(IOException ex)
        {
        	//ignore and check with content length and return 201
        	if(length <= Integer.MAX_VALUE) {
        		// Only bodies beyond the int range can have this failure replaced by a 201 result.
        		throw ex;
        	} else {
        		if(ex.getMessage() == "Incomplete output stream") {
        			responseCode = 201;
        		} else {
        			throw ex;
        		}
        	}
        } 
        /* return the http response code    */
        return responseCode;		
    }
    
	/**
	 * reset the request body and length so the method can be reused
	 */
	@Override
	public void releaseConnection() {
		// Clears only the body and length; the connection itself is left untouched.
		stream = null;
		length = -1;
	}
	
	/**
	 * the first line sent back from the server during a request; 
	 */
	@Override
	public String getStatusLine() {		
		String statusline = null;
		try {
			if(connection != null) {
				// Header field 0 is the status line; it is rebuilt from the code and message when
				// absent.
				statusline = connection.getHeaderField(0);
				if(statusline == null) {
					/*  dynamically creates the status line  */
					statusline = "HTTP/1.1 " + connection.getResponseCode() 
									+ " " + connection.getResponseMessage();
				}
			}
		} catch (IOException ex) {
			if(length <= Integer.MAX_VALUE || ex.getMessage() != "Incomplete output stream") {
				log.error(ex);
			}
			// A failed lookup yields an empty string rather than null.
			if(statusline == null) {
				statusline = "";
			}
		}
		
		return statusline;
	}
}
