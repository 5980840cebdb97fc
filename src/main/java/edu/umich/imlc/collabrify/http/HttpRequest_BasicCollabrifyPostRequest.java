package edu.umich.imlc.collabrify.http;

import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyExceptionType_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.RequestHeader_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.ResponseHeader_PB;
import edu.umich.imlc.http.HttpRequest_BasicPostRequest;
import edu.umich.imlc.http.TrailingDataReadCallback;
import edu.umich.imlc.http.TrailingDataWriteCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * A request to the Collabrify server. It posts a RequestHeader_PB and the request message, each
 * length-delimited, then the trailing bytes of its write callback. The answer holds a
 * ResponseHeader_PB (success, or an exception type with a message), then, on success, the
 * response message and the trailing bytes, which go to the read callback.
 */
public abstract class HttpRequest_BasicCollabrifyPostRequest<REQUEST extends MessageLite, RESPONSE extends MessageLite>
        extends HttpRequest_BasicPostRequest<REQUEST, RESPONSE, String, CollabrifyExceptionType_PB> {
    private final Parser<RESPONSE> responseParser;
    private final TrailingDataWriteCallback writeCallback;
    private final TrailingDataReadCallback readCallback;
    private boolean includeTimestampInResponse = false;
    private long responseTimestamp = 0;
    private boolean successFlag = false;
    private IOException ioException = null;

    protected HttpRequest_BasicCollabrifyPostRequest(String baseURL, String servletExtension, REQUEST request,
            Parser<RESPONSE> responseParser, boolean baseClassHandlesStreamClose,
            TrailingDataWriteCallback writeCallback, TrailingDataReadCallback readCallback) {
        super(baseURL, servletExtension, baseClassHandlesStreamClose);
        setRequestObject(request);
        this.responseParser = responseParser;
        this.writeCallback = writeCallback;
        this.readCallback = readCallback;
    }

    /**
     * Asks the server to stamp its answer with its clock, in milliseconds.
     */
    public void setIncludeTimestampInResponse(boolean include) {
        includeTimestampInResponse = include;
    }

    /**
     * The server's clock when it answered, or 0 unless setIncludeTimestampInResponse(true).
     */
    public long getResponseTimestamp() {
        return responseTimestamp;
    }

    /**
     * A server that can't be reached, or that breaks off, fails the request as IO_EXCEPTION, which
     * the tasks retry.
     */
    @Override
    public int execute() throws Exception {
        successFlag = false;
        try {
            return super.execute();
        } catch (IOException e) {
            ioException = e;
            setExceptionParameter(e.toString());
            setExceptionType(CollabrifyExceptionType_PB.IO_EXCEPTION);
            return RESULT_FAILURE;
        }
    }

    @Override
    protected void writeRequest(OutputStream outputStream, HttpURLConnection connection) throws Exception {
        RequestHeader_PB.newBuilder().setIncludeTimestamp(includeTimestampInResponse).build()
                .writeDelimitedTo(outputStream);
        getRequestObject().writeDelimitedTo(outputStream);
        if (writeCallback != null) writeCallback.write(outputStream);
        outputStream.flush();
    }

    @Override
    protected int readResponse(InputStream inputStream, HttpURLConnection connection) throws Exception {
        ResponseHeader_PB header = ResponseHeader_PB.parseDelimitedFrom(inputStream);
        responseTimestamp = header.getTimestamp();
        if (!header.getSuccessFlag()) {
            setExceptionParameter(header.getExceptionMessage());
            setExceptionType(header.getExceptionType());
            return RESULT_FAILURE;
        }
        setResponseObject(responseParser.parseDelimitedFrom(inputStream));
        readTrailingData(inputStream);
        successFlag = true;
        return RESULT_NORMAL;
    }

    /**
     * Hands the bytes after the response message to the read callback, if any.
     */
    protected void readTrailingData(InputStream inputStream) throws Exception {
        if (readCallback != null) readCallback.read(inputStream);
    }

    @Override
    public Exception getException() {
        if (ioException != null) return ioException;
        return getExceptionParameter() == null ? null : new Exception(getExceptionParameter());
    }

    @Override
    public boolean getSuccessFlag() {
        return successFlag;
    }
}
