/*
 * Renders a contract's state as XML. It reads an XML template string from the contract through an
 * eth_call pinned to one block and parses it with a hardened, namespace-aware DOM parser. It then
 * expands xi:include elements after checking each one's keccak256 digest, stamps chain and
 * renderer context onto the root, and replaces evmstate binding attributes with values from
 * further zero-argument eth_calls before serializing. Every call in one render uses the same block
 * parameter, so all values come from one state snapshot. XInclude state (a per-render fetch cache
 * and a stack of hrefs being expanded) is created fresh for each render and passed through the
 * recursive resolvers.
 */
package net.mellelor.smartcontracts.representablestate.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.mellelor.smartcontracts.representablestate.xml.tuple.TupleBindingPlugin;
import net.mellelor.smartcontracts.representablestate.xml.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.FunctionReturnDecoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Bool;
import org.web3j.abi.datatypes.DynamicArray;
import org.web3j.abi.datatypes.DynamicBytes;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.StaticStruct;
import org.web3j.abi.datatypes.StructType;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.Utf8String;
import org.web3j.abi.datatypes.generated.Int256;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Hash;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterNumber;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthBlockNumber;
import org.web3j.protocol.core.methods.response.EthCall;
import org.web3j.protocol.core.methods.response.EthChainId;
import org.web3j.protocol.http.HttpService;
import org.web3j.utils.Numeric;

/**
 * ETH JSON-RPC-based implementation of {@link ContractStateXmlRenderer}.
 *
 * <p>This renderer implements a small rendering profile:
 * <ul>
 *   <li>It calls the {@code stateXmlTemplate()} view function on the target
 *       contract over JSON-RPC. The contract returns an XML template as a
 *       {@code string}.</li>
 *   <li>The template is parsed into a DOM tree. Elements that carry
 *       {@code evmstate:call} attributes are bound to specific contract view
 *       functions.</li>
 *   <li>During binding, the renderer:
 *     <ul>
 *       <li>Invokes the configured view method (e.g. {@code totalSupply()}),</li>
 *       <li>converts the returned value into a string,</li>
 *       <li>optionally applies formatting and scaling,</li>
 *       <li>writes the result either as element text content or into a
 *           target attribute.</li>
 *     </ul>
 *   </li>
 *   <li>Context attributes (chain id, contract address, block number,
 *       renderer id, version, URL) are injected into the root element.</li>
 *   <li><strong>Parts:</strong> {@link #renderPart(String, BigInteger)} and
 *       {@link #render(String, BigInteger, BigInteger)} call the
 *       {@code statePartXmlTemplate(partId)} view function to render only a
 *       specific sub-template ("part") of the overall XML object.</li>
 * </ul>
 *
 * <h2>XInclude / includeDocument (xi:include)</h2>
 * <p>This renderer supports inclusion of sub-document resources via XInclude:
 * {@code xi:include href="..." xpointer?="..." parse?="xml" evmstate:integrity="keccak256-0x..."}.</p>
 *
 * <ul>
 *   <li><strong>Supported schemes:</strong> {@code http:}, {@code https:}, {@code ipfs:}.</li>
 *   <li><strong>Parsing:</strong> {@code parse="xml"} (default) only.</li>
 *   <li><strong>Integrity:</strong> REQUIRED on each xi:include element.
 *       The integrity attribute value must be in the form {@code keccak256-0x...}
 *       with exactly 32 bytes digest (64 hex chars).</li>
 *   <li><strong>Verification:</strong> the renderer fetches (or cache-loads) the
 *       referenced bytes, computes keccak256 over the raw bytes, and compares
 *       with the declared integrity. On mismatch it fails hard.</li>
 *   <li><strong>Caching:</strong> raw bytes + computed digest are cached per URL
 *       within a single {@link #render(String)} operation.</li>
 *   <li><strong>Nested XInclude:</strong> included documents containing
 *       {@code xi:include} are expanded recursively up to
 *       {@link XIncludeOptions#maxDepth}.</li>
 * </ul>
 *
 * <h3>IPFS gateway mapping</h3>
 * <p>For {@code ipfs://} URIs, the renderer fetches bytes via HTTP(S) using a configured gateway.</p>
 * <ul>
 *   <li>Default gateway base: {@code https://ipfs.io/ipfs/}</li>
 *   <li>Mapping: {@code ipfs://CID/path} → {@code GATEWAY_BASE + CID + "/" + path}</li>
 * </ul>
 *
 * <h3>Safety / limits</h3>
 * <ul>
 *   <li>DTD loading is disabled; external general/parameter entities are disabled (XXE hardening).</li>
 *   <li>XInclude is disabled at parser level; this renderer performs its own expansion.</li>
 *   <li>Per-resource byte limit and per-include timeouts are enforced.</li>
 * </ul>
 */
public class EvmXmlRenderer implements ContractStateXmlRenderer {

	/**
	 * The plugin registry block below logs through this logger; static initializers run in textual
	 * order, so this declaration must stay above that block.
	 */
	private static final Logger logger = LoggerFactory.getLogger(EvmXmlRenderer.class);

	/**
	 * Every getAttributeNS and setAttributeNS call here matches this namespace URI, so binding
	 * attributes are recognised by URI and the template may bind it to any prefix; same-named
	 * attributes in no namespace are ignored.
	 */
	private static final String EVMSTATE_NS = "urn:evm:state:1.0";

	// Canonical XInclude namespace/local name.
	private static final String XINCLUDE_NS = "http://www.w3.org/2001/XInclude";

	/**
	 * Written as evmstate:renderer-url onto the root element of every rendered document.
	 */
	private static final String RENDERER_URL = "http://mellelor.gitlab.io/representable-contract-state";

	/** Renderer id stamped into the rendered document. */
	private static final String RENDERER_ID = EvmXmlRenderer.class.getName();

	/** Renderer version as provided by the JAR manifest, "dev" if not available. */
	private static final String RENDERER_VERSION;

	static {
		// Package implementation version comes from the JAR manifest.
		// Fall back to "dev" when running from IDE/classes without a manifest.
		final String v = EvmXmlRenderer.class.getPackage().getImplementationVersion();
		// A manifest that declares an empty version is treated the same as one that declares none.
		RENDERER_VERSION = (v == null || v.isEmpty()) ? "dev" : v;
	}

	/**
	 * One JSON-RPC client per renderer instance, built in the constructor and shared by every
	 * render; all eth_blockNumber, eth_chainId and eth_call requests go through it.
	 */
	private final Web3j web3;

	/**
	 * Never null, because the constructor substitutes defaults, so the XInclude code reads its
	 * fields without null checks.
	 */
	private final XIncludeOptions xincludeOptions;

	/**
	 * Registry of TupleBindingPlugin implementations, keyed by the tuple
	 * element type string (e.g. "tuple", "tuple(uint256,address,uint256,uint256)").
	 */
	private static final Map<String, TupleBindingPlugin> TUPLE_PLUGINS;

	static {
		// Filled once during class initialization; in the code shown it is only read afterwards,
		// by createArrayTypeReference.
		TUPLE_PLUGINS = new HashMap<>();

		// ServiceLoader finds implementations declared as services on the class path and
		// instantiates each one lazily as the loop reaches it.
		final ServiceLoader<TupleBindingPlugin> loader = ServiceLoader.load(TupleBindingPlugin.class);

		logger.info("Registering TupleBindingPlugin implementations.");

		for (final TupleBindingPlugin plugin : loader) {
			final String tupleType = plugin.getTupleElementType();
			// A plugin without a type string could never match the exact-key lookup, so it is
			// skipped with a warning instead of being stored under an empty key.
			if (tupleType == null || tupleType.isEmpty()) {
				logger.warn("Ignoring TupleBindingPlugin with empty tuple element type: {}", plugin.getClass().getName());
				continue;
			}
			logger.info("Registered TupleBindingPlugin {} for element type {}", plugin.getClass().getName(), tupleType);
			// Keys are compared as exact strings: a template type written with spaces, such as
			// tuple(uint256, address), will not find a plugin registered as
			// tuple(uint256,address). When two plugins share a key, the one loaded last stays in
			// the map.
			TUPLE_PLUGINS.put(tupleType, plugin);
		}
	}

	/**
	 * Create a renderer connected to the given JSON-RPC endpoint.
	 *
	 * @param rpcUrl the HTTP JSON-RPC URL (e.g. "http://localhost:8545")
	 */
	public EvmXmlRenderer(final String rpcUrl) {
		// Delegates with the default XInclude options: enabled, schemes http/https/ipfs, depth 16,
		// 10 MiB per resource, and 10 s connect and 20 s read timeouts.
		this(rpcUrl, XIncludeOptions.defaults());
	}

	/**
	 * Create a renderer connected to the given JSON-RPC endpoint with explicit XInclude options.
	 *
	 * @param rpcUrl the HTTP JSON-RPC URL (e.g. "http://localhost:8545")
	 * @param xincludeOptions XInclude options (null => defaults)
	 */
	public EvmXmlRenderer(final String rpcUrl, final XIncludeOptions xincludeOptions) {
		// Builds the client around an HttpService for the given URL; endpoint problems show up
		// when the first request is sent during a render.
		this.web3 = Web3j.build(new HttpService(rpcUrl));
		this.xincludeOptions = (xincludeOptions != null) ? xincludeOptions : XIncludeOptions.defaults();
	}

	/**
	 * Render the XML representation of the state of the smart contract at the
	 * current known state of the blockchain.
	 *
	 * <p>This is equivalent to querying {@code eth_blockNumber} and then calling
	 * {@link #render(String, BigInteger)}.</p>
	 *
	 * @param contractAddress Address of the smart contract to render.
	 * @return XML String with a profile-compliant XML document.
	 * @throws Exception if JSON-RPC calls, XML handling or XInclude resolution fails.
	 */
	@Override
	public String render(final String contractAddress) throws Exception {
		// Reads the latest block number once and pins the whole render to it, so every later
		// eth_call reads the same state even if new blocks arrive meanwhile.
		final EthBlockNumber blockNumberResp = web3.ethBlockNumber().send();
		final BigInteger blockNumber = blockNumberResp.getBlockNumber();
		return render(contractAddress, blockNumber);
	}

