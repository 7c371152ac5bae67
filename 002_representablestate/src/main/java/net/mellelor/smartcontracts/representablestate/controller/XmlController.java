package net.mellelor.smartcontracts.representablestate.controller;

import java.math.BigInteger;

import net.mellelor.smartcontracts.representablestate.xml.EvmXmlRenderer;
import net.mellelor.smartcontracts.representablestate.xml.EvmXmlValidator;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.xml.sax.SAXException;

/**
 * Exposes REST endpoints to render current instrument state as XML.
 */
@RestController
public class XmlController {
	/**
	 * Both collaborators arrive through the constructor and never change, so one controller
	 * instance serves all requests.
	 */
	private final EvmXmlRenderer renderer;
	private final EvmXmlValidator validator;

	/**
	 * Constructs a new XmlController.
	 * @param renderer the XML renderer used to create XML responses
	 * @param validator the validator used to prove validity
	 */
	public XmlController(EvmXmlRenderer renderer, EvmXmlValidator validator) {
		this.renderer = renderer;
		this.validator = validator;
	}

	/**
	 * Renders the current state of an instrument. The contract address is provided via query parameter.
	 *
	 * Example: <a href="http://localhost:8080/xml?contract=0xabc...">http://localhost:8080/xml?contract=0xabc...</a>
	 *
	 * @param contractAddress the address of the smart contract
	 * @return the rendered XML
	 * @throws Exception if the state cannot be read or rendered
	 */
	@GetMapping(value = "/xml", produces = MediaType.APPLICATION_XML_VALUE)
	public ResponseEntity<String> xml(@RequestParam("contract") String contractAddress) throws Exception {
		// Render failures propagate as exceptions; only the validate endpoint maps anything to a
		// 400.
		String xml = renderer.render(contractAddress);
		return ResponseEntity.ok(xml);
	}

	/**
	 * Renders the current state of an instrument and validates the resulting XML.
	 * The contract address is provided via query parameter.
	 *
	 * Example: <a href="http://localhost:8080/xml/validate?contract=0xabc...">http://localhost:8080/xml/validate?contract=0xabc...</a>
	 *
	 * @param contractAddress the address of the smart contract
	 * @return HTTP 200 with body "VALID" if valid; HTTP 400 with body "INVALID: <reason>" if invalid
	 * @throws Exception if the state cannot be read or rendered
	 */
	@GetMapping(value = "/xml/validate", produces = MediaType.TEXT_PLAIN_VALUE)
	public ResponseEntity<String> validate(@RequestParam("contract") String contractAddress) throws Exception {
		String xml = renderer.render(contractAddress);
		try {
			// Only SAXException becomes a 400. Failures while rendering above the try, or any
			// other exception from validate, propagate to the caller.
			validator.validate(xml);
			return ResponseEntity.ok("VALID");
		} catch (SAXException e) {
			// A SAXException without a message yields the body "INVALID: null".
			return ResponseEntity.badRequest().body("INVALID: " + e.getMessage());
		}
	}

    /**
     * Renders a single part of the instrument at the specified address, selected by its part id.
     *
     * Request example: {@code /xml/part?contract=0xabc...&partid=0}
     *
     * @param contractAddress the address of the smart contract
     * @param partId the part ID
     * @return the XML rendering of the selected part
     * @throws Exception if the state cannot be read or rendered
     */
    @GetMapping(value = "/xml/part", produces = MediaType.APPLICATION_XML_VALUE)
    public ResponseEntity<String> xmlPart(
            @RequestParam("contract") String contractAddress,
            @RequestParam("partid") BigInteger partId) throws Exception {
        // partid is bound as an unbounded BigInteger. A non-numeric value fails Spring's parameter
        // conversion before this method runs.
        String xml = renderer.renderPart(contractAddress, partId);
        return ResponseEntity.ok(xml);
    }
}
