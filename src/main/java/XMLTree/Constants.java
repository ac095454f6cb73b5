package XMLTree;

/**
 * Values shared by the XMLTree windows.
 */
public interface Constants
{
	/**
	 * Line separator of the text view; a JTextArea always uses "\n".
	 */
	public static final String NL = "\n";

	/**
	 * Text of a new, unsaved XML file.
	 */
	public static final String DEFAULT_NEW_XML_FILE =
		"<?xml version=\"1.0\"?>" + NL + "<root>" + NL + "</root>" + NL;

	/**
	 * Headings of the node table: the row's name and its value.
	 */
	public static final String[] columnNames = {"Name", "Value"};
}
