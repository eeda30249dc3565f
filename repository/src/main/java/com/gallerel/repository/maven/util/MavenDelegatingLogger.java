/*
 * Maps each Maven embedder log call onto one static java.util.logging logger named after this
 * class: debug goes to FINE, info to INFO, warn to WARNING, and both error and fatalError to
 * SEVERE. The enabled checks and getThreshold ask that same logger, so verbosity is set through
 * java.util.logging configuration for this class's logger name. Instances hold no state of their
 * own, so every instance writes to the shared logger, and close has nothing to release.
 */
package com.gallerel.repository.maven.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.maven.embedder.MavenEmbedderLogger;

/**
 * Forwards Maven embedder log output to java.util.logging.
 */
public class MavenDelegatingLogger implements MavenEmbedderLogger {
    /** Logger */
    private static final Logger LOG = Logger.getLogger(MavenDelegatingLogger.class.getName());

    public MavenDelegatingLogger() {
    }

    /* 
     * @see org.apache.maven.embedder.MavenEmbedderLogger#close()
     */
    public void close() {
    }

    /* 
     * @see org.apache.maven.embedder.MavenEmbedderLogger#debug(java.lang.String)
     */
    public void debug(String arg0) {
        // FINE keeps debug output hidden under the usual INFO default unless this logger or a
        // parent is lowered.
        LOG.log(Level.FINE, arg0);
    }

    /* 
     * @see org.apache.maven.embedder.MavenEmbedderLogger#debug(java.lang.String, java.lang.Throwable)
     */
    public void debug(String arg0, Throwable arg1) {
        LOG.log(Level.FINE, arg0, arg1);
    }

    /* 
     * @see org.apache.maven.embedder.MavenEmbedderLogger#info(java.lang.String)
     */
    public void info(String arg0) {
        LOG.log(Level.INFO, arg0);
    }

    /* 
     * @see org.apache.maven.embedder.MavenEmbedderLogger#info(java.lang.String, java.lang.Throwable)
     */
    public void info(String arg0, Throwable arg1) {
        LOG.log(Level.INFO, arg0, arg1);
    }

    /* 
     * @see org.apache.maven.embedder.MavenEmbedderLogger#warn(java.lang.String)
     */
    public void warn(String arg0) {
        LOG.log(Level.WARNING, arg0);
    }

    /* 
     * @see org.apache.maven.embedder.MavenEmbedderLogger#warn(java.lang.String, java.lang.Throwable)
     */
    public void warn(String arg0, Throwable arg1) {
        LOG.log(Level.WARNING, arg0, arg1);
    }

    /* 
     * @see org.apache.maven.embedder.MavenEmbedderLogger#error(java.lang.String)
     */
    public void error(String arg0) {
        LOG.log(Level.SEVERE, arg0);
    }

    /* 
     * @see org.apache.maven.embedder.MavenEmbedderLogger#error(java.lang.String, java.lang.Throwable)
     */
    public void error(String arg0, Throwable arg1) {
        LOG.log(Level.SEVERE, arg0, arg1);
    }

    /* 
     * @see org.apache.maven.embedder.MavenEmbedderLogger#fatalError(java.lang.String)
     */
    public void fatalError(String arg0) {
        // java.util.logging has no standard level above SEVERE, so fatal and ordinary errors look
        // the same in the output.
        LOG.log(Level.SEVERE, arg0);
    }

    /* 
     * @see org.apache.maven.embedder.MavenEmbedderLogger#fatalError(java.lang.String, java.lang.Throwable)
     */
    public void fatalError(String arg0, Throwable arg1) {
        LOG.log(Level.SEVERE, arg0, arg1);
    }

    /* 
     * @see org.apache.maven.embedder.MavenEmbedderLogger#getThreshold()
     */
    public int getThreshold() {
        // Levels are tested from most to least verbose, and the first one that is loggable wins.
        // For example, with the logger at INFO, FINE fails and INFO passes, so LEVEL_INFO is
        // returned. With the logger set to OFF, all four tests fail and the method falls through
        // to LEVEL_DISABLED.
        if (LOG.isLoggable(Level.FINE)) {
            return LEVEL_DEBUG;
        }
        if (LOG.isLoggable(Level.INFO)) {
            return LEVEL_INFO;
        }
        if (LOG.isLoggable(Level.WARNING)) {
            return LEVEL_WARN;
        }
        if (LOG.isLoggable(Level.SEVERE)) {
            return LEVEL_ERROR;
        }
        // nothing is loggable
        return LEVEL_DISABLED;
    }

    /* 
     * @see org.apache.maven.embedder.MavenEmbedderLogger#isDebugEnabled()
     */
    public boolean isDebugEnabled() {
        return LOG.isLoggable(Level.FINE);
    }

    /* 
     * @see org.apache.maven.embedder.MavenEmbedderLogger#isErrorEnabled()
     */
    public boolean isErrorEnabled() {
        return LOG.isLoggable(Level.SEVERE);
    }

    /* 
     * @see org.apache.maven.embedder.MavenEmbedderLogger#isFatalErrorEnabled()
     */
    public boolean isFatalErrorEnabled() {
        // Matches isErrorEnabled because both fatal and error messages are written at SEVERE.
        return LOG.isLoggable(Level.SEVERE);
    }

    /* 
     * @see org.apache.maven.embedder.MavenEmbedderLogger#isInfoEnabled()
     */
    public boolean isInfoEnabled() {
        return LOG.isLoggable(Level.INFO);
    }

    /* 
     * @see org.apache.maven.embedder.MavenEmbedderLogger#isWarnEnabled()
     */
    public boolean isWarnEnabled() {
        return LOG.isLoggable(Level.WARNING);
    }

    /* 
     * @see org.apache.maven.embedder.MavenEmbedderLogger#setThreshold(int)
     */
    public void setThreshold(int arg0) {
        // The requested level is ignored and only a warning is logged. To change what is reported,
        // change the java.util.logging level for this class's logger name.
        LOG.warning("not implemented");
    }


}
