package in.net.talnomex.instinct.filter;

import java.io.IOException;
import java.io.Reader;

/**
 * Each open call must return a fresh reader, because the reader is closed after one full read.
 */
public interface IScriptResource {

    Reader open() throws IOException;

    /**
     * Note : Non volatile resources like file paths etc should ensure that this returns same string if underlying resource is not modified.
     *
     * @return resource resolveable string
     */
    @Override
    String toString();
}
