/*
 * Records one session to disk under the app's external files directory. The constructor creates
 * the log directory and opens three truncating writers; logEvent appends each event as protobuf
 * text, logBaseFile copies the base file, and logSessionError prints stack traces to the error
 * file. logLeaveSession fetches the session from the server, writes it to the session file and
 * then closes all writers, so it must be the last call. IO failures in the other methods are sent
 * to the error file rather than thrown.
 */
package edu.umich.imlc.collabrify.client.util;

import android.content.Context;
import android.os.AsyncTask;

import com.google.common.io.Files;
import com.google.protobuf.TextFormat;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.collabrify.client.CollabrifySession;
import edu.umich.imlc.collabrify.client.async.AsyncBaseTask;
import edu.umich.imlc.collabrify.client.async.AsyncGetSession;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.concurrent.Executor;

public class CollabrifySessionLoggerImpl implements CollabrifySessionLogger {
    File logDir = null;
    String name = null;
    BufferedWriter eventsWriter = null;
    BufferedWriter sessionWriter = null;
    PrintWriter sessionErrorWriter = null;
    final AsyncBaseTask.BaseTaskInterface bti;
    final long sessionId;
    final String sessionPassword;

    public CollabrifySessionLoggerImpl(final CollabrifySession session, final String password_,
            final AsyncBaseTask.BaseTaskInterface bti_, final Context c) throws IOException {
        this.bti = bti_;
        this.sessionId = session.id();
        this.sessionPassword = password_;

        String[] tags = null;
        // Copied to an array so it can be sorted; the sort gives the same directory whatever order
        // the tags come in.
        tags = session.sessionTags().toArray(new String[0]);

        Arrays.sort(tags);

        // Path example: tags [b, a] and session id 42 give <external files>/CollabrifyLogs/a/b/42.
        final StringBuilder pathBuilder = new StringBuilder(c.getExternalFilesDir(null)
                .getAbsolutePath());

        pathBuilder.append(File.separator).append("CollabrifyLogs");
        final File logsRoot = new File(pathBuilder.toString());
        for (final String s : tags) {
            pathBuilder.append(File.separator).append(s);
        }

        name = String.valueOf(session.id());
        pathBuilder.append(File.separator).append(name);
        logDir = new File(pathBuilder.toString());
        // Canonical paths resolve segments such as ".." inside a tag, so a tag that would climb
        // out of CollabrifyLogs makes the constructor throw before any directory is created.
        if (!isWithinDirectory(logsRoot, logDir)) {
            throw new IOException("Log directory is outside of " + logsRoot.getPath());
        }
        logDir.mkdirs();

        final File eventFile = new File(logDir, "events");
        // false means overwrite, so logging the same session id again replaces the earlier logs.
        eventsWriter = new BufferedWriter(new FileWriter(eventFile, false));

        final File sessionFile = new File(logDir, "session");
        sessionWriter = new BufferedWriter(new FileWriter(sessionFile, false));

        final File errorFile = new File(logDir, "error");
        sessionErrorWriter = new PrintWriter(new FileWriter(errorFile, false));

        return;
    }

    @Override
    public void cleanup() {
        // Closes all three writers, so it must come after every other logging call on this
        // instance.
        try {
            eventsWriter.close();
            sessionWriter.close();
            sessionErrorWriter.close();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void logBaseFile(final File baseFile) {
        try {
            Files.copy(baseFile, new File(logDir, "baseFile"));
        } catch (final FileNotFoundException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
            logSessionError(e);
        }
    }

    @Override
    public void logEvent(final CollabrifyProtocolBuffer.CollabrifyEvent_PB event) {
        try {
            TextFormat.print(event, eventsWriter);
            eventsWriter.newLine();
            // Flushing after each event keeps the file complete up to the last logged event, even
            // if cleanup never runs.
            eventsWriter.flush();
        } catch (final IOException e) {
            e.printStackTrace();
            logSessionError(e);
        }
    }

    @Override
    public void logLeaveSession() {
        // post the get session request
        AsyncGetSession getSessionTask = new AsyncGetSession(new AsyncGetSession.GetSessionInterface() {

            @Override
            public void setPending(final boolean pending) {
                bti.setPending(pending);
            }

            @Override
            public String gmail() {
                return bti.gmail();
            }

            @Override
            public String displayName() {
                return bti.displayName();
            }

            @Override
            public String baseURL() {
                return bti.baseURL();
            }

            @Override
            public String accountGmail() {
                return bti.accountGmail();
            }

            @Override
            public String accessToken() {
                return bti.accessToken();
            }

            @Override
            public void getSessionDone(final CollabrifyProtocolBuffer.Session_PB session) {
                try {
                    TextFormat.print(session, sessionWriter);
                    sessionWriter.flush();
                } catch (final IOException e) {
                    e.printStackTrace();
                    logSessionError(e);
                } finally {
                    // In finally so the writers are closed whether or not the session could be
                    // written.
                    cleanup();
                }
            }

            @Override
            public void onError(CollabrifyException e, CollabrifyListener.CollabrifyErrorListener listener) {
                e.printStackTrace();
                logSessionError(e);
                // A failed fetch also ends logging: the error is recorded first, then the writers
                // are closed.
                cleanup();

            }

            @Override
            public Executor getExecutor() {
                return AsyncTask.SERIAL_EXECUTOR;
            }
        }, null, this.sessionId, this.sessionPassword, 1);

        getSessionTask = MainThreadTaskDispatcher.dispatchAsync(getSessionTask, AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public void logSessionError(final Exception e) {
        // Flushed at once so each trace reaches the file as soon as it is logged.
        e.printStackTrace(sessionErrorWriter);
        sessionErrorWriter.flush();
    }

    private static boolean isWithinDirectory(final File base, final File target) throws IOException {
        // Canonical paths resolve ".." and symlinks; comparing against basePath plus a separator
        // keeps a sibling such as CollabrifyLogs2 from passing as inside CollabrifyLogs.
        final String basePath = base.getCanonicalPath();
        final String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

}
