package svc.common.modeles.db;

/**
 * Politique de validation : identifiant (idvp) et version, comme dans la table validpath.
 */
public class ValidationPolicy {

	private String idvp;
	private int version;

	public ValidationPolicy(String idvp, int version) {
		this.idvp = idvp;
		this.version = version;
	}

	public String getIdvp() {
		return idvp;
	}

	public int getVersion() {
		return version;
	}
}
