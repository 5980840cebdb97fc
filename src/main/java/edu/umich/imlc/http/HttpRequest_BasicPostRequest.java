package edu.umich.imlc.http;

import edu.umich.imlc.util.Util_IMLC;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A generic basic client http POST request.
 * To use:
 * <ul>
 * <li>Create a subclass with your specific REQUEST and RESPONSE objects.</li>
 * <li>Implement your own writeRequest() method including creating the object to send to the server.</li>
 * <li>Implement your own readResponse() method including reading the object returned from the server.</li>
 * <li>Provide an exception parameter to hold any special state for an exception.</li>
 * <li>Create an instance of your subclass passing in the baseURL and servletExtension.</li>
 * <li>setRequestObject() with your available REQUEST object.</li>
 * <li>Run the execute() method to run the http POST request to the server.
 * The subclass will implement the writeRequest() and readResponse() methods</li>
 * <li>Then getResponseObject() will have your RESPONSE object and you can getExceptionParameter() and
 * getExceptionType() to determine if you had a non-normal result.</li>
 * </ul>
 * NOTE: the exception parameter can be a simple string to represent an error code or it can be any type
 * you implement in your subclass. You can store extra information for an exception in that.
 */
public abstract class HttpRequest_BasicPostRequest<REQUEST, RESPONSE, EXCEPTION, EXCEPTION_TYPE_ENUM>
{
    /**
     * Matches the value execute() documents as success.
     */
    public static final int RESULT_NORMAL = 0; // no problems
    public static final int RESULT_FAILURE = 1; // not successful

    /** Base part of the URL (NOTE: trailing '/' is optional) */
    private String baseURL;
    /** The servlet part of the URL */
    private String servletExtension;
    /** The full URL of the request (base part followed by the servlet part) */
    private String fullURL;
    /** Current connection */
    private HttpURLConnection connection;
    /** Input stream for the response */
    private InputStream responseStream;

    /** default TRUE but false allows local classes to do their own handling */
    private boolean baseClassHandlesStreamClose = true;

    /** Request Object - MUST be set by user (but users can tweak this) */
    private REQUEST requestObject;
    /** Response Object - MUST be set by user (but users can tweak this) */
    private RESPONSE responseObject;
    /** Exception object - blank or null if no exception otherwise set to indicate an exception condition.
     * The exception object can be as simple as a String representing a server error code or a more complex
     * object to represent server information specific to the request with data that can be used by local code. */
    private EXCEPTION exception;
    /** Enum to determine what type of exception if any occurred */
    private EXCEPTION_TYPE_ENUM exceptionType;

    /**
     * Abstract method to be implemented by subclass. Responsible for writing the request
     * to the output stream. This method is responsible for formatting the output stream and
     * is responsible for writing any designators to indicate the beginning and end of the stream.
     * @param outputStream to write (is already opened)
     * @param connection http connection
     * @throws Exception could be generic exception
     */
    protected abstract void writeRequest(OutputStream outputStream, HttpURLConnection connection) throws Exception;

    /**
     * Abstract method to be implemented by subclass. Responsible for reading the server's response.
     * This method is responsible for reading the content and parsing that into a response object
     * and any exception information.
     * @param inputStream to read (is already opened)
     * @param connection http connection
     * @return response code/result. Constants for success and failure are defined in this
     * class but user can create their own codes.
     * @throws Exception could be generic exception
     */
    protected abstract int readResponse(InputStream inputStream, HttpURLConnection connection) throws Exception;

    /**
     * Constructor requires the base url and servlet extension to be set.
     * @param baseURL_ base url part of url up to but not including the top-level group
     * @param servletExtension_ servlet part of the url. Set to
     * null if the baseURL is the full URL.
     */
    public HttpRequest_BasicPostRequest(String baseURL_, String servletExtension_)
    {
        // Defaults to the base class closing the response stream and disconnecting.
        this(baseURL_, servletExtension_, true);
    }

    /**
     * Constructor requires the base url and servlet extension to be set.
     * @param baseURL_ base url part of url up to but not including the top-level group
     * @param servletExtension_ servlet part of the url. Set to
     * null if the baseURL is the full URL.
     * @param baseClassHandlesStreamClose_ use default cleanup code from base class if false
     * then have to do more in the derived class to close streams
     */
    public HttpRequest_BasicPostRequest(String baseURL_, String servletExtension_, boolean baseClassHandlesStreamClose_)
    {
        Util_IMLC.printMethodName(this);

        baseURL = baseURL_;
        servletExtension = servletExtension_;
        if(servletExtension != null)
            fullURL = baseURL + servletExtension;
        else
            fullURL = baseURL;

        // Set last; the URL fields above do not depend on it.
        baseClassHandlesStreamClose = baseClassHandlesStreamClose_;
    }//end constructor

    /**
     * Determine if base class will handle stream closes
     * @return TRUE if close shuts all streams
     */
    public boolean getBaseClassHandlesStreamClose()
    {
        return(baseClassHandlesStreamClose);
    }//end getBaseClassHandlesStreamClose()

    /**
     * Set flag if base class should handle stream close
     * This can be used to have extra streams
     * @param flag TRUE if close shuts all streams
     */
    protected void setBaseClassHandlesStreamClose(boolean flag)
    {
        baseClassHandlesStreamClose = flag;
    }//end setBaseClassHandlesStreamClose()

