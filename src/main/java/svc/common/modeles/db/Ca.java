/*
 * Holds one row of the ca table as a mutable bean: its idca, dn and other column values, the raw
 * bytes in data, and two fields giving its place in a certification path. Fields keep Java
 * defaults (null, 0, false) until the setters or the two-argument constructor set them.
 */
package svc.common.modeles.db;

import java.util.Date;

/**
 * Une ligne de la table ca, avec sa place dans un chemin de certification (getCacInfo).
 */
public class Ca {

	private int idca;
	private String dn;
	private String oidPC;
	private String larstatus;
	private String certnum;
	private Date endDate;
	/**
	 * Stored and returned by reference, not copied, so a change to the array shows through both.
	 */
	private byte[] data;
	/**
	 * Position in the path; getPathOrderAsString gives the same value as decimal text, so 2
	 * becomes "2".
	 */
	private int pathOrder;
	/**
	 * False by default until the code building the path sets it.
	 */
	private boolean requestedCaTerminal;

	public Ca() {
	}

	/**
	 * Only idca and dn are set; every other field keeps its default.
	 */
	public Ca(int idca, String dn) {
		this.idca = idca;
		this.dn = dn;
	}

	public int getIdca() {
		return idca;
	}

	public void setIdca(int idca) {
		this.idca = idca;
	}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public String getOidPC() {
		return oidPC;
	}

	public void setOidPC(String oidPC) {
		this.oidPC = oidPC;
	}

	public String getLarstatus() {
		return larstatus;
	}

	public void setLarstatus(String larstatus) {
		this.larstatus = larstatus;
	}

	public String getCertnum() {
		return certnum;
	}

	public void setCertnum(String certnum) {
		this.certnum = certnum;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public int getPathOrder() {
		return pathOrder;
	}

	public String getPathOrderAsString() {
		return String.valueOf(pathOrder);
	}

	public void setPathOrder(int pathOrder) {
		this.pathOrder = pathOrder;
	}

	public boolean isRequestedCaTerminal() {
		return requestedCaTerminal;
	}

	public void setRequestedCaTerminal(boolean requestedCaTerminal) {
		this.requestedCaTerminal = requestedCaTerminal;
	}
}
