/*
 * Probes a URL over HTTP or HTTPS and reports the outcome in a DatosWSDL, which holds the URL and
 * a Resultado. The Resultado says whether a 200 response was reached and carries a short code and
 * message for each kind of failure. verificarURL does the probing; the other methods get and set
 * the static timeouts, flag and service name. Static counters shared by every caller act as a
 * simple breaker: consecutive failed probes turn off the active flag held by Verificacion, calls
 * made while it is off fail at once, and after enough of those calls the flag is turned back on. A
 * success resets both counters.
 */
package jalnovel.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import jalnovel.beans.DatosWSDL;
import jalnovel.beans.Resultado;

public class VerificacionOld {

    /**
     * Timeouts are in milliseconds; the long ones are cast to int when applied, so a value above
     * Integer.MAX_VALUE wraps, and a negative one makes the connection setter throw, which ends as
     * WC0005.
     */
    private static long TIMEOUT_CONNECT = 1000;
    private static int TIMEOUT_CONNECT_HTTPS = 2000;
    private static long TIMEOUT_READ = 1500;
    private static String NOMBRE_SERVICIO = "WSVerificacion";
    /**
     * Exposed by isACTIVO and setACTIVO, while verificarURL reads and writes the flag of
     * Verificacion instead of this field.
     */
    private static boolean ACTIVO = true;
    /**
     * Counts calls rejected while inactive; reset to zero on reactivation and on any success.
     */
    private static int contadorInactividad = 0;
    private static int contadorFallas = 0;
    /**
     * The tests below are strictly greater, so with limit 5 the flag goes off on the sixth failure
     * in a row, and with limit 30 the 31st rejected call turns it back on.
     */
    private static int limiteFallas = 5;
    private static int limiteInactividad = 30;

    public static int getTIMEOUT_CONNECT_HTTPS() {
        return TIMEOUT_CONNECT_HTTPS;
    }

    public static void setTIMEOUT_CONNECT_HTTPS(int TIMEOUT_CONNECT_HTTPS) {
        VerificacionOld.TIMEOUT_CONNECT_HTTPS = TIMEOUT_CONNECT_HTTPS;
    }

    public static boolean isACTIVO() {
        return ACTIVO;
    }

    public static void setACTIVO(boolean ACTIVO) {
        VerificacionOld.ACTIVO = ACTIVO;
    }

