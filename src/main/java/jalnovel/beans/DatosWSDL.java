/*
 * Holds a URL, two integer timeouts, a content string and a Resultado in a mutable bean; each
 * method only reads or replaces one field, with no validation or copying.
 */
package jalnovel.beans;

import java.net.URL;

public class DatosWSDL {

    /**
     * Starts null, so getUrl returns null until setUrl is called.
     */
    private URL url = null;
    /**
     * Defaults to 10000 until setTIMEOUT_TRX replaces it; TIMEOUT below likewise defaults to 5000.
     */
    private int TIMEOUT_TRX = 10000;
    private int TIMEOUT = 5000;
    private String contenido;
    private Resultado resultado;

    public String getContenido() {
        return contenido;
    }

    public void setContenido(String contenido) {
        this.contenido = contenido;
    }
    
    public Resultado getResultado() {
        return resultado;
    }

    public void setResultado(Resultado resultado) {
        this.resultado = resultado;
    }

    public int getTIMEOUT() {
        return TIMEOUT;
    }

    public void setTIMEOUT(int TIMEOUT) {
        this.TIMEOUT = TIMEOUT;
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public int getTIMEOUT_TRX() {
        return TIMEOUT_TRX;
    }

    public void setTIMEOUT_TRX(int TIMEOUT_TRX) {
        this.TIMEOUT_TRX = TIMEOUT_TRX;
    }

}
