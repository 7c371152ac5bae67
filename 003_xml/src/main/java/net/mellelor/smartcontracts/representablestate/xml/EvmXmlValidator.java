/*
 * Compiles one W3C XML Schema from a base XSD plus any number of additional XSDs, all loaded from
 * the classpath, and validates XML strings against it. The Schema is built once in the constructor
 * and reused by every validate call.
 */
package net.mellelor.smartcontracts.representablestate.xml;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

public class EvmXmlValidator {

    private final Schema schema;

    public EvmXmlValidator(String evmstateXsdPath, String... businessXsdPaths) throws SAXException {
        SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

        // Index 0 always holds the base XSD, and the additional ones follow in argument order, so
        // with no extras the array has length 1.
        StreamSource[] sources = new StreamSource[1 + businessXsdPaths.length];
        sources[0] = resourceToSource(evmstateXsdPath);
        for (int i = 0; i < businessXsdPaths.length; i++) {
            sources[i + 1] = resourceToSource(businessXsdPaths[i]);
        }
        this.schema = factory.newSchema(sources);
    }

    private StreamSource resourceToSource(String path) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // Falls back to this class's own loader when the thread has no context loader.
        if (cl == null) cl = EvmXmlValidator.class.getClassLoader();

        URL url = cl.getResource(path);
        if (url == null) {
            throw new IllegalArgumentException("Could not find XSD resource on classpath: " + path);
        }

        // The parser opens (and closes) the resource itself; its URL is the base for resolving
        // relative xs:include/xs:import
        return new StreamSource(url.toExternalForm());
    }

    public void validate(String xml) throws SAXException, IOException {
        // A new Validator is made on each call because a Schema may be shared across threads but a
        // Validator may not.
        Validator validator = schema.newValidator();
        // the document to validate may not pull in external DTDs or schemas
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        // A document that breaks the schema surfaces as a SAXException, and a conforming one
        // returns normally.
        validator.validate(new StreamSource(new StringReader(xml)));
    }

}
