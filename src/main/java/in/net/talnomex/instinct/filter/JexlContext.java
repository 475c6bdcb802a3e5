/*
 * Loads, compiles and runs JEXL scripts through one shared engine and a singleton instance.
 * executeScript wraps the caller's argument callback in an InternalJexlContext and passes it to
 * run. run compiles each resource on first use, reading its text with resourceToString, and caches
 * the compiled script per resource object. Read, compile and execute failures all come out as
 * IllegalStateException.
 */
package in.net.talnomex.instinct.filter;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.script.ScriptException;

import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.internal.Engine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JexlContext {

    private final static Logger LOGGER = LoggerFactory.getLogger(JexlContext.class);
    /**
     * Keyed by object identity, not equals or toString, so two resource objects naming the same
     * source are compiled and cached separately.
     */
    private Map<IScriptResource, JexlScript> cache = new IdentityHashMap<>();
    private static final JexlEngine jexlEngine = new Engine();
    private final static JexlContext INSTANCE = new JexlContext();

    public final static JexlContext getInstance() {
        return INSTANCE;
    }

    final JexlEngine getJexlEngine() {
        return jexlEngine;
    }

    public void executeScript(IScriptResource script, Expression.IArgumentCallback argCallback)
            throws ScriptException {
        run(script, new InternalJexlContext(argCallback));
    }

    private void run(IScriptResource resource, InternalJexlContext ctx) {
        JexlScript script = cache.get(resource);
        if (script == null) {
            String source;
            try {
                // Reads at most 10240000 characters; a longer source fails with IOException, which
                // is rethrown here as IllegalStateException.
                source = resourceToString(resource.open(), 10240000L);
            } catch (IOException e) {
                throw new IllegalStateException("Unable to open IScriptResource", e);
            }

            // compile the script
            try {
                // The script is cached only after it compiles, so a source that fails to compile
                // is read and compiled again on every call.
                cache.put(resource, script = jexlEngine.createScript(source));
            } catch (Exception e) {
                throw new IllegalStateException("Failed to compile JEXL script", e);
            }
        }
        // executes the script
        try {
            script.execute(ctx);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to execute JEXL script", e);
        }
    }

    public String resourceToString(Reader reader, long maxLength)
            throws IOException {
        char[] buffer = new char[4096];
        int nread;
        long total = 0L;
        StringBuilder builder = new StringBuilder(buffer.length);
        try {
            while ((nread = reader.read(buffer)) >= 0) {
                total += nread;
                // The limit is checked on the running total before appending; with maxLength 5000,
                // the second 4096-char read brings the total to 8192 and throws.
                if (total > maxLength) {
                    throw new IOException("Content exceeding max memory allocation.");
                }
                builder.append(buffer, 0, nread);
            }
        } finally {
            // The reader is closed whether reading ends normally or throws, so the caller gives up
            // ownership of it.
            closeSilently(reader);
        }
        return builder.toString();
    }


    public void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // Close failures are only logged, never rethrown, so they cannot hide the result
                // or exception of the read.
                LOGGER.error(e.getMessage(), e);
            }
        }
    }


    public void close() throws ScriptException {
        cache = null;
    }
}
