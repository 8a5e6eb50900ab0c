package ro.dalvetec.textsearch.xml;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.TextField;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import ro.dalvetec.textsearch.DocumentCreator;
import ro.dalvetec.textsearch.FieldConstants;
import ro.dalvetec.textsearch.dita.DITAShredderConfiguration;
import ro.dalvetec.textsearch.dita.ReusableComponentShredder;
import ro.dalvetec.textsearch.dita.noclass.DITANoClassShredderConfiguration;
import ro.dalvetec.textsearch.docbook4.Docbook4ShredderConfiguration;
import ro.dalvetec.textsearch.docbook5.Docbook5ShredderConfiguration;
import ro.dalvetec.textsearch.heuristic.HeuristicShredderConfiguration;
import ro.dalvetec.textsearch.io.TextSearchURIUtil;
import ro.dalvetec.textsearch.props.Properties;
import ro.dalvetec.textsearch.props.PropsInputSource;
import ro.dalvetec.textsearch.xhtml.XHTMLShredderConfiguration;
import ro.dalvetec.textsearch.xsd.XSDShredderConfiguration;
import ro.dalvetec.textsearch.xsl.XSLShredderConfiguration;

/**
 * A document creator that uses a shredder to create lucene documents.
 *
 */
public class XMLDocumentCreator implements DocumentCreator {
	/**
	 * Default empty array.
	 */
	private static final Document[] EMPTY_ARRAY = new Document[0];
	/**
	 * Size of the buffer used for skimming.
	 */
	private static final int SKIM_BUF_SIZE = 4096;

	/**
	 * Logger for logging.
	 */
	private static final Logger logger = LogManager.getLogger(XMLDocumentCreator.class.getName());

	/**
	 * XMLReader
	 */
	private XMLReader parser;
	/**
	 * Grammar cache
	 */
	private Object grammarCache;

	/**
	 * Supplies the parser factory, the parser reuse flag and the entity resolver switch.
	 */
	private XMLOptions xmlOptions;

	/**
	 * The configuration provider
	 */
	private XMLShredderConfigurationProvider shredderConfigurationProvider;

	/**
	 * Provides the suitable configuration by inspecting the document root.
	 *
	 */
	private static final class ConfigurationProvider implements XMLShredderConfigurationProvider {
		/**
		 * Docbook5 document config.
		 */
		private XMLShredderConfiguration docbook5Config = new Docbook5ShredderConfiguration();
		/**
		 * Docbook4 document config.
		 */
		private XMLShredderConfiguration docbook4Config = new Docbook4ShredderConfiguration();
		/**
		 * XSL document config.
		 */
		private XMLShredderConfiguration xslConfig = new XSLShredderConfiguration();
		/**
		 * XSD document config.
		 */
		private XMLShredderConfiguration xsdConfig = new XSDShredderConfiguration();
		/**
		 * XHTML document config.
		 */
		private XMLShredderConfiguration htmlConfig = new XHTMLShredderConfiguration();
		/**
		 * DITA document config.
		 */
		private XMLShredderConfiguration ditaClassedConfig = new DITAShredderConfiguration();
		/**
		 * DITA without class attributes document config.
		 */
		private XMLShredderConfiguration ditaNotClassedConfig = new DITANoClassShredderConfiguration();
		/**
		 * Default config
		 */
		private XMLShredderConfiguration defaultConfig = new HeuristicShredderConfiguration();

