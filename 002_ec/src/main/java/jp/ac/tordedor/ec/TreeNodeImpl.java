/*
 * A tree node that keeps its children in a list and a reference to its parent. Its identity comes
 * from the dotted fully qualified name, built by walking up through the parents, and equals and
 * hashCode both use it. addChild and setParent do not update each other, so the caller must link
 * both directions.
 */
package jp.ac.tordedor.ec;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class TreeNodeImpl implements TreeNode {
	/**
	 * The list allows duplicates; getChildNodes returns a new set, so duplicates and children with
	 * equal names collapse.
	 */
	private List<TreeNode> children;

	private TreeNode parent;

	private String name;

	public TreeNodeImpl() {
		children = new Vector<TreeNode>();
	}

	/**
	 * Setting the parent here does not add this node to the parent's children.
	 */
	public TreeNodeImpl(TreeNode parent) {
		this();
		setParent(parent);
	}

	public void addChild(TreeNode node) {
		children.add(node);
	}

	public Set<TreeNode> getChildNodes() {
		Set set = null;

		if (children.isEmpty()) {
			set = new HashSet<TreeNode>();
		} else {
			set = new HashSet<TreeNode>(children);
		}

		return set;
	}

	/**
	 * For root a, child b and grandchild c, the grandchild yields a.b.c. An unset name is
	 * concatenated as the text null.
	 */
	public String getFullyQualifiedName() {
		String fqfn = "";

		if (hasParent()) {
			fqfn += getParent().getFullyQualifiedName() + ".";
		}

		fqfn += getName();
		return fqfn;
	}

	public boolean hasChildNodes() {
		return !children.isEmpty();
	}

	public boolean hasParent() {
		return (parent != null);
	}

	/**
	 * contains and remove use equals, so any node with the same fully qualified name matches, and
	 * only its first occurrence is removed.
	 */
	public boolean removeChild(TreeNode node) {
		boolean removed = false;
		if (children.contains(node)) {
			children.remove(node);
			removed = true;
		}

		return removed;
	}

	public TreeNode getParent() {
		return parent;
	}

	public void setParent(TreeNode node) {
		parent = node;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object obj) {
		if (getFullyQualifiedName() == null) {
			return super.equals(obj);
		}

		// Two distinct objects with the same name path are equal. Renaming or reparenting a node
		// held in a HashSet changes its hash, so the set no longer finds it.
		if (obj instanceof TreeNode) {
			TreeNode node = (TreeNode) obj;
			boolean same = node.getFullyQualifiedName().equals(
					this.getFullyQualifiedName());
			return same;
		}

		return false;
	}

	@Override
	public int hashCode() {
		return getFullyQualifiedName().hashCode();
	}

	/**
	 * Walks up the given node's ancestors. With this node a and the given node a.b.c, c and then b
	 * do not match, but a does, so the result is true.
	 */
	public boolean include(TreeNode node) {
		if (this.equals(node) || node.hasParent() && include(node.getParent())) {
			return true;
		} else {
			return false;
		}

	}
}
