/*
 * Holds the parameters of one CRL in mutable fields: the issuer id, id, url, version, subject,
 * type and three timestamps that CRLManager writes to the crl table, plus a request type,
 * certificate bytes and a certnum. Each field is read and written only through its plain getter
 * and setter, with no checks, so a new instance holds zeros and nulls until set.
 */
package svc.crl2db;

import java.sql.Timestamp;

/**
 * Ce Bean contient les parametres d'une CRL
 */

public class CRLParams
{
	private int id_crl;
	private int id_crl_issuer;
	private String url;
	private String version;

	private String subject;
	private String type;

	/**
	 * Timestamps are kept exactly as given; a null one prints as "null" in toString.
	 */
	private Timestamp this_update;
	private Timestamp next_update;
	private Timestamp next_poll;

	// JMS data flow
	private String request_type;
	/**
	 * The getter and setter hand over this same array reference, so a caller that changes the
	 * array after setCertData changes what this bean holds.
	 */
	private byte[] certData;
	private String certnum; 
	
	/**
	 * The two request codes "N" and "E"; setRequest_type accepts any string and never compares it
	 * against them.
	 */
	public static String REQUEST_NOMINAL = "N";
	public static String REQUEST_EXCEPTIONAL = "E";

	/**
	 * Joins the CRL fields with single spaces; request_type, certData and certnum are left out of
	 * the text.
	 */
	public String toString()
	{
		return (new StringBuilder()).append("id_crl_issuer=").append(id_crl_issuer).append(" ").append("id_crl=").append(id_crl).append(" ").append("url=").append(url).append(" ").append("version=").append(version).append(" ").append("subject=").append(subject).append(" ").append("type=").append(type).append(" ").append("this_update=").append(this_update).append(" ").append("next_update=").append(next_update).append(" ").append("next_poll=").append(next_poll).toString();
	}

	public int getId_crl()
	{
		return id_crl;
	}

	public int getId_crl_issuer()
	{
		return id_crl_issuer;
	}

	public Timestamp getNext_poll()
	{
		return next_poll;
	}

	public Timestamp getNext_update()
	{
		return next_update;
	}

	public String getSubject()
	{
		return subject;
	}

	public Timestamp getThis_update()
	{
		return this_update;
	}

	public String getType()
	{
		return type;
	}

	public String getUrl()
	{
		return url;
	}

	public String getVersion()
	{
		return version;
	}

	public void setId_crl(int id_crl)
	{
		this.id_crl = id_crl;
	}

	public void setId_crl_issuer(int id_crl_issuer)
	{
		this.id_crl_issuer = id_crl_issuer;
	}

	public void setNext_poll(Timestamp next_poll)
	{
		this.next_poll = next_poll;
	}

	public void setNext_update(Timestamp next_update)
	{
		this.next_update = next_update;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public void setThis_update(Timestamp this_update)
	{
		this.this_update = this_update;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	//jms flow
	public String getRequest_type()
	{
		return request_type;
	}

	public void setRequest_type(String request_type)
	{
		this.request_type = request_type;
	}

	public byte[] getCertData()
	{
		return certData;
	}

	public void setCertData(byte[] certData)
	{
		this.certData = certData;
	}

	public String getCertnum()
	{
		return certnum;
	}

	public void setCertnum(String certnum)
	{
		this.certnum = certnum;
	}

}
