/*
 * Builds, once at class load, a table of HTML element rules read from ResourceManager properties
 * under this class's name, and answers static questions about any element name. The
 * comma-separated "elements" property lists the names; for each one, loadDescriptor reads its
 * start-tag, end-tag, empty, deprecated and DTD keys into an ElementDescriptor stored in a shared
 * static map. Queries lowercase the name before looking it up, so only names listed in lowercase
 * can match. For unknown names each query returns the same default the property readers use: tags
 * required, DTD strict, every other flag false.
 */
package com.hp.mwlabs.common.html;

import com.hp.mw.common.util.ResourceManager;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Holds only static state and methods; the private constructor keeps it from being instantiated.
 */
public class Validator
{
	// **************************************************************************
	// Constants
	// **************************************************************************

	public static final String CLASS = Validator.class.getName();

	private static final String PROPERTY_ELEMENTS = "elements";
	/**
	 * Per-element keys are "element." + name + suffix; for element "br" with the end-tag suffix
	 * the key is "element.br.endtag".
	 */
	private static final String PROPERTY_ELEMENT = "element.";
	private static final String PROPERTY_START_TAG = ".starttag";
	private static final String PROPERTY_END_TAG = ".endtag";
	private static final String PROPERTY_EMPTY = ".empty";
	private static final String PROPERTY_DEPRECATED = ".deprecated";
	private static final String PROPERTY_DTD = ".dtd";

	/**
	 * Property text values; the readers compare them to these ignoring case, so "Optional" counts
	 * as "optional".
	 */
	private static final String TAG_REQUIRED = "required";
	private static final String TAG_OPTIONAL = "optional";
	private static final String TAG_FORBIDDEN = "forbidden";
	private static final String DTD_STRICT = "strict";
	private static final String DTD_LOOSE = "loose";
	private static final String DTD_FRAMESET = "frameset";

 	// **************************************************************************
	// Attributes
	// **************************************************************************
	
	private static HashMap s_descriptors = new HashMap();

	// **************************************************************************
	// Accessors
	// **************************************************************************

	static
	{
		// Runs before any query can reach the map, which is filled here once and not changed
		// afterwards.
		loadDescriptors();
	}

	private static void loadDescriptors()
	{
		// With the empty default the tokenizer yields no tokens, the map stays empty, and every
		// query falls back to its default.
		String strElements = ResourceManager.getString(CLASS, PROPERTY_ELEMENTS, "");
		StringTokenizer tokens = new StringTokenizer(strElements, ",");
		while (tokens.hasMoreTokens())
		{
			// Trimming lets the list be written as "p, br" and still store "br"; a token of only
			// spaces becomes the empty-string key.
			String element = tokens.nextToken().trim();
			ElementDescriptor descriptor = loadDescriptor(element);
			// A name listed twice is just put again; both descriptors come from the same keys, so
			// the entry ends up the same.
			s_descriptors.put(element, descriptor);
		}
	}

	private static ElementDescriptor loadDescriptor(String element)
	{
		int startTag   = getStartTag(element);
		int endTag     = getEndTag(element);
		boolean empty  = getEmpty(element);
		boolean deprec = getDeprecated(element);
		int dtd        = getDTD(element);
		return new ElementDescriptor(element, startTag, endTag, empty, deprec, dtd);
	}

	private static int getStartTag(String element)
	{
		String key = PROPERTY_ELEMENT + element + PROPERTY_START_TAG;
		String strTag = ResourceManager.getString(CLASS, key, TAG_REQUIRED);
		// Only "optional" changes the result; any other value, including "forbidden" or a
		// misspelling, gives required.
		int tag = (strTag.equalsIgnoreCase(TAG_OPTIONAL)) ? ElementDescriptor.TAG_OPTIONAL : ElementDescriptor.TAG_REQUIRED;
		return tag;
	}

