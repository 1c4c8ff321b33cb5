/*
 * Carries one CRL request and its outcome as a Serializable object. The incoming part gives the
 * request type, the gracebefore and graceafter values, a sleep interval, the CA id and the CRL id.
 * The outgoing part holds the url, the update and poll timestamps, the issuer certificate, the
 * subject, the certnum and a file name, and status and errmsg hold the result. Every field is a
 * plain property with unchecked getters and setters, so numbers stay 0 and objects stay null until
 * set, and toString renders them all for logging.
 */
package svc.crl2db;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class JmsCRLFlow implements Serializable	
{
	private long requestId;
	// flux entrant
	private String reqtype;
	private int gracebefore;
	private int graceafter;
	private int sleepinterval;
	private int idca;
	private int idcrl;

	// flux sortant
	private String url;
	private Timestamp thisupdate;
	private Timestamp nextupdate;
	private Timestamp nextpoll;
	/**
	 * Serializing the flow writes this certificate too, which works because
	 * java.security.cert.Certificate is Serializable.
	 */
	private X509Certificate certIssuer;
	private String subject;
	private String certnum;
	private String crlFileName;

	// resultat de traitement
	private int status;
	private String errmsg;

	public String getErrmsg()
	{
		return errmsg;
	}

	public int getGraceafter()
	{
		return graceafter;
	}

	public int getGracebefore()
	{
		return gracebefore;
	}

	public int getIdca()
	{
		return idca;
	}

	public String getReqtype()
	{
		return reqtype;
	}

	public int getSleepinterval()
	{
		return sleepinterval;
	}

	public int getStatus()
	{
		return status;
	}

	public String getUrl()
	{
		return url;
	}

	public void setErrmsg(String errmsg)
	{
		this.errmsg = errmsg;
	}

	public void setGraceafter(int graceafter)
	{
		this.graceafter = graceafter;
	}

	public void setGracebefore(int gracebefore)
	{
		this.gracebefore = gracebefore;
	}

	public void setIdca(int idca)
	{
		this.idca = idca;
	}

	public void setReqtype(String reqtype)
	{
		this.reqtype = reqtype;
	}

	public void setSleepinterval(int sleepinterval)
	{
		this.sleepinterval = sleepinterval;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public Timestamp getNextupdate()
	{
		return nextupdate;
	}

	public Timestamp getThisupdate()
	{
		return thisupdate;
	}

	public void setNextupdate(Timestamp nextupdate)
	{
		this.nextupdate = nextupdate;
	}

	public void setThisupdate(Timestamp thisupdate)
	{
		this.thisupdate = thisupdate;
	}

	public int getIdcrl()
	{
		return idcrl;
	}

	public void setIdcrl(int idcrl)
	{
		this.idcrl = idcrl;
	}

	public String getCrlFileName()
	{
		return crlFileName;
	}

	public void setCrlFileName(String crlFileName)
	{
		this.crlFileName = crlFileName;
	}

	public Timestamp getNextpoll()
	{
		return nextpoll;
	}

	public void setNextpoll(Timestamp nextpoll)
	{
		this.nextpoll = nextpoll;
	}

	public long getRequestId()
	{
		return requestId;
	}

	public void setRequestId(long requestId)
	{
		this.requestId = requestId;
	}

	public X509Certificate getCertIssuer()
	{
		return certIssuer;
	}

	public void setCertIssuer(X509Certificate certIssuer)
	{
		this.certIssuer = certIssuer;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getCertnum()
	{
		return certnum;
	}

	public void setCertnum(String certnum)
	{
		this.certnum = certnum;
	}
	/**
	 * Builds one bracketed block with each field on its own line, in a fixed order that differs
	 * from the declaration order.
	 */
	public String toString()
	{
		// A new formatter is made on each call because SimpleDateFormat keeps mutable state and is
		// not thread-safe; the pattern gives day/month/year and 24-hour time.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		StringBuffer sb = new StringBuffer(); 
		sb.append("[");
		sb.append("idca:");
		sb.append(getIdca());
		sb.append("\nidcrl:");
		sb.append(getIdcrl());
		sb.append("\ncertnum:");
		sb.append(getCertnum());
		// The certIssuer, nextpoll, thisupdate and nextupdate lines are dropped entirely when
		// null, since getSubjectDN and sdf.format would fail on null; the other fields print
		// "null" instead.
		if(getCertIssuer() != null){
			sb.append("\ncertIssuer:");
			// getSubjectDN returns a Principal whose toString gives the issuer certificate's
			// subject distinguished name.
			sb.append(getCertIssuer().getSubjectDN().toString());
		}
		sb.append("\ncrlFileName:");
		sb.append(getCrlFileName());
		sb.append("\nerrmsg:");
		sb.append(getErrmsg());
		sb.append("\ngraceafter:");
		sb.append(getGraceafter());
		sb.append("\ngracebefore:");
		sb.append(getGracebefore());

		if(getNextpoll() != null){
			sb.append("\nnextpoll:");
			sb.append(sdf.format(getNextpoll()));
		}

		if(getThisupdate() != null){
			sb.append("\nthisupdate:");
			sb.append(sdf.format(getThisupdate()));
		}

		if(getNextupdate() != null){
			sb.append("\nnextupdate:");
			sb.append(sdf.format(getNextupdate()));
		}

		sb.append("\nreqtype:");
		sb.append(getReqtype());
		sb.append("\nrequestId:");
		sb.append(getRequestId());

		sb.append("\nsleepinterval:");
		sb.append(getSleepinterval());
		sb.append("\nstatus:");
		sb.append(getStatus());
		sb.append("\nsubject:");
		sb.append(getSubject());
		sb.append("\nurl:");
		sb.append(getUrl());
		sb.append("]");
		return sb.toString();
	}
}