	/**
	 * Render the XML representation of the state of the smart contract at the
	 * given block height (historic state).
	 *
	 * <p><strong>Caution:</strong> historic {@code eth_call} is subject to node
	 * history retention (pruned state / missing historical state can cause errors).</p>
	 *
	 * @param contractAddress Address of the smart contract to render.
	 * @param blockNumber     Block height to render at.
	 * @return XML String with a profile-compliant XML document.
	 * @throws Exception if JSON-RPC calls, XML handling or XInclude resolution fails.
	 */
	@Override
	public String render(final String contractAddress, final BigInteger blockNumber) throws Exception {
		// A null partId selects the whole-document template stateXmlTemplate() in callXmlTemplate.
		return render(contractAddress, blockNumber, null);
	}

	/**
	 * Render ONLY a specific part of the XML representation of the contract state
	 * at the current known state of the blockchain.
	 *
	 * <p>This is equivalent to querying {@code eth_blockNumber} and then calling
	 * {@link #render(String, BigInteger, BigInteger)}.</p>
	 *
	 * @param contractAddress Address of the smart contract to render.
	 * @param partId Identifier of the part to render, forwarded to
	 *               {@code statePartXmlTemplate(uint256)}.
	 * @return XML String containing the rendered contract-context WrapperElement
	 *         and the requested part.
	 * @throws Exception if JSON-RPC calls, XML handling or XInclude resolution fails.
	 */
	@Override
	public String renderPart(final String contractAddress, final BigInteger partId) throws Exception {
		// Same pinning as render(String): the part and all its bindings are resolved at the block
		// number read here.
		final EthBlockNumber blockNumberResp = web3.ethBlockNumber().send();
		final BigInteger blockNumber = blockNumberResp.getBlockNumber();
		return render(contractAddress, blockNumber, partId);
	}

	/**
	 * Render ONLY a specific part of the XML representation of the contract state
	 * at the given block height (historic state), optionally including surrounding
	 * context.
	 *
	 * <p><strong>Caution:</strong> historic {@code eth_call} is subject to node
	 * history retention (pruned state / missing historical state can cause errors).</p>
	 *
	 * @param contractAddress Address of the smart contract to render.
	 * @param blockNumber     Block height to render at.
	 * @param partId Identifier of the part to render, forwarded to
	 *               {@code statePartXmlTemplate(uint256)}. If {@code null} the full document is rendered
	 * @return XML String containing the rendered contract-context WrapperElement
	 *         and the requested part.
	 * @throws Exception if JSON-RPC calls, XML handling or XInclude resolution fails.
	 */
	@Override
	public String render(final String contractAddress, final BigInteger blockNumber, final BigInteger partId) throws Exception {
		logger.info("Rendering requested for contract {} and block {} and part {}.", contractAddress, blockNumber, partId);

		// This block parameter is reused by the template call, every scalar binding and every
		// array binding, keeping them on one snapshot.
		final DefaultBlockParameterNumber blockParam = new DefaultBlockParameterNumber(blockNumber);

		// Fetch the XML template from the contract via JSON-RPC view call,
		// using block-aware eth_call.
		//
		// If the part of the template is specified, then use the part-call instead of the general template call.
		final String template = callXmlTemplate(contractAddress, blockParam, partId);

		// Logs the full template text at info level on every render.
		logger.info("Template is {}.", template);

		// Parse template into DOM (namespace-aware so we detect xi:include by namespace URI).
		final DocumentBuilderFactory dbf = newSecureDocumentBuilderFactory();
		// The template is encoded as UTF-8 bytes for the parser. An empty template (what
		// callXmlTemplate returns when decoding yields nothing) has no root element, so parse
		// throws.
		final Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(template.getBytes(StandardCharsets.UTF_8)));

		// Resolve XInclude (fails if xi:include is present but XInclude processing is disabled)
		resolveXIncludesOrFailIfPresent(doc);

		// Read after XInclude expansion, so context and bindings apply to the final tree,
		// including content brought in by includes.
		final Element root = doc.getDocumentElement();

		// Fill renderer context (non-state) and apply bindings needed for the requested part.
		fillContext(root, contractAddress, blockNumber);
		// Bindings run after XInclude expansion, so evmstate attributes inside included documents
		// are resolved too. They also run after fillContext, so the context attributes are already
		// on the root.
		applyBindings(root, contractAddress, blockParam);