		@Override
		public XMLShredderConfiguration getConfiguration(
				Attributes rootAtts,
				String root,
				String rootNamespace,
				String dtdPublicId,
				String dtdSystemId,
				String systemId) {
			// Guarded so the dump is only built when debugging; ids are passed through the
			// password filter before being logged.
			if (logger.isDebugEnabled()) {
				logger.debug("Detecting configuration for: \n" +
						"root=" + root + "\n" +
						"rootAtts=" + dump(rootAtts) + "\n" +
						"rootNamespace=" + rootNamespace + "\n" +
						"dtdPublicId=" + TextSearchURIUtil.filterPasswords(dtdPublicId) + "\n" +
						"dtdSystemId=" + TextSearchURIUtil.filterPasswords(dtdSystemId) + "\n" +
						"systemId=" + TextSearchURIUtil.filterPasswords(systemId));
			}
			// First match wins, so order matters: a root named html is HTML whatever its DTD, and
			// the DITA architecture attribute is checked before the DTD and file extension
			// fallbacks.
			XMLShredderConfiguration config = defaultConfig;
			if ("html".equals(root) || "http://www.w3.org/1999/xhtml".equals(rootNamespace)) { //$NON-NLS-1$
				config = htmlConfig;
			} else if ("http://www.w3.org/1999/XSL/Transform".equals(rootNamespace)) { //$NON-NLS-1$
				config = xslConfig;
			} else if ("http://www.w3.org/2001/XMLSchema".equals(rootNamespace)) { //$NON-NLS-1$
				config = xsdConfig;
			} else if ("http://docbook.org/ns/docbook".equals(rootNamespace)) { //$NON-NLS-1$
				config = docbook5Config;
			} else if ((dtdPublicId != null && dtdPublicId.contains("DTD DocBook XML")) //$NON-NLS-1$
					|| (dtdSystemId != null && dtdSystemId.contains("http://www.docbook.org"))) { //$NON-NLS-1$
				config = docbook4Config;
			} else if (rootAtts != null && rootAtts.getValue("ditaarch:DITAArchVersion") != null) { //$NON-NLS-1$
				config = ditaClassedConfig;
			} else if ((dtdPublicId != null && dtdPublicId.contains(" DITA ")) || //$NON-NLS-1$
					(systemId != null && (systemId.endsWith(".dita") || systemId.endsWith(".ditamap")))) { //$NON-NLS-1$ //$NON-NLS-2$
				config = ditaNotClassedConfig;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Using the configuration " + TextSearchURIUtil.filterPasswords(String.valueOf(config))); //$NON-NLS-1$
			}
			return config;
		}

		/**
		 * Dumps the attributes as string. Used for logging.
		 *
		 * @param atts
		 * @return
		 */
		private String dump(Attributes atts) {
			StringBuilder builder = new StringBuilder();
			if (atts != null) {
				final int length = atts.getLength();
				for (int i = 0; i < length; i++) {
					builder.append(atts.getQName(i)).append("=").append(atts.getValue(i)).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			return builder.toString();
		}
	}

	/**
	 * Maximum description length. Used in tests.
	 */
	private int maxDescLengthForTests = -1;

	/**
	 * Entity resolver.
	 */
	private EntityResolver fakeEntityResolver;
	/**
	 * If the creator runs in skimming mode.
	 */
	private final boolean isSkimmingMode;
	/**
	 * [xml aware] mode using the SAX parser that limits the content size and also cut the XML
	 * tags. -1 means no limit.
	 */
	private final int xmlAwareContentSizeLimit;

	/**
	 * <code>true</code> if all XML elements should be converted into fields.
	 */
	private final boolean allElementsToFields;

	/**
	 * Constructor.
	 *
	 * @param xmlOptions
	 */
	public XMLDocumentCreator(XMLOptions xmlOptions) {
		// Defaults: no skimming, no elements-to-fields, no content size limit.
		this(xmlOptions, false, false, -1);
	}

	/**
	 * Constructor.
	 *  @param xmlOptions
	 * @param isSkimmingMode
	 * @param allElementsToFields
	 * @param xmlAwareContentSizeLimit
	 */
	@SuppressWarnings("hiding")
	public XMLDocumentCreator(XMLOptions xmlOptions, boolean isSkimmingMode, boolean allElementsToFields, int xmlAwareContentSizeLimit) {
		this.isSkimmingMode = isSkimmingMode;
		this.allElementsToFields = allElementsToFields;
		this.xmlAwareContentSizeLimit = xmlAwareContentSizeLimit;
		shredderConfigurationProvider = new ConfigurationProvider();
		fakeEntityResolver = new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId)
					throws SAXException, IOException {
				// Every external entity resolves to empty content, so nothing is fetched; the
				// system id is kept as the entity's location.
				final InputSource is = new InputSource(new StringReader("")); //$NON-NLS-1$
				is.setSystemId(systemId);
				return is;
			}

		};
		setXMLOptions(xmlOptions);
	}

	/**
	 * Set XMLOptions.
	 *
	 * @param xmlOptions
	 */
	protected void setXMLOptions(XMLOptions xmlOptions) {
		// The grammar cache is dropped because it belongs to the previous factory's readers.
		parser = xmlOptions.getXmlParserFactory().newXMLReader();
		grammarCache = null;
		this.xmlOptions = xmlOptions;
	}

