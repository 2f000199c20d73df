/*
 * Holds the banner's navigation URIs; discovery produces it, and the endpoint service and the
 * banner template read it. Any field may be null when discovery found nothing. equals and hashCode
 * compare all seven fields null-safely.
 */
package net.galbenia.ajax.service.internal.composition;

public class BannerEndpoints {
	/**
	 * The application's "all projects" page.
	 */
	public final String allProjects;
	/**
	 * A link to the "My Stuff" page.
	 */
	public final String myStuff;
	
	/**
	 * Link to the track-and-plan view, taken from the CM link of the matching discovery resource.
	 */
	public final String myStuffTrackPlan;

	/**
	 * A link to the "Reports" page for Reporting UI.
	 */
	public final String reports;
	
	/**
	 * A link to the top administration page for CM, if enabled
	 */
	public final String cmServerAdmin;

	/**
	 * Argument order differs from field order: reports comes third, and the fifth argument,
	 * serverAdminPage, fills cmServerAdmin. Positional callers must follow this signature.
	 */
	public BannerEndpoints(String allProjects, String myStuff, String reports, String publicRootUri, String serverAdminPage, String myStuffTrackPlan, String infoCenterRoot) {
		this.allProjects = allProjects;
		this.myStuff = myStuff;
		this.reports = reports;
		this.publicRootUri = publicRootUri;
		this.cmServerAdmin = serverAdminPage;
		this.myStuffTrackPlan = myStuffTrackPlan;
		this.infoCenterRoot = infoCenterRoot;
	}
	
	/**
	 * All seven fields are null. Callers may then set publicRootUri, the only field that can be
	 * assigned after construction.
	 */
	public static BannerEndpoints nullEndpoints() {
		return new BannerEndpoints(null, null, null, null, null, null, null);
	}
	
	/**
	 * The custom help base URI (may be null). 
	 */
	public final String infoCenterRoot;

	/** The public root URI of the server. */
	public String publicRootUri;

    /**
     * Combines the same seven fields that equals compares, using 31 as the multiplier and 0 for
     * null, so equal objects hash equally. Because publicRootUri is assignable, changing it
     * changes the hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((allProjects == null) ? 0 : allProjects.hashCode());
        result = prime * result + ((cmServerAdmin == null) ? 0 : cmServerAdmin.hashCode());
        result = prime * result + ((infoCenterRoot == null) ? 0 : infoCenterRoot.hashCode());
        result = prime * result + ((myStuff == null) ? 0 : myStuff.hashCode());
        result = prime * result + ((myStuffTrackPlan == null) ? 0 : myStuffTrackPlan.hashCode());
        result = prime * result + ((publicRootUri == null) ? 0 : publicRootUri.hashCode());
        result = prime * result + ((reports == null) ? 0 : reports.hashCode());
        return result;
    }

    /**
     * Requires exactly the same class, not a subclass, then compares each field with null matching
     * only null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BannerEndpoints other = (BannerEndpoints) obj;
        if (allProjects == null) {
            if (other.allProjects != null)
                return false;
        } else if (!allProjects.equals(other.allProjects))
            return false;
        if (cmServerAdmin == null) {
            if (other.cmServerAdmin != null)
                return false;
        } else if (!cmServerAdmin.equals(other.cmServerAdmin))
            return false;
        if (infoCenterRoot == null) {
            if (other.infoCenterRoot != null)
                return false;
        } else if (!infoCenterRoot.equals(other.infoCenterRoot))
            return false;
        if (myStuff == null) {
            if (other.myStuff != null)
                return false;
        } else if (!myStuff.equals(other.myStuff))
            return false;
        if (myStuffTrackPlan == null) {
            if (other.myStuffTrackPlan != null)
                return false;
        } else if (!myStuffTrackPlan.equals(other.myStuffTrackPlan))
            return false;
        if (publicRootUri == null) {
            if (other.publicRootUri != null)
                return false;
        } else if (!publicRootUri.equals(other.publicRootUri))
            return false;
        if (reports == null) {
            if (other.reports != null)
                return false;
        } else if (!reports.equals(other.reports))
            return false;
        return true;
    }

}
