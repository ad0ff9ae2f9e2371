/*
 * Holds one mutable bean of settings: a version and build number, a link string and two flags,
 * each read and written through paired getters and setters.
 */
package tapp.pasajero.sistema;

public class Sistema {
	double version;
	int build;
	String link;
	/**
	 * These stay null until their setters run or the stored data has them; the getters read null
	 * as false.
	 */
	Boolean updateMandatorio;
	Boolean capacidadCopada;
	
	/**
	 * Leaves version at 0.0, build at 0 and link null until their setters run.
	 */
	public Sistema() {
    }
	
	public void setVersion(double version) {
        this.version = version;
    }
    public double getVersion() {
        return version;
    }
    
    public void setBuild(int build) {
        this.build = build;
    }
    public int getBuild() {
        return build;
    }
    
    public void setLink(String link) {
        this.link = link;
    }
    public String getLink() {
        return link;
    }
    
    /**
     * Takes a primitive boolean, so once this is called the field can never return to null.
     */
    public void setUpdateMandatorio(boolean updateMandatorio) {
        this.updateMandatorio = updateMandatorio;
    }
    public boolean getUpdateMandatorio() {
        return updateMandatorio != null && updateMandatorio;
    }
    
    public void setCapacidadCopada(boolean capacidadCopada) {
        this.capacidadCopada = capacidadCopada;
    }
    public boolean getCapacidadCopada() {
        return capacidadCopada != null && capacidadCopada;
    }
}
