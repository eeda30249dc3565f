/*
 * Wraps an Abdera Configuration and forwards every query and factory call to it, so an Abdera
 * built with this class gets the default AbderaConfiguration's parsers, writers and factories. The
 * add methods change the wrapped configuration but return this wrapper, so chained calls stay on
 * it. clone clones the wrapped configuration and wraps the result in a new instance of this class.
 */
package com.gallerel.repository.rest.atom;

import java.util.List;
import java.util.Map;

import org.apache.abdera.Abdera;
import org.apache.abdera.factory.ExtensionFactory;
import org.apache.abdera.factory.Factory;
import org.apache.abdera.parser.NamedParser;
import org.apache.abdera.parser.Parser;
import org.apache.abdera.parser.ParserFactory;
import org.apache.abdera.util.AbderaConfiguration;
import org.apache.abdera.util.Configuration;
import org.apache.abdera.writer.NamedWriter;
import org.apache.abdera.writer.StreamWriter;
import org.apache.abdera.writer.Writer;
import org.apache.abdera.writer.WriterFactory;
import org.apache.abdera.xpath.XPath;

/**
 * The Abdera configuration of {@link AbderaUtil}'s Abdera instance: Abdera's own
 * configuration (AbderaConfiguration is final, so this delegates to one).
 */
public class AbderaOSGiConfig implements Configuration {

    private static final long serialVersionUID = 1L;

    private final Configuration config;

    public AbderaOSGiConfig() {
        // The public constructor wraps a new default AbderaConfiguration; the private one exists
        // so that clone can wrap another instance.
        this(new AbderaConfiguration());
    }

    private AbderaOSGiConfig(Configuration config) {
        this.config = config;
    }

    public String getConfigurationOption(String id) {
        return config.getConfigurationOption(id);
    }

    public String getConfigurationOption(String id, String defaultValue) {
        return config.getConfigurationOption(id, defaultValue);
    }

    public Factory newFactoryInstance(Abdera abdera) {
        return config.newFactoryInstance(abdera);
    }

    public Parser newParserInstance(Abdera abdera) {
        return config.newParserInstance(abdera);
    }

    public XPath newXPathInstance(Abdera abdera) {
        return config.newXPathInstance(abdera);
    }

    public ParserFactory newParserFactoryInstance(Abdera abdera) {
        return config.newParserFactoryInstance(abdera);
    }

    public WriterFactory newWriterFactoryInstance(Abdera abdera) {
        return config.newWriterFactoryInstance(abdera);
    }

    public Writer newWriterInstance(Abdera abdera) {
        return config.newWriterInstance(abdera);
    }

    public StreamWriter newStreamWriterInstance(Abdera abdera) {
        return config.newStreamWriterInstance(abdera);
    }

    public Map<String, NamedParser> getNamedParsers() {
        return config.getNamedParsers();
    }

    public Map<String, NamedWriter> getNamedWriters() {
        return config.getNamedWriters();
    }

    public Map<String, Class<? extends StreamWriter>> getStreamWriters() {
        return config.getStreamWriters();
    }

    public List<ExtensionFactory> getExtensionFactories() {
        return config.getExtensionFactories();
    }

    public Object clone() {
        // The cast is needed because clone is declared to return Object; wrapping the result keeps
        // a clone of this class rather than a bare delegate.
        return new AbderaOSGiConfig((Configuration) config.clone());
    }

    public Configuration addNamedParser(NamedParser parser) {
        config.addNamedParser(parser);
        // Returns this rather than the delegate's result, so a chain of add calls keeps working on
        // the wrapper and not on the wrapped object.
        return this;
    }

    public Configuration addNamedWriter(NamedWriter writer) {
        config.addNamedWriter(writer);
        return this;
    }

    public Configuration addExtensionFactory(ExtensionFactory factory) {
        config.addExtensionFactory(factory);
        return this;
    }

    public Configuration addStreamWriter(Class<? extends StreamWriter> sw) {
        config.addStreamWriter(sw);
        return this;
    }
}
