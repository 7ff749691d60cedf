/*
 * Mutable holder for a result: four independent String fields, each read and written through a
 * getter and setter that store and return the value unchanged, with no validation or defaults.
 */
package jalnovel.beans;

public class Resultado {

    /**
     * All four fields stay null until their setters run, and exito is a String like the others.
     */
    private String codError;
    private String error;
    private String mensaje;
    private String exito;

    public String getCodError() {
        return codError;
    }

    public void setCodError(String codError) {
        this.codError = codError;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public String getExito() {
        return exito;
    }

    public void setExito(String exito) {
        this.exito = exito;
    }

}
