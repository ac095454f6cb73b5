package XMLTree;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class maps nodes in a Document into TreeNode structures, allowing
 * them to be used in a Swing tree view.
 */
public class XMLTreeNode implements TreeNode
{
	/**
	 * The {@link Node} instance containing the actual data to be used for the view.
	 */
	private Node node;
	
	/**
	 * A Vector whose child elements are the XMLTreeNodes needed to construct a tree
	 * using these elements.
	 */
	private Vector<XMLTreeNode> xmlChildren;
	
	/**
	 * A reference to a parent object.  If null, this node is a root node.
	 */
	private XMLTreeNode parent;
	
	/**
	 * Constructor for the XMLTreeNode class.  Simplest case -- a root node
	 * without a parent.
	 * @param root The {@link Node} object used to describe this node.
	 */
	public XMLTreeNode(Node root)
	{
		// Building the root wraps the whole DOM subtree at once.
		this(root, null);
	}
	
	/**
	 * More complex constructor -- within an existing tree.
	 * @param myRoot the {@link Node} object used to describe this node.
	 * @param parent the node "above" this one.
	 */
	public XMLTreeNode(Node myRoot, XMLTreeNode parent)
	{
		this.node = myRoot;

		this.xmlChildren = new Vector<XMLTreeNode>();
		
		this.parent = parent;
		
		// Children are copied once here, so later changes to the DOM's child list are not
		// reflected in this tree.
		NodeList children = myRoot.getChildNodes();
		for (int i = 0; i < children.getLength(); i ++)
		{
			xmlChildren.add(new XMLTreeNode (children.item(i), this));
		}
		
	}
	
	public Node getNode()
	{
		return node;
	}
	
	/**
	 * Changes only attributes that already exist; unknown names and non-element nodes are ignored,
	 * and nothing is created.
	 */
	public void setAttribute(String attName, String attVal)
	{
		//only elements have attributes
		if (node.getAttributes() == null)
			return;
		Attr attr =
			(Attr) node.getAttributes().getNamedItem(attName);
		if (attr == null)
			return;
		attr.setNodeValue(attVal);
	}
	
	//implements TreeNode
	public int getChildCount()
	{
		return xmlChildren.size();
	}

	/**
	 * Every node allows children.
	 */
	public boolean getAllowsChildren()
	{
		// Even text nodes report that they allow children; isLeaf decides how a node is drawn.
		return true;
	}

	public boolean isLeaf()
	{
		return (xmlChildren.size() == 0);
	}
	
	public Enumeration children()
	{
		return xmlChildren.elements();
	}

	public TreeNode getParent()
	{
		return parent;
	}

	public TreeNode getChildAt(int childIndex)
	{
		return xmlChildren.get(childIndex);
	}

	public int getIndex(TreeNode obj)
	{
		//assume obj belongs with this.children
		return xmlChildren.indexOf(obj);
	}

	//root node can also be "only" node, and must be something in the tree
	public String toString()
	{
		// The node name is the tree label, so text nodes show as "#text".
		return node.getNodeName();
	}
}
