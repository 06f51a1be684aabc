package com.midadex.forge.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** A directed graph whose nodes are grouped into strongly connected components (SCCs). */
public class DirectedGraph {
	boolean dirty = false;

	/// A strongly connected component in the graph.
	public class StronglyConnectedComponent {
		/** Vertices in this SCC. */
		Set nodes = new HashSet();

		/**
		 * The components are recomputed first if nodes or links changed since the last
		 * computation.
		 */
		public Set getNodes() {
			assureStronglyConnectedComponents();
			return Collections.unmodifiableSet(nodes);
		}
	}

	/// A single vertex in the graph.
	public class Node {
		StronglyConnectedComponent stronglyConnectedComponent;
		Set in;  ///< Nodes which have an edge to this one.
		Set out; ///< Nodes to which this one has an edge.
		int topologicalIndex;

		public Node() {
			// A new node starts in its own singleton component until the next computation.
			setStronglyConnectedComponent(new StronglyConnectedComponent());
			in = new HashSet();
			out = new HashSet();
		}

		void setStronglyConnectedComponent(StronglyConnectedComponent stronglyConnectedComponent) {
			if(this.stronglyConnectedComponent != null) {
				this.stronglyConnectedComponent.nodes.remove(this);
				if(this.stronglyConnectedComponent.nodes.isEmpty())
					stronglyConnectedComponents.remove(stronglyConnectedComponent);
			}
			this.stronglyConnectedComponent = stronglyConnectedComponent;
			this.stronglyConnectedComponent.nodes.add(this);
			stronglyConnectedComponents.add(stronglyConnectedComponent);
		}

		/// Whether this node and the other lie in the same strongly connected component.
		public boolean sameStronglyConnectedComponent(Node other) {
			assureStronglyConnectedComponents();
			return stronglyConnectedComponent == other.stronglyConnectedComponent;
		}
	}

	/** Get a comparator which emits a total ordering over the nodes which is consistent with their mutual partial order.
	 * */
	public Comparator getTopologicalSortComparator() {
		return new Comparator() {
			public int compare(Object node0, Object node1) {
				assureTopologicalIndexes();
				// Indexes run from 0 to n-1, so the subtraction cannot overflow. Nodes in a cycle
				// get an arbitrary relative order.
				return ((Node)node0).topologicalIndex - ((Node)node1).topologicalIndex;
			}
		};
	}

	Set nodes = new HashSet();
	public Set getNodes() {
		return Collections.unmodifiableSet(nodes);
	}

	Set stronglyConnectedComponents = new HashSet();
	public Set getStronglyConnectedComponents() {
		assureStronglyConnectedComponents();
		return Collections.unmodifiableSet(stronglyConnectedComponents);
	}

	/// Create a node, with no inter-node links.
	public Node createNode() {
		Node node = new Node();
		// Dropping the cached traversal forces topological indexes and components to be recomputed
		// on the next query.
		finishingTimes = null;
		nodes.add(node);
		return node;
	}

	/** Make a directed link from node in to node out, recorded on both nodes. */
	public void link(Node in, Node out) {
		finishingTimes = null;
		in.out.add(out);
		out.in.add(in);
	}

	Node [] finishingTimes = null;    ///< Array designates nodes in order of traversal finishing times.
	boolean topologicalIndexesDirty = true;
	boolean stronglyConnectedComponentsDirty = true;

	/** Traverse the entire set of nodes to compute their finishing times. */
	class DepthFirstTraversal {
		int finished = 0;
		Set untouched = new HashSet();

		public DepthFirstTraversal() {
			// Every node is written exactly once, because it is removed from untouched before its
			// children are visited.
			finishingTimes = new Node[nodes.size()];
			untouched.addAll(nodes);
			while(!untouched.isEmpty())
				traverseForward((Node)untouched.iterator().next());
		}

		void traverseForward(Node node) {
			if(!untouched.contains(node))
				return;
			untouched.remove(node);
			for(Iterator i = node.out.iterator(); i.hasNext();)
				traverseForward((Node)i.next());
			finishingTimes[finished++] = node;
		}
	}

	/** Set the finish times for the nodes, if the graph changed since they were last computed. */
	void assureFinishingTimes() {
		if(finishingTimes != null)
			return;
		new DepthFirstTraversal();
		// A fresh traversal invalidates both derived results.
		topologicalIndexesDirty = true;
		stronglyConnectedComponentsDirty = true;
	}

	/** Establish topological order, by assessing graph traversal times. */
	void assureTopologicalIndexes() {
		assureFinishingTimes();
		if(!topologicalIndexesDirty)
			return;
		// This reverses finishing order. For a->b, b finishes at 0 and a at 1, so a gets index 0
		// and b gets index 1.
		for(int i = 0; i < finishingTimes.length; ++i)
			finishingTimes[i].topologicalIndex = finishingTimes.length - 1 - i;
		topologicalIndexesDirty = false;
	}

	/** Compute the strongly connected components of the graph. */
	class StronglyConnectedComponentComputation {
		StronglyConnectedComponent stronglyConnectedComponent;

		public StronglyConnectedComponentComputation() {
			// All memberships are cleared so that traverseBackward treats a null component as
			// unvisited.
			stronglyConnectedComponents.clear();
			for(Iterator it = nodes.iterator(); it.hasNext(); )
				((Node)it.next()).stronglyConnectedComponent = null;
			// Roots are taken in decreasing finishing time and followed along reversed edges, so
			// each new root collects exactly one strongly connected component.
			for(int i = finishingTimes.length - 1; i >= 0; --i) {
				// The next unvisited root opens a fresh component. An already assigned root
				// returns before one is created, so no empty component is added.
				stronglyConnectedComponent = null;
				traverseBackward(finishingTimes[i]);
			}
		}

		void traverseBackward(Node node) {
			if(node.stronglyConnectedComponent != null)
				return;
			if(stronglyConnectedComponent == null)
				stronglyConnectedComponent = new StronglyConnectedComponent();
			node.setStronglyConnectedComponent(stronglyConnectedComponent);
			for(Iterator i = node.in.iterator(); i.hasNext();)
				traverseBackward((Node)i.next());
		}
	}

	void assureStronglyConnectedComponents() {
		assureFinishingTimes();
		if(!stronglyConnectedComponentsDirty)
			return;
		new StronglyConnectedComponentComputation();
		stronglyConnectedComponentsDirty = false;
	}
}