	private static int getEndTag(String element)
	{
		String key = PROPERTY_ELEMENT + element + PROPERTY_END_TAG;
		String strTag = ResourceManager.getString(CLASS, key, TAG_REQUIRED);
		int tag = ElementDescriptor.TAG_REQUIRED;
		// A value that is neither "optional" nor "forbidden", or an absent key, leaves the code at
		// required.
		if      (strTag.equalsIgnoreCase(TAG_OPTIONAL))  tag = ElementDescriptor.TAG_OPTIONAL;
		else if (strTag.equalsIgnoreCase(TAG_FORBIDDEN)) tag = ElementDescriptor.TAG_FORBIDDEN;
		return tag;
	}

	private static boolean getEmpty(String element)
	{
		String key = PROPERTY_ELEMENT + element + PROPERTY_EMPTY;
		// false is passed as the default, so an element with no ".empty" key counts as not empty.
		return ResourceManager.getBoolean(CLASS, key, false);
	}

	private static boolean getDeprecated(String element)
	{
		String key = PROPERTY_ELEMENT + element + PROPERTY_DEPRECATED;
		return ResourceManager.getBoolean(CLASS, key, false);
	}

	private static int getDTD(String element)
	{
		String key = PROPERTY_ELEMENT + element + PROPERTY_DTD;
		String strDTD = ResourceManager.getString(CLASS, key, DTD_STRICT);
		int dtd = ElementDescriptor.DTD_STRICT;
		// Values other than "loose" or "frameset", or an absent key, keep strict.
		if      (strDTD.equalsIgnoreCase(DTD_LOOSE))    dtd = ElementDescriptor.DTD_LOOSE;
		else if (strDTD.equalsIgnoreCase(DTD_FRAMESET)) dtd = ElementDescriptor.DTD_FRAMESET;
		return dtd;
	}

	private static ElementDescriptor getDescriptor(String element)
	{
		// Returns null for names not in the map; a null argument throws NullPointerException from
		// toLowerCase.
		return (ElementDescriptor)s_descriptors.get(element.toLowerCase());
	}

	public static boolean isValidElement(String element)
	{
		return s_descriptors.containsKey(element.toLowerCase());
	}

	public static boolean isStartTagRequired(String element)
	{
		// Starts at true so an unknown element reports a required start tag, matching the reader's
		// default for an absent key.
		boolean flag = true;
		ElementDescriptor descriptor = getDescriptor(element);
		if (descriptor != null)
			flag = descriptor.isStartTagRequired();
		return flag;
	}

	public static boolean isStartTagOptional(String element)
	{
		// Starts at false, so an unknown name, e.g. "foo", reports no optional start tag.
		boolean flag = false;
		ElementDescriptor descriptor = getDescriptor(element);
		if (descriptor != null)
			flag = descriptor.isStartTagOptional();
		return flag;
	}

	public static boolean isEndTagRequired(String element)
	{
		// An unknown element is treated as needing its end tag, in line with getEndTag's default.
		boolean flag = true;
		ElementDescriptor descriptor = getDescriptor(element);
		if (descriptor != null)
			flag = descriptor.isEndTagRequired();
		return flag;
	}

	public static boolean isEndTagOptional(String element)
	{
		boolean flag = false;
		ElementDescriptor descriptor = getDescriptor(element);
		if (descriptor != null)
			flag = descriptor.isEndTagOptional();
		return flag;
	}

	public static boolean isEndTagForbidden(String element)
	{
		boolean flag = false;
		ElementDescriptor descriptor = getDescriptor(element);
		if (descriptor != null)
			flag = descriptor.isEndTagForbidden();
		return flag;
	}

	public static boolean isEmpty(String element)
	{
		boolean flag = false;
		ElementDescriptor descriptor = getDescriptor(element);
		if (descriptor != null)
			flag = descriptor.isEmpty();
		return flag;
	}

	public static boolean isDeprecated(String element)
	{
		boolean flag = false;
		ElementDescriptor descriptor = getDescriptor(element);
		if (descriptor != null)
			flag = descriptor.isDeprecated();
		return flag;
	}

	public static boolean isStrict(String element)
	{
		// Unknown elements count as strict, while isLoose and isFrameset return false for them, so
		// exactly one of the three is true for any name.
		boolean flag = true;
		ElementDescriptor descriptor = getDescriptor(element);
		if (descriptor != null)
			flag = descriptor.isStrict();
		return flag;
	}