	/**
	 * Creates documents.
	 *
	 * @param source
	 * @return
	 * @throws IOException
	 * @throws ParseException
	 */
	public Document[] createDocuments(InputSource source) throws IOException,
			ParseException {
		// The content length is not known here, so -1 is passed.
		return createDocuments(source, -1);
	}

	/**
	 * Creates documents.
	 *
	 * @param source
	 * @param contentLength Provided streams might have this info. Set to -1 if not known.
	 * @return
	 * @throws IOException
	 * @throws ParseException
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings("DM_DEFAULT_ENCODING")
	@Override
	public Document[] createDocuments(InputSource source, long contentLength) throws IOException, ParseException {
		// Look in props and see if this document should be considered reusable or not.
		boolean isReusableTopic = isReusableTopic(source);
		XMLReader parser2use = null;
		// If it's a reusable component we don't cut the edges
		boolean shouldSkim = !isReusableTopic && (isSkimmingMode || (contentLength > xmlAwareContentSizeLimit && xmlAwareContentSizeLimit > -1));
		if (logger.isDebugEnabled()) {
			logger.debug("Should Skim: " + shouldSkim + " " + contentLength + " xlimit " + xmlAwareContentSizeLimit);
		}

		InputSource limitedSource = null;
		// This is the caller's own InputSource, so replacing its streams below also changes the
		// object passed in.
		InputSource unlimitedSource = source;

		if (shouldSkim) {
			limitedSource = new InputSource();
			limitedSource.setSystemId(source.getSystemId());
			unlimitedSource.setSystemId(source.getSystemId());
			if (source.getByteStream() != null) {
				BufferedInputStream bis = new BufferedInputStream(source.getByteStream(), SKIM_BUF_SIZE);
				// Peek at the head of the stream: mark, read at most SKIM_BUF_SIZE bytes in one
				// call, then reset, so the full stream can still be read from the start for the
				// raw text below.
				bis.mark(SKIM_BUF_SIZE);
				byte[] chunk = new byte[SKIM_BUF_SIZE];
				int r = bis.read(chunk);
				bis.reset();
				// The limited source holds only the peeked chunk, which may be fewer bytes than
				// SKIM_BUF_SIZE, so the parser sees at most the first 4096 bytes.
				limitedSource.setByteStream(new ByteArrayInputStream(chunk, 0, r));
				unlimitedSource.setByteStream(bis);
			}
			if (source.getCharacterStream() != null) {
				BufferedReader br = new BufferedReader(source.getCharacterStream(), SKIM_BUF_SIZE);
				br.mark(SKIM_BUF_SIZE);
				char[] chunk = new char[SKIM_BUF_SIZE];
				int r = br.read(chunk);
				br.reset();
				// read returns -1 on an empty reader, so the length is clamped to 0 and the
				// limited reader is simply empty.
				limitedSource.setCharacterStream(new CharArrayReader(chunk, 0, Math.max(r, 0)));
				unlimitedSource.setCharacterStream(br);
			}
		}

		final List<Document> ret = new ArrayList<>(2);
		try {
			XMLShredder shredder = new XMLShredder(shredderConfigurationProvider, source.getSystemId(), shouldSkim);
			shredder.setAllElementsToFields(allElementsToFields);
			if (this.maxDescLengthForTests != -1) {
				shredder.setMaxDescLengthForTests(this.maxDescLengthForTests);
			}
			// Descriptions are limited to 256 characters unless a test length is set.
			final ReviewShredder reviewShredder = new ReviewShredder(this.maxDescLengthForTests != -1 ? this.maxDescLengthForTests : FieldConstants.DESCRIPTION_FIELD_LENGTH);
			CompoundDefaultHandler compoundHandler = new CompoundDefaultHandler(shredder, reviewShredder);

			final ReusableComponentShredder reusableShredder = new ReusableComponentShredder();
			// Use a new handler that builds a separate lucene document if the document is identified as a reusable component.
			if (isReusableTopic) {
				compoundHandler = new CompoundDefaultHandler(compoundHandler, reusableShredder);
			}

			if (isReusableTopic) {
				// Reusable topics get a fresh reader sharing the grammar cache; the returned cache
				// is kept for the next call and the shared parser is left untouched.
				XMLReaderBundle newXMLReaderWithGrammarCache = xmlOptions.getXmlParserFactory().newXMLReaderWithGrammarCache(grammarCache);
				grammarCache = newXMLReaderWithGrammarCache.getGrammarCache();
				parser2use = newXMLReaderWithGrammarCache.getXmlReader();
				if (xmlOptions.isDisableEntityResolver()) {
					parser2use.setEntityResolver(fakeEntityResolver);
				}
			} else {
				// Without parser reuse, a new reader is made for every document.
				if (!xmlOptions.getReuseParser()) {
					parser = xmlOptions.getXmlParserFactory().newXMLReader();
				}
				// Once set, the empty resolver stays on a reused parser for later documents.
				if (xmlOptions.isDisableEntityResolver()) {
					parser.setEntityResolver(fakeEntityResolver);
				}
				parser2use = parser;
			}

			parser2use.setContentHandler(compoundHandler);
			// The shredder also receives lexical events such as comments, CDATA and DTD
			// boundaries.
			parser2use.setProperty("http://xml.org/sax/properties/lexical-handler", shredder); //$NON-NLS-1$
			try {
				if (shouldSkim) {
					parser2use.parse(limitedSource);
				} else {
					parser2use.parse(unlimitedSource);
				}
			} catch (XMLShredder.SkimmingEndedException ex) {
				if (logger.isDebugEnabled()) {
					logger.debug("Stopped by skimming exception."); //$NON-NLS-1$
				}
				// Continue in the skimming mode below.
				if (!shouldSkim) {
					throw ex;
				}
			} catch (SAXException ex) {
				if (logger.isDebugEnabled()) {
					logger.debug("Stopped by sax exception."); //$NON-NLS-1$
				}
				// Continue in the skimming mode below.
				if (!shouldSkim) {
					throw ex;
				}
			}

			// Taken even when the parse stopped early, so skimmed documents still get the fields
			// found in the head.
			final Document doc = shredder.getLuceneDocument();
			ret.add(doc);

			if (shouldSkim) {
				if (logger.isDebugEnabled()) {
					logger.debug("Collecting now the raw text."); //$NON-NLS-1$
				}
				// When in skimming mode collect the raw text of the whole stream.
				InputStream byteStream = unlimitedSource.getByteStream();
				if (byteStream != null) {
					String encoding = shredder.getEncoding();
					Reader reader;
					if (encoding != null) {
						reader = new InputStreamReader(byteStream, encoding);
					} else {
						reader = new InputStreamReader(byteStream);
					}
					doc.add(new TextField("__text__", reader)); //$NON-NLS-1$
				} else {
					doc.add(new TextField("__text__", unlimitedSource.getCharacterStream())); //$NON-NLS-1$
				}
			} else {
				// Review and reusable documents are only added for full parses, never for skimmed
				// ones.
				ret.addAll(reviewShredder.getLuceneDocuments());
				ret.addAll(reusableShredder.getLuceneDocuments());
			}
		} catch (SAXException e) {
			throw new ParseException(e);
		}
		return ret.toArray(EMPTY_ARRAY);
	}

	/**
	 * Checks if this is a Reusable Topic.
	 *
	 * @param source
	 * 			The input source.
	 *
	 * @return <code>true</code> if the topic is a reusable component.
	 */
	private boolean isReusableTopic(InputSource source) {
		boolean isReusableTopic = false;
		// Only a PropsInputSource whose __reusable__ property equals Boolean.TRUE counts; a string
		// "true" does not.
		if (source instanceof PropsInputSource) {
			Properties properties = ((PropsInputSource) source).getProperties();
			if (properties != null) {
				Object property = properties.getProperty("__reusable__"); //$NON-NLS-1$
				if (property != null) {
					if (Boolean.TRUE.equals(property)) {
						isReusableTopic = true;
					}
				}
			}
		}
		return isReusableTopic;
	}

	/**
	 * Sets the element names and class tokens that XHTML documents do not index.
	 *
	 * @param tagsAndClassesToIgnore The names and class tokens.
	 */
	public void setTagsAndClassesToIgnore(List<String> tagsAndClassesToIgnore) {
		((XHTMLShredderConfiguration) ((ConfigurationProvider) shredderConfigurationProvider).htmlConfig)
				.setTagsAndClassesToIgnore(tagsAndClassesToIgnore);
	}

	/**
	 * -1 keeps the default description lengths.
	 */
	public void setMaxDescLengthForTests(int maxDescLengthForTests) {
		this.maxDescLengthForTests = maxDescLengthForTests;
	}

}
