package jp.ac.tordedor.ec;

import java.util.Set;

/**
 * Single-parent hierarchy. Names are unqualified; the fully qualified name joins the ancestors'
 * names.
 */
public interface TreeNode {
	boolean hasParent();

	boolean hasChildNodes();

	TreeNode getParent();

	Set<TreeNode> getChildNodes();

	void setParent(TreeNode node);

	void addChild(TreeNode node);

	boolean removeChild(TreeNode node);

	/**
	 * E.g. root "pc1" with child "e1" gives "pc1.e1".
	 */
	String getFullyQualifiedName();

	/**
	 * If the specified node is contained by this node, return true <br>
	 * I.e., this is comparison for hierarchy.
	 * 
	 * @param node
	 * @return boolean
	 */
	boolean include(TreeNode node);

	/**
	 * Name of this node. Note that it does not contain its parent information,
	 * i.e., FQN
	 */
	String getName();

	void setName(String name);
}
