package svc.common.modeles.db;

import java.util.Vector;

/**
 * Une AC avec ses AC filles (table validpath), pour le traitement des AC revoquees.
 */
public class SubCa extends Ca {

	private boolean root;
	private Vector children;
	private SubCa parent;

	public boolean isRoot() {
		return root;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}

	/** Vecteur de SubCa. */
	public Vector getChildren() {
		return children;
	}

	public void setChildren(Vector children) {
		this.children = children;
	}

	public void setParent(SubCa parent) {
		this.parent = parent;
	}
}