    /**
     * Close all streams and disconnect if needed.
     * This is also called automatically by execute() to
     * disconnect and close streams.
     * This can also be used within a reuse situation
     * to do cleanup between connections.
     */
    public void close()
    {
        // With the flag false, neither the response stream nor the connection is touched, even
        // from execute(), so the subclass must close both itself.
        if(baseClassHandlesStreamClose == false)
        {
            // if derived class handles streams then skip close here
            return;
        }//end if handled elsewhere

        if(responseStream != null)
        {
            Util_IMLC.close(responseStream);
            // Cleared so a later close(), or one after a reuse of this object, does not close the
            // same stream again.
            responseStream = null;
        }
        if(connection != null)
        {
            connection.disconnect();
        }
    }//end close()

    /**
     * Get request object.
     */
    public REQUEST getRequestObject()
    {
        return (requestObject);
    }

    /**
     * Set request object
     */
    protected void setRequestObject(REQUEST requestObject_)
    {
        requestObject = requestObject_;
    }

    /**
     * Get response object.
     */
    public RESPONSE getResponseObject()
    {
        return (responseObject);
    }

    /**
     * Set response object
     */
    protected void setResponseObject(RESPONSE responseObject_)
    {
        responseObject = responseObject_;
    }

    /**
     * Set an exception parameter.
     * @param exception_ exception packaged in an object that is part of the server response.
     * This object can be specific to the request & server response such as a component of the
     * REQUEST and RESPONSE classes.
     */
    protected void setExceptionParameter(EXCEPTION exception_)
    {
        exception = exception_;
    }
    /**
     * Get an exception.
     */
    public abstract Exception getException();

    /**
     * Get a special exception object if the server returned one (i.e., null indicates a normal condition).
     * The exception object can be a server error code (for simplicity) or it can be
     * a class containing additional state for the exception.
     */
    public EXCEPTION getExceptionParameter()
    {
        return (exception);
    }

    /**
     * Get an exception type enum (i.e., null indicates a normal condition).
     */
    public EXCEPTION_TYPE_ENUM getExceptionType()
    {
        return (exceptionType);
    }

    /**
     * Set an exception type enum
     */
    protected void setExceptionType(EXCEPTION_TYPE_ENUM exceptionType_)
    {
        exceptionType = exceptionType_;
    }

    /**
     * Helper for whether or not server completed successfully
     */
    public abstract boolean getSuccessFlag();

    /**
     * Get base part of the URL (NOTE: trailing '/' is optional)
     */
    public String getBaseURL()
    {
        return(baseURL);
    }
    /**
     * Get the servlet part of the URL
     */
    public String getServletExtension()
    {
        return(servletExtension);
    }
    /**
     * The full URL of the request (base part followed by the servlet part)
     */
    public String getFullURL()
    {
        return(fullURL);
    }

    /**
     * Main execution function for client. Makes request and returns response.
     * The derived class' writeRequest() and readResponse() methods are called as needed.
     * This is also responsible for closing the input stream. If various methods throw
     * an exception, then this function will fail and the exception data can be collected
     * from getException(), getExceptionParameter() or getExceptionType() (type of exception as enum).
     * After returning, the REQUEST and RESPONSE can be inspected.
     * NOTE: If this is re-called, then will re-create the connection and streams so the same
     * object can be reused.
     * @return result of readResponse(), 0 for success else error happened.
     */
    @SuppressWarnings("resource")
    public int execute() throws Exception
    {
        Util_IMLC.printMethodName(this);

        OutputStream outputStream = null;
        // Cleared on each run so that, if the URL is malformed or openConnection() fails, close()
        // finds no connection to disconnect instead of one left by an earlier execute().
        connection = null;
        // Only returned when readResponse() completes; on any exception nothing is returned and
        // this value is never seen.
        int pass = RESULT_NORMAL;

        try
        {
            // The URL is fixed in the constructor; a malformed fullURL throws here before any
            // connection exists.
            URL url = new URL(fullURL);
            connection = (HttpURLConnection) url.openConnection();
            // A timeout of zero means no limit for both connect and read, so a server that never
            // answers keeps execute() blocked.
            connection.setConnectTimeout(0);
            connection.setReadTimeout(0);
            connection.setRequestMethod("POST");
            // Must be true before getOutputStream(), which otherwise throws a ProtocolException.
            connection.setDoOutput(true);

            try
            {
                // getOutputStream() opens the connection and sends the headers, so any request
                // properties must be set before this call, not inside writeRequest().
                outputStream = connection.getOutputStream();
                writeRequest(outputStream, connection);
            }
            finally
            {
                // OutputStream is closed before the response is read
                Util_IMLC.close(outputStream);
            }

            // For an HTTP error status HttpURLConnection throws an IOException here, so
            // readResponse() is never called; close() still runs and the exception reaches the
            // caller.
            responseStream = connection.getInputStream();
            // Kept in a field rather than a local so close() can release it after readResponse()
            // returns or throws.
            pass = readResponse(responseStream, connection);

        }//end try

        finally
        {
            // cleanup
            close();
        }

        // Passed through unchanged, so codes other than RESULT_NORMAL and RESULT_FAILURE reach the
        // caller as the subclass chose them.
        return(pass);
    }//execute()
}//end class HttpRequest_BasicPostRequest