		// Serialize DOM back to XML string
		final TransformerFactory tf = TransformerFactory.newInstance();
		// A factory-default Transformer makes an identity copy of the DOM as text, so the output
		// is the bound tree without re-indentation.
		final Transformer transformer = tf.newTransformer();
		final StringWriter sw = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(sw));
		return sw.toString();
	}

	/**
	 * Resolve all XInclude elements in the document, if present.
	 *
	 * <p>If XInclude options are disabled, the document must not contain XInclude,
	 * otherwise we fail hard. That prevents silently ignoring includes.</p>
	 */
	private void resolveXIncludesOrFailIfPresent(final Document doc) throws Exception {
		// getElementsByTagNameNS matches by namespace URI and local name, so xi:include is found
		// under any prefix and at any depth.
		final NodeList includes = doc.getElementsByTagNameNS(XINCLUDE_NS, "include");

		if (includes == null || includes.getLength() == 0) {
			return; // nothing to do
		}

		// The master toggle only matters when includes are present; a template without any renders
		// normally even when XInclude is disabled.
		if (!xincludeOptions.enabled) {
			throw new UnsupportedOperationException("XInclude processing is disabled but template contains xi:include elements.");
		}

		// Cache by absolute URI to avoid repeated fetch
		final Map<URI, CachedInclude> cache = new HashMap<>();

		// Loop detection stack (resolved URIs)
		final Deque<URI> stack = new ArrayDeque<>();

		// Expand recursively starting from document root
		resolveXIncludesRecursive(doc, stack, cache, 0);

		// If any xi:include remain after expansion, we consider that a hard error.
		final NodeList remaining = doc.getElementsByTagNameNS(XINCLUDE_NS, "include");
		// The returned NodeList is live, so this second query sees the tree after expansion; any
		// xi:include still present fails the render rather than being emitted.
		if (remaining != null && remaining.getLength() > 0) {
			throw new IllegalStateException("XInclude expansion did not fully resolve all xi:include elements.");
		}
	}

	/**
	 * Depth-first walk that replaces each xi:include child with its fully expanded content.
	 * replaceChild swaps one node for exactly one node, so the child list keeps its length and
	 * index i stays valid during iteration. Replaced content is not walked again here, because
	 * resolveSingleXInclude has already expanded the included document. The depth argument is
	 * passed through unchanged; only resolveSingleXInclude adds one when it descends into an
	 * included document.
	 */
	private void resolveXIncludesRecursive(final Node node, final Deque<URI> includeStack, final Map<URI, CachedInclude> cache, final int depth) throws Exception {
		// Iterate children and replace xi:include elements in place.
		final NodeList children = node.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			final Node child = children.item(i);

			// Only elements can be includes or contain them, so text, comments and processing
			// instructions are passed over.
			if (child instanceof Element) {
				final Element childEl = (Element) child;

				// Detect xi:include by namespace-aware parsing, independent of prefix.
				final String ns = childEl.getNamespaceURI();
				final String localName = childEl.getLocalName();

				if (XINCLUDE_NS.equals(ns) && "include".equals(localName)) {
					final Node replacement = resolveSingleXInclude(childEl, includeStack, cache, depth);

					// The replacement is already fully expanded; it takes the position of the xi:include element.
					node.replaceChild(replacement, childEl);
				}
				else {
					// Recurse into non-include elements
					resolveXIncludesRecursive(childEl, includeStack, cache, depth);
				}
			}
		}
	}

	/**
	 * Validates one xi:include, then fetches its bytes or reuses cached ones and checks the
	 * keccak256 digest. It then parses the resource, expands that document's own includes at depth
	 * + 1, and returns a deep copy of the included root owned by the including document. All
	 * attribute checks run before any network access, so a malformed element fails without
	 * fetching.
	 */
	private Node resolveSingleXInclude(final Element includeEl, final Deque<URI> includeStack, final Map<URI, CachedInclude> cache, final int depth) throws Exception {
		// Top-level includes arrive with depth 0 and each nested level adds one. With maxDepth 16,
		// includes at depths 0 to 15 are accepted and one at depth 16 throws; maxDepth 0 rejects
		// every include.
		if (depth >= xincludeOptions.maxDepth) {
			throw new IllegalStateException("XInclude maximum depth exceeded (" + xincludeOptions.maxDepth + ").");
		}

		// Required: href
		final String href = includeEl.getAttribute("href");
		// DOM getAttribute returns an empty string for a missing attribute, so an absent href
		// fails here too.
		if (href == null || href.trim().isEmpty()) {
			throw new IllegalArgumentException("xi:include must have a non-empty href attribute.");
		}

		// Parse/validate href URI
		URI hrefUri;
		try {
			hrefUri = URI.create(href.trim());
		} catch (final IllegalArgumentException ex) {
			throw new IllegalArgumentException("xi:include href is not a valid URI: " + href, ex);
		}

		// Relative hrefs are rejected because no base URI is tracked; this also applies to
		// includes nested inside fetched documents.
		if (!hrefUri.isAbsolute()) {
			throw new IllegalArgumentException("xi:include href must be an absolute URI, got: " + hrefUri);
		}

		// xpointer: we do not support XPointers in this profile
		final String xpointer = includeEl.getAttribute("xpointer");
		// Any non-blank xpointer is rejected, so the whole document element of the resource is
		// always what gets included.
		if (xpointer != null && !xpointer.trim().isEmpty()) {
			throw new UnsupportedOperationException("xi:include xpointer is not supported in this profile.");
		}

		// parse: only xml/application/xml accepted in this profile
		final String parse = includeEl.getAttribute("parse");
		// A missing or blank parse attribute means xml; text inclusion, such as parse="text", is
		// rejected.
		if (parse != null && !parse.trim().isEmpty()) {
			final String p = parse.trim();
			if (!"xml".equals(p) && !"application/xml".equals(p)) {
				throw new UnsupportedOperationException("xi:include parse must be 'xml' or 'application/xml', got: " + p);
			}
		}

		// Required: evmstate:integrity
		final String integrity = includeEl.getAttributeNS(EVMSTATE_NS, "integrity");
		// Looked up by the evmstate namespace URI; integrity is mandatory on every include, nested
		// ones included.
		if (integrity == null || integrity.trim().isEmpty()) {
			throw new IllegalArgumentException("xi:include must have evmstate:integrity attribute.");
		}

		// Parsed before fetching, so a malformed digest fails without network access.
		final byte[] expectedDigest = parseIntegrityKeccak256(integrity.trim());

		// Loop detection (cycle)
		if (includeStack.contains(hrefUri)) {
			// Builds the chain for the error message: stack [A, B] with href A gives "A -> B ->
			// A".
			final StringBuilder sb = new StringBuilder();
			for (final URI u : includeStack) {
				sb.append(u).append(" -> ");
			}
			sb.append(hrefUri);
			throw new IllegalStateException("XInclude loop detected: " + sb.toString());
		}

		// Pushed before fetching and popped in the finally block, so the stack always holds just
		// the chain of includes being expanded, even when a nested include throws.
		includeStack.addLast(hrefUri);
		try {
			// Fetch bytes (or cache)
			CachedInclude fetched = cache.get(hrefUri);
			// The cache is per render and keyed by the absolute href, so a resource included
			// several times is downloaded and hashed once but parsed again for each include.
			if (fetched == null) {
				final byte[] content = fetchIncludeResource(hrefUri);
				// Hash.sha3 in web3j computes Keccak-256 over the raw bytes as received, before
				// any XML parsing, so any byte difference such as whitespace or encoding changes
				// the digest.
				final byte[] digest = Hash.sha3(content);
				fetched = new CachedInclude(content, digest);
				cache.put(hrefUri, fetched);
				logger.info("Fetched xi:include href={} bytes={} digest=0x{}", hrefUri, content.length, Util.getHex(digest));
			}

			// Verify integrity
			if (!Arrays.equals(fetched.digest, expectedDigest)) {
				// Checked on every include, cache hits included, so two includes of the same href
				// that declare different digests cannot both pass.
				throw new IllegalStateException("XInclude integrity mismatch for href=" + hrefUri + " expected=0x" + Util.getHex(expectedDigest) + " actual=0x"
						+ Util.getHex(fetched.digest));
			}

			// Parse included XML and recursively expand nested xi:include within the included document
			final DocumentBuilderFactory dbf = newSecureDocumentBuilderFactory();
			final Document includedDoc;
			try (ByteArrayInputStream bais = new ByteArrayInputStream(fetched.content)) {
				// Included resources go through the same hardened factory as the template, so
				// DOCTYPE and external-entity settings apply to them as well.
				includedDoc = dbf.newDocumentBuilder().parse(bais);
			}

			// Nested includes (relative semantics would need a base URI; here we only support absolute URIs. Nested relative includes throw.)
			resolveXIncludesRecursive(includedDoc, includeStack, cache, depth + 1);

			// In this profile, we include the document element as the include target.
			// xpointer is not supported, so the "document element" is the natural default.
			final Element includedRoot = includedDoc.getDocumentElement();
			// Guards the importNode call below against a document without a root.
			if (includedRoot == null) {
				throw new IllegalStateException("Included resource has no document element: " + hrefUri);
			}

			// Import included node into the including document.
			final Document ownerDoc = includeEl.getOwnerDocument();
			// importNode with deep=true copies the included root and its subtree into the
			// including document, since a node owned by one Document cannot be inserted into
			// another directly.
			return ownerDoc.importNode(includedRoot, true);
		} finally {
			includeStack.removeLast();
		}
	}

	/**
	 * Fetch raw bytes for an included resource (http/https/ipfs) under strict limits.
	 */
	private byte[] fetchIncludeResource(final URI hrefUri) throws Exception {
		// Schemes are lower-cased before comparison, so HTTPS: and https: are treated the same.
		final String scheme = hrefUri.getScheme();
		if (scheme == null) {
			throw new IllegalArgumentException("xi:include href URI has no scheme: " + hrefUri);
		}

		final String schemeLower = scheme.toLowerCase(Locale.ROOT);
		// The allowed set can only narrow the three built-in schemes; a scheme that is allowed but
		// is not http, https or ipfs still reaches the unsupported-scheme exception at the end.
		if (!xincludeOptions.allowedSchemes.contains(schemeLower)) {
			throw new UnsupportedOperationException("xi:include scheme '" + schemeLower + "' is not allowed. href=" + hrefUri);
		}

		if ("http".equals(schemeLower) || "https".equals(schemeLower)) {
			// Converts the absolute http(s) URI to a URL; no request is made until fetchHttpBytes
			// asks for the response code.
			return fetchHttpBytes(hrefUri.toURL());
		}
		if ("ipfs".equals(schemeLower)) {
			// ipfs URIs are never fetched directly; they are rewritten onto the configured HTTP
			// gateway, and the size and timeout limits apply to the gateway request.
			final URI gatewayUri = ipfsToGatewayUri(hrefUri, xincludeOptions.ipfsGatewayBase);
			return fetchHttpBytes(gatewayUri.toURL());
		}

		throw new UnsupportedOperationException("Unsupported xi:include scheme: " + schemeLower + " (href=" + hrefUri + ")");
	}

	/**
	 * Fetch bytes from an HTTP(S) URL with timeouts and hard cap on bytes.
	 * A non-2xx response fails the fetch.
	 */
	private byte[] fetchHttpBytes(final URL url) throws Exception {
		// Opening a connection does not send the request; it goes out when getResponseCode is
		// called below.
		final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// HttpURLConnection follows redirects itself, so the bytes hashed are those of the final
		// response.
		conn.setInstanceFollowRedirects(true);
		// Both timeouts come from the options; HttpURLConnection treats 0 as waiting without
		// limit.
		conn.setConnectTimeout(xincludeOptions.connectTimeoutMs);
		conn.setReadTimeout(xincludeOptions.readTimeoutMs);
		conn.setRequestProperty("Accept", "application/xml, text/xml;q=0.9, */*;q=0.1");
		// Requests an uncompressed body, so the bytes read, and therefore hashed, are the resource
		// itself rather than a compressed form.
		conn.setRequestProperty("Accept-Encoding", "identity");

		// Any status outside 200 to 299 fails the fetch; getResponseCode itself throws IOException
		// when no response can be obtained.
		final int status = conn.getResponseCode();
		final InputStream in = (status >= 200 && status < 300) ? conn.getInputStream() : null;

		if (in == null) {
			throw new IllegalStateException("Failed to fetch xi:include URL=" + url + " status=" + status);
		}

		// try-with-resources closes the response stream however the loop ends, including when the
		// size limit throws.
		try (InputStream is = in; ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			final byte[] buf = new byte[8192];
			int total = 0;
			int n;
			while ((n = is.read(buf)) >= 0) {
				// total counts the bytes read so far and is checked before writing. With the
				// default limit of 10485760 bytes, a resource of exactly that size passes and one
				// byte more throws without buffering the extra chunk.
				total += n;
				if (total > xincludeOptions.maxResourceBytes) {
					throw new IllegalStateException("xi:include resource too large (" + total + " bytes), limit is " + xincludeOptions.maxResourceBytes + " bytes. url=" + url);
				}
				baos.write(buf, 0, n);
			}

			return baos.toByteArray();
		}
	}

	/**
	 * Map {@code ipfs://CID[/path][?query]} into configured gateway URL.
	 *
	 * <p>Supported forms:
	 * <ul>
	 *   <li>{@code ipfs://CID}</li>
	 *   <li>{@code ipfs://CID/path/to/file.xml}</li>
	 *   <li>{@code ipfs://ipfs/CID/path/...} (some URIs may carry an extra host token; this is tolerated)</li>
	 * </ul>
	 */
	private static URI ipfsToGatewayUri(final URI ipfsUri, final String gatewayBase) {
		// The base is checked and normalised on every call, so a base set through the builder
		// without a trailing slash still works: a base G becomes G/.
		if (gatewayBase == null || gatewayBase.trim().isEmpty()) {
			throw new IllegalStateException("IPFS gateway base is not configured.");
		}

		String base = gatewayBase.trim();
		if (!base.endsWith("/")) {
			base = base + "/";
		}

		// Extract CID and remaining path from host/path combination
		String cid = null;
		String path;

		// host is typically the CID (but might be "ipfs" in malformed usage)
		final String host = ipfsUri.getHost();
		// The raw path keeps percent-escapes exactly as written, so the gateway URL carries the
		// same encoding.
		final String rawPath = ipfsUri.getRawPath(); // keep encoding as-is
		path = (rawPath != null) ? rawPath : "";

		if (host != null && !host.isEmpty()) {
			// Common: ipfs://CID/path
			if (!"ipfs".equalsIgnoreCase(host)) {
				cid = host;
			}
			else {
				// Tolerate: ipfs://ipfs/CID/path
				// Try to interpret path as "/CID/..."
				final String p = path.startsWith("/") ? path.substring(1) : path;
				final int idx = p.indexOf('/');
				if (idx < 0) {
					cid = p;
					path = "";
				}
				else {
					cid = p.substring(0, idx);
					path = p.substring(idx);
				}
			}
		}
		else {
			// No host, try parse from path: "CID/..."
			final String p = path.startsWith("/") ? path.substring(1) : path;
			// With no host, as in ipfs:/CID/a.xml, the CID is the first path segment. An opaque
			// URI such as ipfs:CID has a null raw path, so cid ends up empty and the check below
			// throws.
			final int idx = p.indexOf('/');
			if (idx < 0) {
				cid = p;
				path = "";
			}
			else {
				cid = p.substring(0, idx);
				path = p.substring(idx);
			}
		}

		if (cid == null || cid.isEmpty()) {
			throw new IllegalArgumentException("Invalid ipfs:// URI (missing CID): " + ipfsUri);
		}

		// Build gateway URI string: base + cid + path
		final StringBuilder sb = new StringBuilder();
		sb.append(base).append(cid);
		if (path != null && !path.isEmpty()) {
			// path is expected to start with "/", keep as-is
			if (path.startsWith("/")) {
				sb.append(path);
			}
			else {
				sb.append('/').append(path);
			}
		}

		// Preserve query if present
		final String query = ipfsUri.getRawQuery();
		// Only the query is carried over; a fragment on the ipfs URI is not appended to the
		// gateway URL.
		if (query != null && !query.isEmpty()) {
			sb.append('?').append(query);
		}

		return URI.create(sb.toString());
	}

	/**
	 * Parse integrity attribute in the form {@code keccak256-0x...}.
	 */
	private static byte[] parseIntegrityKeccak256(final String integrity) {
		// The prefix match is case-sensitive, so Keccak256-0x... is rejected as an unsupported
		// algorithm, while the 0x marker accepts either case.
		final String prefix = "keccak256-";

		if (integrity == null) {
			throw new IllegalArgumentException("integrity must not be null");
		}

		final String s = integrity.trim();
		if (!s.startsWith(prefix)) {
			throw new UnsupportedOperationException("Unsupported integrity algorithm (expected keccak256-...): " + s);
		}

		// Whitespace between the prefix and 0x is tolerated because the remainder is trimmed
		// again.
		final String hex = s.substring(prefix.length()).trim();
		if (!(hex.startsWith("0x") || hex.startsWith("0X"))) {
			throw new IllegalArgumentException("Integrity digest must start with 0x: " + s);
		}
		// Worked length: keccak256- followed by 0x and 64 hex digits leaves a 66-character
		// remainder; 63 or 65 digits fail here, and the message reports the digit count.
		if (hex.length() != 66) { // 0x + 64 hex chars
			throw new IllegalArgumentException("Integrity digest must be 32 bytes / 64 hex chars, got length " + (hex.length() - 2) + ": " + s);
		}

		// Convert hex string to bytes (0x prefix allowed)
		final byte[] digest = Numeric.hexStringToByteArray(hex);

		// A second check on the decoded byte length, made after the character count has already
		// been enforced.
		if (digest.length != 32) {
			throw new IllegalArgumentException("Integrity digest must decode to 32 bytes, got " + digest.length + " bytes: " + s);
		}

		return digest;
	}

	/**
	 * Create a DocumentBuilderFactory with strict XML hardening:
	 * <ul>
	 *   <li>Disallow DOCTYPE</li>
	 *   <li>Disable external entities</li>
	 *   <li>Disable external DTD loading</li>
	 *   <li>Disable XInclude parser-level processing (we do our own)</li>
	 * </ul>
	 */
	private static DocumentBuilderFactory newSecureDocumentBuilderFactory() {
		// A new factory is created for every parse, so settings never carry over between parses
		// and no factory instance is shared.
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is required: xi:include and evmstate attributes are detected by
		// namespace URI, and getLocalName is only meaningful on namespace-aware DOMs.
		dbf.setNamespaceAware(true);

		// XInclude: we explicitly do NOT enable parser support.
		try {
			// Parser-level XInclude stays off, so includes reach resolveXIncludesOrFailIfPresent
			// as elements and pass its integrity checks instead of being expanded during parsing.
			dbf.setXIncludeAware(false);
		}
		catch (final Exception ignore) {
			// Some parsers may not support this. Either is fine, we perform our own XInclude.
		}

		// Entity expansion hardening
		try {
			// With expansion off, entity references stay as EntityReference nodes instead of being
			// replaced by their text.
			dbf.setExpandEntityReferences(false);
		}
		catch (final Exception ignore) {
			// ignore if unsupported
		}

		// Secure processing
		try {
			// Lets the JAXP implementation apply its secure-processing limits; an unsupported
			// feature is only logged at debug level and parsing goes on.
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		}
		catch (final Exception e) {
			logger.debug("XML parser does not support FEATURE_SECURE_PROCESSING: {}", e.toString());
		}

		// Disallow DOCTYPE
		try {
			// Where the parser supports it, any DOCTYPE makes parse fail, which also prevents
			// declaring internal entities.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (final Exception e) {
			logger.debug("XML parser does not support disallow-doctype-decl: {}", e.toString());
		}

		// Disable external general entities
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		}
		catch (final Exception e) {
			logger.debug("XML parser does not support external-general-entities: {}", e.toString());
		}

		// Disable external parameter entities
		try {
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (final Exception e) {
			logger.debug("XML parser does not support external-parameter-entities: {}", e.toString());
		}

		// Disable loading external DTDs
		try {
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (final Exception e) {
			logger.debug("XML parser does not support load-external-dtd: {}", e.toString());
		}

		// Each feature is attempted on its own, so a parser that lacks one setting still gets all
		// the others.
		return dbf;
	}

	/**
	 * Cached include resource content and digest.
	 */
	private static final class CachedInclude {
		/**
		 * Raw bytes exactly as fetched; each include that hits the cache parses them again.
		 */
		final byte[] content;
		/**
		 * Keccak-256 of content, computed once when the bytes enter the cache and compared against
		 * every include's declared digest.
		 */
		final byte[] digest;

		private CachedInclude(final byte[] content, final byte[] digest) {
			this.content = content;
			this.digest = digest;
		}
	}

	/**
	 * XInclude configuration for {@link EvmXmlRenderer}.
	 *
	 * <p>Defaults are chosen for safety:
	 * <ul>
	 *   <li>Allowed schemes: http, https, ipfs</li>
	 *   <li>Per-resource byte limit and timeouts</li>
	 *   <li>Max recursion depth</li>
	 * </ul>
	 */
	public static final class XIncludeOptions {

		/** Master toggle. If false, xi:include is always rejected. */
		public final boolean enabled;

		/** Allowed URI schemes for xi:include hrefs. Compare lower-case. */
		public final Set<String> allowedSchemes;

		/** Maximum recursion depth for nested XInclude expansion. */
		public final int maxDepth;

		/** Hard limit for fetched bytes per included resource (bytes). */
		public final int maxResourceBytes;

		/** Connect timeout in milliseconds for HTTP(S) fetches. */
		public final int connectTimeoutMs;

		/** Read timeout in milliseconds for HTTP(S) fetches. */
		public final int readTimeoutMs;

		/**
		 * IPFS gateway base URL, must end with "/" after normalization.
		 * Example: https://ipfs.io/ipfs/
		 */
		public final String ipfsGatewayBase;

		/**
		 * Private; instances come only from defaults() or Builder.build().
		 */
		private XIncludeOptions(
				final boolean enabled,
				final Set<String> allowedSchemes,
				final int maxDepth,
				final int maxResourceBytes,
				final int connectTimeoutMs,
				final int readTimeoutMs,
				final String ipfsGatewayBase) {
			this.enabled = enabled;
			// Copied into a new set and wrapped unmodifiable, so later changes to the caller's or
			// builder's set do not affect options already built.
			this.allowedSchemes = Collections.unmodifiableSet(new HashSet<>(allowedSchemes));
			// maxDepth, the limits and the gateway are stored as given, with no range checks; the
			// gateway is only normalised later, in ipfsToGatewayUri.
			this.maxDepth = maxDepth;
			this.maxResourceBytes = maxResourceBytes;
			this.connectTimeoutMs = connectTimeoutMs;
			this.readTimeoutMs = readTimeoutMs;
			this.ipfsGatewayBase = ipfsGatewayBase;
		}

		/**
		 * Default hardened options.
		 */
		public static XIncludeOptions defaults() {
			// Scheme names are lower case, which matches the lower-casing done in
			// fetchIncludeResource.
			final Set<String> schemes = new HashSet<>();
			schemes.add("http");
			schemes.add("https");
			schemes.add("ipfs");

			return new XIncludeOptions(
					true,
					schemes,
					16, // maxDepth
					10 * 1024 * 1024, // maxResourceBytes (10 MiB)
					(int) TimeUnit.SECONDS.toMillis(10),
					(int) TimeUnit.SECONDS.toMillis(20),
					"https://ipfs.io/ipfs/");
		}

		/**
		 * Builder for {@link XIncludeOptions}.
		 */
		public static Builder builder() {
			return new Builder();
		}

		/**
		 * Mutable builder starting from the same values as defaults(); each setter returns this
		 * for chaining, and build() can be called repeatedly because the constructor copies the
		 * scheme set.
		 */
		public static final class Builder {
			private boolean enabled = true;
			private final Set<String> allowedSchemes = new HashSet<>(Arrays.asList("http", "https", "ipfs"));
			private int maxDepth = 16;
			private int maxResourceBytes = 10 * 1024 * 1024;
			private int connectTimeoutMs = (int) TimeUnit.SECONDS.toMillis(10);
			private int readTimeoutMs = (int) TimeUnit.SECONDS.toMillis(20);
			private String ipfsGatewayBase = "https://ipfs.io/ipfs/";

			public Builder enabled(final boolean enabled) {
				this.enabled = enabled;
				return this;
			}

			public Builder allowedSchemes(final Set<String> schemes) {
				// Replaces rather than adds: the set is cleared first and null or blank entries
				// are dropped, so passing null or an empty set disallows every scheme and any
				// include then fails.
				this.allowedSchemes.clear();
				if (schemes != null) {
					for (final String s : schemes) {
						if (s != null && !s.trim().isEmpty()) {
							// Trimmed and lower-cased, so the comparison in fetchIncludeResource
							// matches however the caller wrote the scheme.
							this.allowedSchemes.add(s.trim().toLowerCase(Locale.ROOT));
						}
					}
				}
				return this;
			}

			public Builder maxDepth(final int maxDepth) {
				this.maxDepth = maxDepth;
				return this;
			}

			public Builder maxResourceBytes(final int maxResourceBytes) {
				this.maxResourceBytes = maxResourceBytes;
				return this;
			}

			public Builder connectTimeoutMs(final int connectTimeoutMs) {
				this.connectTimeoutMs = connectTimeoutMs;
				return this;
			}

			public Builder readTimeoutMs(final int readTimeoutMs) {
				this.readTimeoutMs = readTimeoutMs;
				return this;
			}

			public Builder ipfsGatewayBase(final String ipfsGatewayBase) {
				// Not validated here; a null or blank gateway only fails when an ipfs include is
				// resolved.
				this.ipfsGatewayBase = ipfsGatewayBase;
				return this;
			}

			public XIncludeOptions build() {
				return new XIncludeOptions(
						this.enabled,
						this.allowedSchemes,
						this.maxDepth,
						this.maxResourceBytes,
						this.connectTimeoutMs,
						this.readTimeoutMs,
						this.ipfsGatewayBase);
			}
		}
	}

	/**
	 * Call either {@code stateXmlTemplate()} or {@code statePartXmlTemplate(partId)}
	 * on the contract.
	 *
	 * <p>The returned string is expected to be an XML document.</p>
	 */
	private String callXmlTemplate(
			final String contractAddress,
			final DefaultBlockParameterNumber blockParam,
			final BigInteger partId) throws Exception {
		// If partId is not supplied call the full stateXmlTemplate method
		final Function fn;
		// A null partId selects stateXmlTemplate(); otherwise statePartXmlTemplate is called with
		// partId ABI-encoded as a uint256.
		if(partId == null) {
			fn = new Function(
					"stateXmlTemplate",
					Collections.<Type>emptyList(),
					Collections.singletonList(TypeReference.create(Utf8String.class)));
		} else {
			// This call assumes that for all parts the extra argument is of type uint256.
			fn = new Function(
					"statePartXmlTemplate",
					Collections.<Type>singletonList(new Uint256(partId)),
					Collections.singletonList(TypeReference.create(Utf8String.class)));
		}
		// FunctionEncoder produces the 4-byte selector of the signature, e.g. stateXmlTemplate(),
		// followed by the encoded arguments.
		final String encodedFn = FunctionEncoder.encode(fn);

		// eth_call with a null sender, executed against the pinned block; it only reads, and no
		// transaction is submitted.
		final EthCall response = web3.ethCall(
				Transaction.createEthCallTransaction(null, contractAddress, encodedFn),
				blockParam
		).send();

		// Decoded against a single string output; an empty decode result, such as when the call
		// returned no data, becomes an empty template.
		final List<Type> decoded = FunctionReturnDecoder.decode(response.getValue(), fn.getOutputParameters());
		if (decoded.isEmpty()) {
			// No template: return empty string for safety
			return "";
		}

		// The only declared output is a Utf8String, so the first decoded element is cast to it.
		final Utf8String s = (Utf8String) decoded.get(0);
		return s.getValue();
	}

	/**
	 * Inject renderer context attributes into the root element.
	 */
	private void fillContext(
			final Element root,
			final String contractAddress,
			final BigInteger blockNumber) throws Exception {
		// Get chain id via JSON-RPC.
		final EthChainId chainIdResp = web3.ethChainId().send();
		// The chain id is queried on every render and is not tied to the block parameter.
		final BigInteger chainId = chainIdResp.getChainId();

		// Qualified names carry the evmstate prefix, so these attributes serialize as evmstate:...
		// in that namespace; an existing attribute with the same namespace and local name is
		// overwritten.
		root.setAttributeNS(EVMSTATE_NS, "evmstate:chain-id", chainId.toString());
		root.setAttributeNS(EVMSTATE_NS, "evmstate:contract-address", contractAddress);
		// The block number written is the one the render was pinned to, the same block used for
		// every eth_call.
		root.setAttributeNS(EVMSTATE_NS, "evmstate:block-number", blockNumber.toString());

		// Renderer identification stamped by the renderer
		root.setAttributeNS(EVMSTATE_NS, "evmstate:renderer-id", RENDERER_ID);
		root.setAttributeNS(EVMSTATE_NS, "evmstate:renderer-version", RENDERER_VERSION);
		root.setAttributeNS(EVMSTATE_NS, "evmstate:renderer-url", RENDERER_URL);
	}

	/**
	 * Recursively apply all bindings found in the DOM tree.
	 *
	 * <p>Scalar bindings are handled here via {@code evmstate:call}, {@code evmstate:calls},
	 * {@code evmstate:selector}, {@code evmstate:selectors}, etc.
	 * Elements carrying {@code evmstate:item-element} are array containers and are
	 * delegated to {@link #applyArrayContainer(Element, String, String, DefaultBlockParameterNumber)}.
	 * </p>
	 */
	private void applyBindings(
			final Element element,
			final String contractAddress,
			final DefaultBlockParameterNumber blockParam) throws Exception {
		// If this element has evmstate:item-element, it is an array container.
		// In that case we MUST NOT do a scalar binding on the container itself.
		final String itemElementName = element.getAttributeNS(EVMSTATE_NS, "item-element");
		// Array containers are handled first and return early, so an evmstate:call on a container
		// is always treated as an array call and never as a scalar one.
		if (itemElementName != null && !itemElementName.isEmpty()) {
			applyArrayContainer(element, itemElementName, contractAddress, blockParam);
			// The container's children were replaced by the expansion; traverse the new children.
			final NodeList childrenAfter = element.getChildNodes();
			// Walks the children after expansion. The cloned rows already have their item-field
			// bindings filled, and any remaining evmstate:call or item-element inside them is
			// resolved here against the same block.
			for (int i = 0; i < childrenAfter.getLength(); i++) {
				final Node n = childrenAfter.item(i);
				if (n instanceof Element) {
					applyBindings((Element) n, contractAddress, blockParam);
				}
			}
			return;
		}
		// ---- normal scalar binding path (no array container) ----

		// Single-binding attributes.
		final String callAttr = element.getAttributeNS(EVMSTATE_NS, "call");
		final String selectorAttr = element.getAttributeNS(EVMSTATE_NS, "selector");

		final String returnsAttr = element.getAttributeNS(EVMSTATE_NS, "returns");
		final String targetAttr = element.getAttributeNS(EVMSTATE_NS, "target");
		final String formatAttr = element.getAttributeNS(EVMSTATE_NS, "format");
		final String scaleAttr = element.getAttributeNS(EVMSTATE_NS, "scale");

		// ---- multi-binding path ----
		final String callsAttr = element.getAttributeNS(EVMSTATE_NS, "calls");
		final String selectorsAttr = element.getAttributeNS(EVMSTATE_NS, "selectors");
		final String returnsList = element.getAttributeNS(EVMSTATE_NS, "returnsList");
		final String targetsAttr = element.getAttributeNS(EVMSTATE_NS, "targets");
		final String formatsAttr = element.getAttributeNS(EVMSTATE_NS, "formats");
		final String scalesAttr = element.getAttributeNS(EVMSTATE_NS, "scales");

		// DOM returns empty strings for absent attributes, so an attribute that is present but
		// empty counts as absent.
		final boolean hasSingle = (callAttr != null && !callAttr.isEmpty()) || (selectorAttr != null && !selectorAttr.isEmpty());
		final boolean hasMulti = (callsAttr != null && !callsAttr.isEmpty()) || (selectorsAttr != null && !selectorsAttr.isEmpty());

		// Multi-binding takes precedence over single-binding.
		if (hasMulti) {
			// Worked example: calls="a()(uint256);b()(address)" with targets="x;y" writes a's
			// value into attribute x and b's into y. When a plural list is absent, its singular
			// attribute is split instead, so a lone format="hex" applies only to index 0, not to
			// every call.
			final String[] calls = splitParts(callsAttr);
			final String[] selectors = splitParts(selectorsAttr);
			final String[] returnsArr = splitParts(returnsList != null && !returnsList.isEmpty() ? returnsList : returnsAttr);
			final String[] targets = splitParts(targetsAttr != null && !targetsAttr.isEmpty() ? targetsAttr : targetAttr);
			final String[] formats = splitParts(formatsAttr != null && !formatsAttr.isEmpty() ? formatsAttr : formatAttr);
			final String[] scales = splitParts(scalesAttr != null && !scalesAttr.isEmpty() ? scalesAttr : scaleAttr);

			// The iteration count comes from calls alone; selectors, returns, targets, formats and
			// scales shorter than calls are padded with empty strings.
			final int n = calls.length;

			for (int i = 0; i < n; i++) {

				final String call = (i < calls.length) ? calls[i] : "";
				final String selector = (i < selectors.length) ? selectors[i] : "";
				final String returns = (i < returnsArr.length) ? returnsArr[i] : "";
				final String target = (i < targets.length) ? targets[i] : "";
				final String format = (i < formats.length) ? formats[i] : "";
				final String scale = (i < scales.length) ? scales[i] : "";

				// Skip parts without call/selector
				if ((call == null || call.isEmpty()) && (selector == null || selector.isEmpty())) {
					// Empty entries, such as the middle one in "a()(uint256);;b()(bool)", are
					// skipped without writing anything.
					continue;
				}

				// returns is passed along, but resolveBinding takes the output type from the call
				// string's own output parentheses.
				final String value = resolveBinding(contractAddress, call, selector, returns, format, scale, blockParam);

				if (target != null && !target.isEmpty()) {
					// Set as a plain attribute by name, overwriting any existing attribute of that
					// name on the element.
					element.setAttribute(target, value);
				}
				else {
					// setTextContent replaces all children of the element; with several untargeted
					// calls each one overwrites the previous, so only the last value remains.
					element.setTextContent(value);
				}
			}

		}
		else if (hasSingle) {
			// Backwards compatible single-call mode:
			// Enforce: no ';' allowed in call in single-call mode
			if (callAttr != null && callAttr.contains(";")) {
				// Rejected so a semicolon list cannot be read as one signature; several bindings
				// on one element must use evmstate:calls.
				throw new IllegalArgumentException("evmstate:call must not contain ';' – use evmstate:calls for multi-binding");
			}

			// Skip if there is neither call nor selector
			if ((callAttr == null || callAttr.isEmpty()) && (selectorAttr == null || selectorAttr.isEmpty())) {
				// nothing to do
			}
			else {
				final String value = resolveBinding(contractAddress, callAttr, selectorAttr, returnsAttr, formatAttr, scaleAttr, blockParam);

				if (targetAttr != null && !targetAttr.isEmpty()) {
					element.setAttribute(targetAttr, value);
				}
				else {
					// Text content replaces any child elements, so bindings nested under an
					// element bound this way are discarded before the recursion below reaches
					// them.
					element.setTextContent(value);
				}
			}
		}

		// Clean up + recurse (only once, and only in a single place)
		if (hasMulti || hasSingle) {
			// Binding attributes are stripped only from elements that were actually bound, so the
			// output carries results rather than instructions; unbound elements keep any stray
			// evmstate attributes.
			element.removeAttributeNS(EVMSTATE_NS, "call");
			element.removeAttributeNS(EVMSTATE_NS, "selector");
			element.removeAttributeNS(EVMSTATE_NS, "returns");
			element.removeAttributeNS(EVMSTATE_NS, "target");
			element.removeAttributeNS(EVMSTATE_NS, "format");
			element.removeAttributeNS(EVMSTATE_NS, "scale");

			element.removeAttributeNS(EVMSTATE_NS, "calls");
			element.removeAttributeNS(EVMSTATE_NS, "selectors");
			element.removeAttributeNS(EVMSTATE_NS, "returnsList");
			element.removeAttributeNS(EVMSTATE_NS, "targets");
			element.removeAttributeNS(EVMSTATE_NS, "formats");
			element.removeAttributeNS(EVMSTATE_NS, "scales");
		}

		final NodeList children = element.getChildNodes();
		// Recursion happens after this element's own binding, so children see the tree as that
		// binding left it.
		for (int i = 0; i < children.getLength(); i++) {
			final Node n = children.item(i);
			if (n instanceof Element) {
				applyBindings((Element) n, contractAddress, blockParam);
			}
		}
	}

	/**
	 * Resolve a single scalar binding described by evmstate:call or evmstate:selector.
	 *
	 */
	private String resolveBinding(
			final String contractAddress,
			final String call,
			final String selector,
			final String returns,
			final String format,
			final String scale,
			final DefaultBlockParameterNumber blockParam) throws Exception {

		// Only the call form is implemented; a binding with just a selector falls through to the
		// exception at the end.
		if (call != null && !call.isEmpty()) {

			// call example: "totalSupply()(uint256)"
			// We only support:
			// - single return value
			// - no arguments
			final SolidityCallSignature sig = parseCallSignature(call);
			final String name = sig.name;
			final String outType = sig.outputType;

			final TypeReference<?> outRef;
			// Exact string match on the output type: uint256, int256, address, bool, string and
			// bytes are accepted, while other widths such as uint8 or bytes32 reach the
			// unsupported branch.
			if ("uint256".equals(outType)) {
				outRef = TypeReference.create(Uint256.class);
			}
			else if ("int256".equals(outType)) {
				outRef = TypeReference.create(Int256.class);
			}
			else if ("address".equals(outType)) {
				outRef = TypeReference.create(Address.class);
			}
			else if ("bool".equals(outType)) {
				outRef = TypeReference.create(Bool.class);
			}
			else if ("string".equals(outType)) {
				outRef = TypeReference.create(Utf8String.class);
			}
			else if ("bytes".equals(outType)) {
				outRef = TypeReference.create(DynamicBytes.class);
			}
			else if (outType.endsWith("]")) {
				// Array outputs are only valid on an element with evmstate:item-element, which
				// applyBindings routes to applyArrayContainer before this point.
				throw new UnsupportedOperationException("Array return type used without evmstate:item-element (array binding profile) for call '" + call + "'");
			}
			else {
				throw new UnsupportedOperationException("Unsupported return type: " + outType);
			}

			// Built with no input parameters, so only zero-argument view functions can be bound
			// this way.
			final Function function = new Function(
					name,
					Collections.<Type>emptyList(),
					Collections.<TypeReference<?>>singletonList(outRef));

			final String encoded = FunctionEncoder.encode(function);

			final EthCall response = web3.ethCall(
					Transaction.createEthCallTransaction(null, contractAddress, encoded),
					blockParam
			).send();

			// An empty decode result becomes empty text instead of an error.
			final List<Type> decoded = FunctionReturnDecoder.decode(response.getValue(), function.getOutputParameters());
			if (decoded.isEmpty()) {
				return "";
			}

			final Type<?> value = decoded.get(0);
			// formatValue dispatches on the class of the decoded value.
			return formatValue(value, outType, format, scale);

		}

		throw new UnsupportedOperationException("selector-form not supported yet (need evmstate:call)");
	}

	/**
	 * Format a returned Solidity value into its XML string representation.
	 *
	 * <p>Supported mapping (current implementation):
	 * <ul>
	 *   <li>uint256 / int256 → BigInteger</li>
	 *   <li>address → Address</li>
	 *   <li>bool → Boolean</li>
	 *   <li>string → String</li>
	 *   <li>bytes → hex or base64</li>
	 * </ul>
	 *
	 * <p>Formatting is optionally controlled by format/scale attributes.
	 *
	 * @param value      decoded Solidity value
	 * @param outType    Solidity type string from evmstate:call, e.g. "uint256"
	 * @param format     optional evmstate:format, e.g. "decimal" or "hex"
	 * @param scaleAttr  optional evmstate:scale, e.g. "18"
	 */
	@SuppressWarnings("unchecked")
	private String formatValue(
			final Type<?> value,
			final String outType,
			final String format,
			final String scaleAttr) {

		// Dispatch is on the runtime class of the decoded value; outType is not consulted.
		if (value instanceof Uint256 || value instanceof Int256) {
			// Both integer kinds carry BigInteger values, so they share formatBigInteger; int256
			// values may be negative.
			final BigInteger bi = ((Type<BigInteger>) value).getValue();
			return formatBigInteger(bi, format, scaleAttr);
		}
		else if (value instanceof Address) {
			return ((Address) value).getValue();
		}
		else if (value instanceof Bool) {
			final Boolean b = ((Boolean) value.getValue());
			return b ? "true" : "false";
		}
		else if (value instanceof Utf8String) {
			return ((Utf8String) value).getValue();
		}
		else if (value instanceof DynamicBytes) {
			return formatBytes(((DynamicBytes) value).getValue(), format);
		}
		else {
			// Any other decoded Type falls back to the toString() of its value, with a warning
			// logged.
			logger.warn("Unknown Solidity datatype {}, using default toString().", value.getClass());
			return value.getValue().toString();
		}
	}

	/**
	 * bytes has no default format: a binding without format="hex" or format="base64" throws. For
	 * hex, Util.getHex output gets a 0x prefix.
	 */
	private String formatBytes(final byte[] value, final String format) {
		// Only "hex" and "base64" are supported; any other format (including none) is rejected.
		if ("hex".equals(format)) {
			return "0x" + Util.getHex(value);
		} else  if ("base64".equals(format)) {
			return Util.getBase64(value);
		} else {
			throw new UnsupportedOperationException("Unsupported bytes format: " + format);
		}
	}

	/**
	 * Format a BigInteger according to optional format/scale attributes.
	 *
	 * <p>Supported formats:
	 * <ul>
	 *   <li>"decimal" or "integer" (default): integer → string; with scale → {@link BigDecimal}</li>
	 *   <li>"hex": prefixed with "0x"</li>
	 *   <li>"iso8601-datetime": value is interpreted as Unix timestamp (seconds
	 *       since epoch, UTC); formatted as "YYYY-MM-DDThh:mm:ssZ"</li>
	 *   <li>"iso8601-date": value is interpreted as Unix timestamp (seconds since
	 *       epoch, UTC); formatted as a calendar date "YYYY-MM-DD" in UTC</li>
	 * </ul>
	 *
	 * <p>If {@code scale} is non-empty (e.g. "18"), the value is interpreted as a fixed-point
	 * integer with that number of decimal places and converted to a {@link BigDecimal}
	 * (plain string). This applies to the "decimal" format and (currently) is ignored
	 * for "hex" (hex shows the raw unscaled integer as a hex quantity).</p>
	 *
	 * @param bi        Raw integer value from contract.
	 * @param format    Optional {@code evmstate:format} ("decimal", "integer", "hex", "iso8601-datetime" or "iso8601-date").
	 * @param scaleAttr Optional {@code evmstate:scale} (number of decimal places).
	 * @return String representation according to the given format/scale.
	 */
	private String formatBigInteger(final BigInteger bi, final String format, final String scaleAttr) {

		// Epoch-based handling is independent of scale: the raw value is interpreted as seconds since epoch (UTC), and any
		// evmstate:scale attribute (if present) is ignored for time/date formats.
		if (format != null && !format.isEmpty() && !"integer".equals(format) && !"decimal".equals(format)) {
			// Non-empty formats other than integer and decimal bypass scaling entirely. hex prints
			// the raw value, e.g. 255 gives 0xff, and an int256 of -255 gives 0x-ff because
			// BigInteger.toString(16) keeps the sign.
			if ("hex".equals(format)) {
				return "0x" + bi.toString(16);
			} else if("iso8601-datetime".equals(format)) {
				return formatIsoDateTimeUtc(bi);
			} else if("iso8601-date".equals(format)) {
				return formatIsoDateUtc(bi);
			} else {
				// Any other format string throws, including one that differs only in letter case,
				// such as Hex.
				throw new UnsupportedOperationException("Unsupported BigInteger format: " + format);
			}
		}

		// parse scale (integer of decimal digits)
		int scale = 0;
		if (scaleAttr != null && !scaleAttr.isEmpty()) {
			// Scale must be decimal integer text; anything else throws NumberFormatException.
			scale = Integer.parseInt(scaleAttr);
		}

		// default raw value (no scaling, no hex)
		if (scale == 0) {
			// An absent scale or a scale of 0 prints the plain base-10 integer, e.g. 1500 stays
			// 1500.
			return bi.toString(10);
		}

		// Scaled decimal representation
		final BigDecimal bd = new BigDecimal(bi, scale);
		// new BigDecimal(bi, scale) treats bi as the unscaled value: 1234 with scale 2 gives
		// 12.34, 5 with scale 3 gives 0.005, and 1500000000000000000 with scale 18 gives
		// 1.500000000000000000 with trailing zeros kept. A negative scale multiplies instead: 5
		// with scale -2 prints 500.
		return bd.toPlainString();
	}

	private String formatIsoDateTimeUtc(final BigInteger bi) {
		// The value is read as Unix seconds in UTC; longValueExact throws ArithmeticException
		// beyond the long range, and Instant.ofEpochSecond throws DateTimeException beyond the
		// Instant range.
		final Instant instant = Instant.ofEpochSecond(bi.longValueExact());
		// With whole seconds there is no fraction part, so ISO_INSTANT prints the time to the
		// second, ending in Z.
		return DateTimeFormatter.ISO_INSTANT.format(instant);
	}

	private String formatIsoDateUtc(final BigInteger bi) {
		final Instant instant = Instant.ofEpochSecond(bi.longValueExact());
		// The calendar date of that instant in UTC, printed by LocalDate.toString as
		// year-month-day; the time of day is dropped.
		return instant.atZone(ZoneOffset.UTC).toLocalDate().toString();
	}

	/**
	 * Helper for multi-call attributes: split on ';' and trim tokens.
	 * Returns empty array if attrValue is empty/null.
	 */
	private String[] splitParts(final String attrValue) {
		if (attrValue == null || attrValue.isEmpty()) {
			return new String[0];
		}
		// String.split drops trailing empty tokens, so "a; b ;" yields [a, b], while an empty
		// token in the middle is kept as an empty string after trimming.
		return Arrays.stream(attrValue.split(";"))
				.map(String::trim)
				.toArray(String[]::new);
	}

	/**
	 * Minimal parsed representation of a Solidity function signature.
	 */
	private static final class SolidityCallSignature {
		/**
		 * The function name as written before the first '('.
		 */
		final String name;
		/**
		 * The text inside the last parenthesis group, e.g. uint256 or tuple(uint256,address)[].
		 */
		final String outputType;

		private SolidityCallSignature(final String name, final String outputType) {
			this.name = name;
			this.outputType = outputType;
		}
	}

	/**
	 * Parse a call string of the form "name()(outputType)".
	 *
	 * @param call Call string, e.g. "totalSupply()(uint256)".
	 * @return parsed signature with function name and output type.
	 */
	private SolidityCallSignature parseCallSignature(final String call) {
		// 1) Name before first '('
		if (call == null || call.isEmpty()) {
			throw new IllegalArgumentException("evmstate:call must not be empty");
		}

		final int nameEnd = call.indexOf('(');
		// nameEnd 0 means the string starts with '(' and has no name; -1 means there is no
		// parenthesis at all.
		if (nameEnd <= 0) {
			throw new IllegalArgumentException("Cannot parse function name from evmstate:call='" + call + "'");
		}
		final String name = call.substring(0, nameEnd);

		// 2) Output type between the first ")(" and the last ')'
		final int inClose = call.indexOf(")(");
		if (inClose < 0) {
			throw new IllegalArgumentException("evmstate:call must have explicit output type, e.g. name()(uint256), got '" + call + "'");
		}

		// Worked trace for totalSupply()(uint256): '(' is at 11, giving the name totalSupply; ")("
		// starts at 12, so outStart is 14; the last ')' is at 21, and the substring from 14 to 21
		// is uint256.
		final int outStart = inClose + 2; // after ")("
		// Using the last ')' keeps nested parentheses intact: f()(tuple(uint256,address)[]) yields
		// tuple(uint256,address)[].
		final int outEnd = call.lastIndexOf(')');
		if (outEnd < outStart) {
			throw new IllegalArgumentException("Cannot parse output type from evmstate:call='" + call + "'");
		}

		final String outputType = call.substring(outStart, outEnd).trim();

		return new SolidityCallSignature(name, outputType);
	}

	/**
	 * Array-binding profile:
	 * <ul>
	 *   <li>{@code container} is e.g. {@code <deployment-plan>}</li>
	 *   <li>{@code itemElementName} is e.g. {@code "deployment-step"}</li>
	 *   <li>The corresponding {@code <deployment-step>} child is used as a template
	 *       for each element r[i] of the returned array.</li>
	 * </ul>
	 * The template row element contains {@code evmstate:item-field} attributes
	 * which are filled with values from r[i][index].
	 */
	private void applyArrayContainer(final Element container, final String itemElementName, final String contractAddress, final DefaultBlockParameterNumber blockParam) throws Exception {

		// Only the container's own call attribute is read here; returns, format and scale on the
		// container are removed at the end but not used.
		final String callAttr = container.getAttributeNS(EVMSTATE_NS, "call");
		final String selectorAttr = container.getAttributeNS(EVMSTATE_NS, "selector");

		// Resolve the array from contract
		if ((callAttr == null || callAttr.isEmpty()) && (selectorAttr == null || selectorAttr.isEmpty())) {
			// Items without evmstate:call are static content and not the business of the renderer.
			logger.warn("Element {} has evmstate:item-element='{}' but no call/selector – skipping array expansion.", container.getNodeName(), itemElementName);
			// Returning here leaves the template child and the container's attributes in place;
			// applyBindings then walks the children as they are.
			return;
		}
		if (selectorAttr != null && !selectorAttr.isEmpty()) {
			throw new UnsupportedOperationException("Array binding via selector-form is not yet supported; use evmstate:call");
		}

		final SolidityCallSignature sig = parseCallSignature(callAttr);
		final String outType = sig.outputType;

		// For now: only arrays with ONE return value (e.g. tuple[])
		if (outType == null || outType.isEmpty() || !outType.endsWith("]")) {
			// The element-type extraction below relies on the trailing ']' checked here.
			throw new UnsupportedOperationException("Array container " + container.getNodeName() + " must have an array return type, got '" + outType + "'");
		}

		// element type before the last '[', e.g. "tuple" or "uint256"
		final String elementType = outType.substring(0, outType.lastIndexOf('[')).trim();

		// Example: tuple(uint256,address)[] gives elementType tuple(uint256,address), the key used
		// to find a TupleBindingPlugin. The contract is called before the template row is looked
		// up, so a missing row still costs one eth_call.
		final List<List<Type>> rows = resolveArrayBinding(contractAddress, sig, elementType, blockParam);

		// Find the template child with matching local-name
		Element templateRow = null;
		final NodeList children = container.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			final Node n = children.item(i);
			if (n instanceof Element) {
				final Element childEl = (Element) n;

				final String localName = childEl.getLocalName();
				final String nodeName = childEl.getNodeName();

				// Matches either the local name or the qualified name, so item-element="row" finds
				// <row> and <ns:row>; the first match wins.
				if (itemElementName.equals(localName) || itemElementName.equals(nodeName)) {
					templateRow = childEl;
					break;
				}
			}
		}

		if (templateRow == null) {
			logger.warn("Array container {} has evmstate:item-element='{}' but no matching child element found.", container.getNodeName(), itemElementName);
			return;
		}

		// Clone one <row> per returned element
		for (final List<Type> rowValues : rows) {
			// Each row is a deep clone of the unmodified template, so one row's bindings never
			// affect another.
			final Element rowClone = (Element) templateRow.cloneNode(true);
			applyItemFieldBindings(rowClone, rowValues, elementType);
			// Clones are appended after all existing children, so they follow any static siblings
			// whatever position the template had; zero rows leave the container with only its
			// other children.
			container.appendChild(rowClone);
		}

		// Remove template row and container binding attributes
		container.removeChild(templateRow);

		// The template is removed only after all clones exist; then the container's binding
		// attributes go, so the output shows only the expanded rows.
		container.removeAttributeNS(EVMSTATE_NS, "call");
		container.removeAttributeNS(EVMSTATE_NS, "selector");
		container.removeAttributeNS(EVMSTATE_NS, "returns");
		container.removeAttributeNS(EVMSTATE_NS, "format");
		container.removeAttributeNS(EVMSTATE_NS, "scale");
		container.removeAttributeNS(EVMSTATE_NS, "item-element");
	}

	/**
	 * Resolve an array binding for a call that returns a Solidity array type, e.g.
	 * {@code siblings()(uint256[])} or {@code lockedNumbers()(tuple[])}.
	 *
	 * <p>The returned structure is a {@code List<List<Type>>}:
	 * <ul>
	 *   <li>Each element of the outer list corresponds to one array element r[i].</li>
	 *   <li>For scalar element types, the inner list has size 1 (the scalar value).</li>
	 *   <li>For tuple element types, the inner list contains the tuple components
	 *       wrapped as {@link org.web3j.abi.datatypes.Type} instances, in ABI order.</li>
	 * </ul>
	 * </p>
	 *
	 * <p>For {@code tuple[]}, a {@link TupleBindingPlugin} implementation is
	 * retrieved via SPI based on the full tuple element type string (e.g.
	 * {@code "tuple(uint256,address,uint256,uint256)"}). This plugin supplies the
	 * concrete generated {@link StructType} class used by Web3j for ABI decoding.</p>
	 *
	 * @param contractAddress The smart contract address.
	 * @param sig Parsed call signature: name and output type (e.g. {@code tuple[]}).
	 * @param elementType Element type of the array without the trailing {@code "[]"}, e.g.
	 *                    {@code "uint256"} or {@code "tuple(uint256,address,uint256,uint256)"}.
	 * @param blockParam Block selector for {@code eth_call}.
	 * @return A list of rows (each row is a {@code List<Type>} for one array element).
	 * @throws Exception If the ABI call or decoding fails.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private List<List<Type>> resolveArrayBinding(
			final String contractAddress,
			final SolidityCallSignature sig,
			final String elementType,
			final DefaultBlockParameterNumber blockParam) throws Exception {

		// Construct a TypeReference for the return type ("<elementType>[]")
		final TypeReference<?> arrayRef = createArrayTypeReference(elementType);

		// A zero-argument function whose single output is the array reference built above.
		final Function function = new Function(
				sig.name,
				Collections.<Type>emptyList(),
				Collections.<TypeReference<?>>singletonList(arrayRef));

		final String encoded = FunctionEncoder.encode(function);

		final EthCall response = web3.ethCall(
				Transaction.createEthCallTransaction(null, contractAddress, encoded),
				blockParam
		).send();

		final List<Type> decoded = FunctionReturnDecoder.decode(response.getValue(), function.getOutputParameters());
		// An empty decode result yields no rows, so the container ends up with no row elements.
		if (decoded.isEmpty()) {
			return Collections.emptyList();
		}

		final Type<?> arrayVal = decoded.get(0);
		// The reference built above always requests a DynamicArray, so any other decoded type is a
		// hard error.
		if (!(arrayVal instanceof DynamicArray)) {
			throw new IllegalStateException("Expected DynamicArray from array binding, got " + arrayVal.getClass());
		}

		final DynamicArray<?> dynamicArray = (DynamicArray<?>) arrayVal;
		final List<List<Type>> rows = new ArrayList<>();

		// Tuple[] case: each element is a StaticStruct
		if (elementType.startsWith("tuple")) {
			// For tuple rows, each element must decode as a StaticStruct; a struct class that
			// decodes as any other StructType fails here.
			for (final Object item : dynamicArray.getValue()) {
				if (!(item instanceof StaticStruct)) {
					throw new IllegalStateException("Expected StaticStruct as tuple array element, got " + item.getClass());
				}

				final StaticStruct struct = (StaticStruct) item;

				// The struct's components are what evmstate:item-field indexes into, in the order
				// the struct holds them.
				final List<Type> components = struct.getValue();

				// Clone into an independent list.
				rows.add(new ArrayList<>(components));
			}

		}
		else {
			// Scalar element: each value is a Type
			for (final Object item : dynamicArray.getValue()) {
				// Scalar rows hold exactly one value, which item-field index 0 addresses.
				final List<Type> row = new ArrayList<>(1);
				row.add((Type) item);
				rows.add(row);
			}
		}

		return rows;
	}

	/**
	 * Create a TypeReference<DynamicArray<...>> for the given Solidity element type.
	 *
	 * <p>Supports:</p>
	 * <ul>
	 *   <li>{@code uint256}, {@code int256}, {@code address}, {@code bool},
	 *       {@code string}, {@code bytes}</li>
	 *   <li>{@code tuple} / {@code tupleX} via a matching {@link TupleBindingPlugin}
	 *       (e.g. {@code tuple} or {@code tuple(uint256,address,uint256)})</li>
	 * </ul>
	 *
	 * <p>For {@code tupleX[]}, the signature-based plugin registry is used to obtain
	 * a concrete {@link StructType} class for that tuple shape.</p>
	 *
	 * @param elementType Array element type without the trailing {@code "[]"},
	 *                    e.g. {@code "uint256"} or {@code "tuple(uint256,address,uint256)"}.
	 * @return TypeReference for use with {@link FunctionReturnDecoder}.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private TypeReference<?> createArrayTypeReference(final String elementType) {

		// 1) Tuple case: delegate to plugin registry
		if (elementType.startsWith("tuple")) {

			// Exact-string lookup on the element type, e.g. tuple(uint256,address,uint256);
			// spacing is not normalised.
			final TupleBindingPlugin plugin = TUPLE_PLUGINS.get(elementType);
			if (plugin == null) {
				throw new UnsupportedOperationException("No TupleBindingPlugin registered for tuple element type: " + elementType + "[]");
			}

			final Class<? extends StructType> structClass = plugin.getStructClass();

			// TypeReference for a DynamicArray of the plugin's struct class
			return makeStructArrayTypeReference(structClass);
		}

		// 2) Scalar element types
		switch (elementType) {
		case "uint256":
			// Anonymous subclasses capture the full generic type, which TypeReference reads to
			// learn both the array type and its element type for decoding.
			return new TypeReference<DynamicArray<Uint256>>() {};
		case "int256":
			return new TypeReference<DynamicArray<Int256>>() {};
		case "address":
			return new TypeReference<DynamicArray<Address>>() {};
		case "bool":
			return new TypeReference<DynamicArray<Bool>>() {};
		case "string":
			return new TypeReference<DynamicArray<Utf8String>>() {};
		case "bytes":
			return new TypeReference<DynamicArray<DynamicBytes>>() {};
		default:
			// Only these six element types are decoded; for example, uint8[] or bytes32[] throws.
			throw new UnsupportedOperationException("Unsupported array element type: " + elementType);
		}
	}

	/**
	 * The struct class comes from a plugin at run time and cannot be written as a compile-time
	 * type argument. getType is therefore overridden to report DynamicArray<structClass> as a
	 * hand-built ParameterizedType for the decoder.
	 */
	private static TypeReference<?> makeStructArrayTypeReference(final Class<? extends StructType> structClass) {
		return new TypeReference<DynamicArray<? extends StructType>>() {

			@Override
			public java.lang.reflect.Type getType() {
				return new ParameterizedType() {

					@Override
					public java.lang.reflect.Type[] getActualTypeArguments() {
						return new java.lang.reflect.Type[] { structClass };
					}

					@Override
					public java.lang.reflect.Type getRawType() {
						return DynamicArray.class;
					}

					@Override
					public java.lang.reflect.Type getOwnerType() {
						// DynamicArray is a top-level class, so there is no owner type.
						return null;
					}
				};
			}
		};
	}

	/**
	 * Apply item field bindings to a cloned row element and its descendants.
	 *
	 * <p>Every element carrying {@code evmstate:item-field} is bound to a value of the row:
	 * <ul>
	 *   <li>{@code evmstate:item-field} → component index within r[i] (must be 0 for scalar arrays)</li>
	 *   <li>{@code evmstate:target} → attribute name, or empty for textContent</li>
	 *   <li>{@code evmstate:format} → format (interpretation depends on the actual value type)</li>
	 *   <li>{@code evmstate:scale} → BigInteger scaling (only used if value is integer-like)</li>
	 * </ul>
	 *
	 * This method uses the existing formatValue machinery through
	 * {@link Type} values, ensuring consistent formatting behavior.
	 *
	 * @param elementType Element type of the array, as provided by the contract ABI
	 *                    (e.g. {@code uint256} or {@code tuple(uint256,address,uint256,uint256)}).
	 *                    Used for a basic consistency check only.
	 */
	private void applyItemFieldBindings(final Element element, final List<Type> rowValues, final String elementType) {

		// element-level configuration:
		final String itemFieldAttr = element.getAttributeNS(EVMSTATE_NS, "item-field");

		if (itemFieldAttr != null && !itemFieldAttr.isEmpty()) {

			// The index text is trimmed and must parse as an int; anything else throws
			// NumberFormatException.
			final int index = Integer.parseInt(itemFieldAttr.trim());

			// Basic sanity check: tuple vs scalar
			if (!elementType.startsWith("tuple")) {
				// scalar array: only index 0 is valid
				if (index != 0) {
					// A scalar row holds a single value, so any index other than 0 is rejected.
					throw new IllegalArgumentException("evmstate:item-field=\"" + index + "\" is invalid for scalar array element type " + elementType + "[]");
				}
				if (rowValues.isEmpty()) {
					throw new IllegalStateException("Row has no values for scalar array element.");
				}
			}
			else {
				// Tuple indexes run from 0 to size - 1; for a three-component tuple, index 3
				// throws.
				if (index < 0 || index >= rowValues.size()) {
					throw new IllegalArgumentException("evmstate:item-field index " + index + " out of range for tuple size " + rowValues.size());
				}
			}

			final Type<?> fieldValue = rowValues.get(elementType.startsWith("tuple") ? index : 0);

			final String formatAttr = element.getAttributeNS(EVMSTATE_NS, "format");
			final String scaleAttr = element.getAttributeNS(EVMSTATE_NS, "scale");

			final String targetAttr = element.getAttributeNS(EVMSTATE_NS, "target");

			// Uses the same formatValue as scalar bindings, so format and scale behave the same
			// inside rows, e.g. a uint256 component with scale 18.
			final String rendered = formatValue(fieldValue, elementType, formatAttr, scaleAttr);

			if (targetAttr != null && !targetAttr.isEmpty()) {
				element.setAttribute(targetAttr, rendered);
			}
			else {
				// Text content replaces the element's children, including nested elements that
				// carried their own item-field.
				element.setTextContent(rendered);
			}

			// Cleanup
			element.removeAttributeNS(EVMSTATE_NS, "item-field");
			// Binding attributes are removed only from elements that had an item-field, so a row
			// element without one keeps any format, scale or target it carries.
			element.removeAttributeNS(EVMSTATE_NS, "format");
			element.removeAttributeNS(EVMSTATE_NS, "scale");
			element.removeAttributeNS(EVMSTATE_NS, "target");
		}

		// Recurse
		final NodeList children = element.getChildNodes();
		// Recursion covers every descendant of the row, so fields can sit at any depth, and all of
		// them read from the same rowValues.
		for (int i = 0; i < children.getLength(); i++) {
			final Node n = children.item(i);
			if (n instanceof Element) {
				applyItemFieldBindings((Element) n, rowValues, elementType);
			}
		}
	}
}