    /**
     * Returns a DatosWSDL whose URL is set only when the response code was 200; otherwise the URL
     * is null and the Resultado carries a codError and exito N. pi_timeout and pi_timeoutTrx are
     * only stored on the result, since the connection uses the class timeouts.
     */
    public static DatosWSDL verificarURL(String ps_url, int pi_timeout, int pi_timeoutTrx) {
        //Indicador de exito en el proceso de acceso
        Resultado resultado = new Resultado();
        DatosWSDL datosWSDL = new DatosWSDL();
        URL url = null;
        if (!Verificacion.isACTIVO()) {
            contadorInactividad++;
            url = null;
            resultado.setCodError("WC0010");
            resultado.setMensaje(NOMBRE_SERVICIO + ":Error al acceder a WSDL(ServicioWeb Inactivo):" + ps_url);
            resultado.setError(NOMBRE_SERVICIO + "+:Error al acceder a WSDL(ServicioWeb Inactivo):" + ps_url);
            resultado.setExito("N");
            datosWSDL.setUrl(url);
            datosWSDL.setResultado(resultado);
            // The call that passes the limit still returns failure; only the next call makes a
            // real attempt.
            if (contadorInactividad > limiteInactividad) {
                Verificacion.setACTIVO(true);
                contadorInactividad = 0;
                contadorFallas = 0;
            }
            return datosWSDL;
        }
        //Control de URL para destino
        if (ps_url == null) {
            // A null URL returns before any counter changes, so it neither counts as a failure nor
            // resets the streak.
            url = null;
            datosWSDL.setUrl(url);
            resultado.setCodError("-1");
            resultado.setMensaje("Favor ingrese URL destino");
            resultado.setError("Favor ingrese URL destino");
            resultado.setExito("N");
            datosWSDL.setResultado(resultado);
            return datosWSDL;
        }
        datosWSDL.setTIMEOUT(pi_timeout);
        datosWSDL.setTIMEOUT_TRX(pi_timeoutTrx);
        InputStream l_imputStream = null;
        BufferedReader br = null;
        HttpURLConnection conn = null;
        try {

            url = new URL(ps_url);
            // A scheme such as file yields a connection that is not an HttpURLConnection, so the
            // cast throws ClassCastException and ends in the WC0005 branch.
            conn = (HttpURLConnection) url.openConnection();
            // HTTPS gets its own connect timeout (2000 ms against 1000 by default); both branches
            // use the same read timeout.
            if (url.getProtocol().equals("https")) {
                conn.setConnectTimeout(getTIMEOUT_CONNECT_HTTPS());
                conn.setReadTimeout((int) getTIMEOUT_READ());

            } else {
                conn.setConnectTimeout((int) getTIMEOUT_CONNECT());
                conn.setReadTimeout((int) getTIMEOUT_READ());
            }

            // Sends the request; a 404 or 500 comes back here as a code, not an exception, and
            // lands in the WC0011 branch.
            int rc = conn.getResponseCode();

            //Determinar si se puede generar o no el acceso al WSDL

            if (rc == 200) {
                // exito is set before the stream is opened; if getInputStream throws, the catch
                // overwrites it with N and clears url.
                resultado.setExito("S");
                //Apertura del stream de acceso al WSDL

                l_imputStream = conn.getInputStream();

            } else {
                // Clearing url is what marks the attempt as a failure for the counter logic after
                // the try.
                url = null;
                resultado.setCodError("WC0011");
                resultado.setMensaje(NOMBRE_SERVICIO + ":Error al acceder a WSDL(Cod:" + rc + ")" + ps_url);
                resultado.setError(NOMBRE_SERVICIO + ":Error al acceder a WSDL(Cod:" + rc + ")" + ps_url);
                resultado.setExito("N");
            }


        } catch (MalformedURLException e) {
            // These specific catches must come before the IOException one because each of these
            // exceptions extends IOException, and Java rejects a subclass catch placed after its
            // superclass.
            url = null;
            resultado.setCodError("WC0001");
            resultado.setMensaje(NOMBRE_SERVICIO + ":Error al acceder a WSDL(MalformedURLException):" + ps_url);
            resultado.setError(NOMBRE_SERVICIO + ":MalformedURLException:" + e.getMessage());
            resultado.setExito("N");
            System.out.println(NOMBRE_SERVICIO + ":MalformedURLException:" + e.getMessage() + ps_url);
        } catch (SocketTimeoutException e) {
            url = null;
            resultado.setCodError("WC0002");
            resultado.setMensaje(NOMBRE_SERVICIO + ":Error al acceder a WSDL(SocketTimeoutException):" + ps_url);
            resultado.setError(NOMBRE_SERVICIO + ":SocketTimeoutException:" + e.getMessage());
            System.out.println(NOMBRE_SERVICIO + ":SocketTimeoutException:" + e.getMessage() + ps_url);
            resultado.setExito("N");
        } catch (FileNotFoundException e) {
            url = null;
            resultado.setCodError("WC0003");
            resultado.setMensaje(NOMBRE_SERVICIO + ":Error al acceder a WSDL(FileNotFoundException):" + ps_url);
            resultado.setError(NOMBRE_SERVICIO + ":FileNotFoundException:" + e.getMessage());
            resultado.setExito("N");
            System.out.println(NOMBRE_SERVICIO + ":FileNotFoundException:" + e.getMessage() + "-" + ps_url);
        } catch (IOException e) {
            url = null;
            resultado.setCodError("WC0004");
            resultado.setMensaje(NOMBRE_SERVICIO + ":Error al acceder a WSDL(IOException):" + ps_url);
            resultado.setError(NOMBRE_SERVICIO + ":Error al acceder a WSDL(IOException):" + ps_url);
            resultado.setExito("N");
            System.out.println(NOMBRE_SERVICIO + e.getMessage() + "-" + ps_url);
        } catch (Exception e) {

            url = null;
            resultado.setCodError("WC0005");
            resultado.setMensaje(NOMBRE_SERVICIO + ":Error al acceder a WSDL(Exception):" + ps_url);
            resultado.setError(NOMBRE_SERVICIO + ":Error al acceder a WSDL(Exception):" + ps_url);
            resultado.setExito("N");
            System.out.println(NOMBRE_SERVICIO + e.getMessage() + "-" + ps_url);
        } finally {
            // Runs on every path, so the Resultado is attached even after an exception; the stream
            // is closed here because it was opened only to show the body is readable, and callers
            // receive the URL, not the stream.
            datosWSDL.setResultado(resultado);
            //Cierre de los streams de acceso informacion
            if (l_imputStream != null) {
                try {
                    l_imputStream.close();
                } catch (IOException ex) {
                    System.out.println("Error al cerrar l_imputStream");
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    System.out.println("Error al cerrar br");
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ex) {
                    System.out.println("Error al disconnect");
                }
            }

        }
        // A null url here means any failure in the try; e.g. with contadorFallas at 5, one more
        // failure makes 6 > 5 and turns the flag off.
        if (url == null) {
            contadorFallas++;
            if (contadorFallas > limiteFallas) {
                Verificacion.setACTIVO(false);

            }
        } else {
            contadorFallas = 0;
            contadorInactividad = 0;
        }
        datosWSDL.setUrl(url);
        return datosWSDL;
    }

    public static long getTIMEOUT_CONNECT() {
        return TIMEOUT_CONNECT;
    }

    public static void setTIMEOUT_CONNECT(long TIMEOUT_CONNECT) {
        VerificacionOld.TIMEOUT_CONNECT = TIMEOUT_CONNECT;
    }

    public static long getTIMEOUT_READ() {
        return TIMEOUT_READ;
    }

    public static void setTIMEOUT_READ(long TIMEOUT_READ) {
        VerificacionOld.TIMEOUT_READ = TIMEOUT_READ;
    }

    public static String getNOMBRE_SERVICIO() {
        return NOMBRE_SERVICIO;
    }

    public static void setNOMBRE_SERVICIO(String NOMBRE_SERVICIO) {
        VerificacionOld.NOMBRE_SERVICIO = NOMBRE_SERVICIO;
    }

}