	public static boolean isLoose(String element)
	{
		boolean flag = false;
		ElementDescriptor descriptor = getDescriptor(element);
		if (descriptor != null)
			flag = descriptor.isLoose();
		return flag;
	}

	public static boolean isFrameset(String element)
	{
		boolean flag = false;
		ElementDescriptor descriptor = getDescriptor(element);
		if (descriptor != null)
			flag = descriptor.isFrameset();
		return flag;
	}

	// **************************************************************************
	// Methods
	// **************************************************************************

	private Validator()
	{
		// prevent instantiation
	}

	// **************************************************************************
	// Inner Types
	// **************************************************************************

	static class ElementDescriptor
	{
		/**
		 * Numeric codes the readers map the property text onto; a descriptor keeps one code from
		 * each group.
		 */
		public static final int TAG_REQUIRED  = 0;
		public static final int TAG_OPTIONAL  = 1;
		public static final int TAG_FORBIDDEN = 2;

		public static final int DTD_STRICT   = 0;
		public static final int DTD_LOOSE    = 1;
		public static final int DTD_FRAMESET = 2;

		private String m_element;
		private int m_startTag;
		private int m_endTag;
		private boolean m_empty;
		private boolean m_deprecated;
		private int m_dtd;

		public ElementDescriptor(String element, int startTag, int endTag, boolean empty, boolean deprecated, int dtd)
		{
			m_element    = element;
			m_startTag   = startTag;
			m_endTag     = endTag;
			m_empty      = empty;
			m_deprecated = deprecated;
			m_dtd        = dtd;
		}

		/**
		 * The shorter constructors chain down to the full one, filling DTD strict, then deprecated
		 * false, then empty false.
		 */
		public ElementDescriptor(String element, int startTag, int endTag, boolean empty, boolean deprecated)
		{
			this(element, startTag, endTag, empty, deprecated, DTD_STRICT);
		}

		public ElementDescriptor(String element, int startTag, int endTag, boolean empty)
		{
			this(element, startTag, endTag, empty, false);
		}

		public ElementDescriptor(String element, int startTag, int endTag)
		{
			this(element, startTag, endTag, false);
		}

		public String getElement()
		{
			return m_element;
		}

		// start tag	

		public int getStartTag()
		{
			return m_startTag;
		}

		public boolean isStartTagRequired()
		{
			// Each predicate compares the stored code to one constant, so for a given descriptor
			// exactly one of the tag predicates is true when the code is 0, 1 or 2.
			return m_startTag == TAG_REQUIRED;
		}

		public boolean isStartTagOptional()
		{
			return m_startTag == TAG_OPTIONAL;
		}

		// end tag

		public int getEndTag()
		{
			return m_endTag;
		}

		public boolean isEndTagRequired()
		{
			return m_endTag == TAG_REQUIRED;
		}

		public boolean isEndTagOptional()
		{
			return m_endTag == TAG_OPTIONAL;
		}

		public boolean isEndTagForbidden()
		{
			// Only reachable through getEndTag's "forbidden" branch, since getStartTag never
			// yields TAG_FORBIDDEN.
			return m_endTag == TAG_FORBIDDEN;
		}

		// empty tags

		public boolean isEmpty()
		{
			return m_empty;
		}

		// deprecated tags

		public boolean isDeprecated()
		{
			return m_deprecated;
		}

		// DTD

		public int getDTD()
		{
			return m_dtd;
		}

		public boolean isStrict()
		{
			return m_dtd == DTD_STRICT;
		}

		public boolean isLoose()
		{
			return m_dtd == DTD_LOOSE;
		}

		public boolean isFrameset()
		{
			return m_dtd == DTD_FRAMESET;
		}

		// toString

		public String toString()
		{
			// Prints the raw codes rather than their names; a "br" entry with a forbidden end tag
			// shows endTag=2.
			return getClass().getName() +
				"[element=" + getElement() + ", " +
				"startTag=" + getStartTag() + ", " +
				"endTag=" + getEndTag() + ", " +
				" empty=" + isEmpty() + ", " +
				"deprecated=" + isDeprecated() + ", " +
				"DTD=" + getDTD() + "]";
		}
	}

} // Validator
